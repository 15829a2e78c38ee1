package com.fenvetor.virginia;

/** Radio132114's jobs, done by the shared station job tests. */
public class Radio132114Test extends StationJobsTest {
    public Radio132114Test() {
        super(Radio132114.class);
    }
}
