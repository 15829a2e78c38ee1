package com.fenvetor.virginia;

/** Radio132106's jobs, done by the shared station job tests. */
public class Radio132106Test extends StationJobsTest {
    public Radio132106Test() {
        super(Radio132106.class);
    }
}
