package com.fenvetor.virginia;

/** Radio132128's jobs, done by the shared station job tests. */
public class Radio132128Test extends StationJobsTest {
    public Radio132128Test() {
        super(Radio132128.class);
    }
}
