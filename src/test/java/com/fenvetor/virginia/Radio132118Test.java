package com.fenvetor.virginia;

/** Radio132118's jobs, done by the shared station job tests. */
public class Radio132118Test extends StationJobsTest {
    public Radio132118Test() {
        super(Radio132118.class);
    }
}
