package com.fenvetor.virginia;

/** Radio132132's jobs, done by the shared station job tests. */
public class Radio132132Test extends StationJobsTest {
    public Radio132132Test() {
        super(Radio132132.class);
    }

    /** Its remote lookup only tells whether the file can be read: the tags are not shown. */
    @Override
    protected boolean showsTags() {
        return false;
    }
}
