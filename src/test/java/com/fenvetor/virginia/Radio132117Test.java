package com.fenvetor.virginia;

/** Radio132117's jobs, done by the shared station job tests. */
public class Radio132117Test extends StationJobsTest {
    public Radio132117Test() {
        super(Radio132117.class);
    }
}
