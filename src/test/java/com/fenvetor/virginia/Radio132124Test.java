package com.fenvetor.virginia;

/** Radio132124's jobs, done by the shared station job tests. */
public class Radio132124Test extends StationJobsTest {
    public Radio132124Test() {
        super(Radio132124.class);
    }
}
