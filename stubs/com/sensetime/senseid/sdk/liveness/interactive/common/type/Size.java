// Stand-in for the SenseTime interactive liveness SDK, which no registry serves: only what the
// liveness plugin calls.
package com.sensetime.senseid.sdk.liveness.interactive.common.type;

/** The size of an input frame in pixels. */
public final class Size {
    private final int width;
    private final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
