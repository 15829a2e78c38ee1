package com.fenvetor.virginia;

/** Radio132125's jobs, done by the shared station job tests. */
public class Radio132125Test extends StationJobsTest {
    public Radio132125Test() {
        super(Radio132125.class);
    }
}
