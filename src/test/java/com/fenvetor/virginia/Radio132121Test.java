package com.fenvetor.virginia;

/** Radio132121's jobs, done by the shared station job tests. */
public class Radio132121Test extends StationJobsTest {
    public Radio132121Test() {
        super(Radio132121.class);
    }
}
