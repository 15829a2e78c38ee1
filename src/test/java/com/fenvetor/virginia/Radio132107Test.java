package com.fenvetor.virginia;

/** Radio132107's jobs, done by the shared station job tests. */
public class Radio132107Test extends StationJobsTest {
    public Radio132107Test() {
        super(Radio132107.class);
    }
}
