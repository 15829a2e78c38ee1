package com.fenvetor.virginia;

/** Radio132104's jobs, done by the shared station job tests. */
public class Radio132104Test extends StationJobsTest {
    public Radio132104Test() {
        super(Radio132104.class);
    }
}
