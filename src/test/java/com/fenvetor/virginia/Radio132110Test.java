package com.fenvetor.virginia;

/** Radio132110's jobs, done by the shared station job tests. */
public class Radio132110Test extends StationJobsTest {
    public Radio132110Test() {
        super(Radio132110.class);
    }
}
