package com.fenvetor.virginia;

/** Radio132122's jobs, done by the shared station job tests. */
public class Radio132122Test extends StationJobsTest {
    public Radio132122Test() {
        super(Radio132122.class);
    }
}
