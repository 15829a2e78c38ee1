package com.fenvetor.virginia;

/** Radio132131's jobs, done by the shared station job tests. */
public class Radio132131Test extends StationJobsTest {
    public Radio132131Test() {
        super(Radio132131.class);
    }
}
