package com.fenvetor.virginia;

/** Radio132130's jobs, done by the shared station job tests. */
public class Radio132130Test extends StationJobsTest {
    public Radio132130Test() {
        super(Radio132130.class);
    }
}
