package com.fenvetor.virginia;

/** Radio132112's jobs, done by the shared station job tests. */
public class Radio132112Test extends StationJobsTest {
    public Radio132112Test() {
        super(Radio132112.class);
    }
}
