package com.fenvetor.virginia;

/** Radio132119's jobs, done by the shared station job tests. */
public class Radio132119Test extends StationJobsTest {
    public Radio132119Test() {
        super(Radio132119.class);
    }
}
