package com.fenvetor.virginia;

/** Radio132105's jobs, done by the shared station job tests. */
public class Radio132105Test extends StationJobsTest {
    public Radio132105Test() {
        super(Radio132105.class);
    }
}
