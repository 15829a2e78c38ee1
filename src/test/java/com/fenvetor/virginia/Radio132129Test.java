package com.fenvetor.virginia;

/** Radio132129's jobs, done by the shared station job tests. */
public class Radio132129Test extends StationJobsTest {
    public Radio132129Test() {
        super(Radio132129.class);
    }
}
