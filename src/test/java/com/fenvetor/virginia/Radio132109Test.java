package com.fenvetor.virginia;

/** Radio132109's jobs, done by the shared station job tests. */
public class Radio132109Test extends StationJobsTest {
    public Radio132109Test() {
        super(Radio132109.class);
    }
}
