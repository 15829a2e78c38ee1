package com.fenvetor.virginia;

/** Radio132108's jobs, done by the shared station job tests. */
public class Radio132108Test extends StationJobsTest {
    public Radio132108Test() {
        super(Radio132108.class);
    }

    /** Its remote lookup only tells whether the file can be read: the tags are not shown. */
    @Override
    protected boolean showsTags() {
        return false;
    }
}
