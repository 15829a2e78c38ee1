package com.fenvetor.virginia;

/** Radio132126's jobs, done by the shared station job tests. */
public class Radio132126Test extends StationJobsTest {
    public Radio132126Test() {
        super(Radio132126.class);
    }
}
