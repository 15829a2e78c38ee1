package com.fenvetor.virginia;

/** Radio132103's jobs, done by the shared station job tests. */
public class Radio132103Test extends StationJobsTest {
    public Radio132103Test() {
        super(Radio132103.class);
    }
}
