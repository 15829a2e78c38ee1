package com.fenvetor.virginia;

/** Radio132123's jobs, done by the shared station job tests. */
public class Radio132123Test extends StationJobsTest {
    public Radio132123Test() {
        super(Radio132123.class);
    }
}
