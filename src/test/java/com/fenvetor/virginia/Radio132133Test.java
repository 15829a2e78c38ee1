package com.fenvetor.virginia;

/** Radio132133's jobs, done by the shared station job tests. */
public class Radio132133Test extends StationJobsTest {
    public Radio132133Test() {
        super(Radio132133.class);
    }
}
