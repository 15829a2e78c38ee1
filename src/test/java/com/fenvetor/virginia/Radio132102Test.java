package com.fenvetor.virginia;

/** Radio132102's jobs, done by the shared station job tests. */
public class Radio132102Test extends StationJobsTest {
    public Radio132102Test() {
        super(Radio132102.class);
    }
}
