package com.fenvetor.virginia;

/** Radio132113's jobs, done by the shared station job tests. */
public class Radio132113Test extends StationJobsTest {
    public Radio132113Test() {
        super(Radio132113.class);
    }
}
