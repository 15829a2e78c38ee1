package com.fenvetor.virginia;

/** Radio132100's jobs, done by the shared station job tests. */
public class Radio132100Test extends StationJobsTest {
    public Radio132100Test() {
        super(Radio132100.class);
    }
}
