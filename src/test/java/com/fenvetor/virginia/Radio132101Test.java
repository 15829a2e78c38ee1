package com.fenvetor.virginia;

/** Radio132101's jobs, done by the shared station job tests. */
public class Radio132101Test extends StationJobsTest {
    public Radio132101Test() {
        super(Radio132101.class);
    }
}
