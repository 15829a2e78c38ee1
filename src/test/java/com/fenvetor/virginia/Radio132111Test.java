package com.fenvetor.virginia;

/** Radio132111's jobs, done by the shared station job tests. */
public class Radio132111Test extends StationJobsTest {
    public Radio132111Test() {
        super(Radio132111.class);
    }
}
