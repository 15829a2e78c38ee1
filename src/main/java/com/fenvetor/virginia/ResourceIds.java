package com.fenvetor.virginia;

/**
 * Resource ids that the views read by a name of their own.
 */
final class ResourceIds {
    static final class Styleables {
        static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
