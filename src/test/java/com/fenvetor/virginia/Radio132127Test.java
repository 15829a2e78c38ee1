package com.fenvetor.virginia;

/** Radio132127's jobs, done by the shared station job tests. */
public class Radio132127Test extends StationJobsTest {
    public Radio132127Test() {
        super(Radio132127.class);
    }
}
