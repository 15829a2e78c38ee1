package com.fenvetor.virginia;

/** Radio132115's jobs, done by the shared station job tests. */
public class Radio132115Test extends StationJobsTest {
    public Radio132115Test() {
        super(Radio132115.class);
    }
}
