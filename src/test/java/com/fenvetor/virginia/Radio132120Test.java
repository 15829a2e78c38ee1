package com.fenvetor.virginia;

/** Radio132120's jobs, done by the shared station job tests. */
public class Radio132120Test extends StationJobsTest {
    public Radio132120Test() {
        super(Radio132120.class);
    }
}
