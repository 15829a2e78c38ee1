package com.fenvetor.virginia;

/** Radio132116's jobs, done by the shared station job tests. */
public class Radio132116Test extends StationJobsTest {
    public Radio132116Test() {
        super(Radio132116.class);
    }
}
