// Stand-in for the SenseTime interactive liveness SDK, which no registry serves: only what the
// liveness plugin calls.
package com.sensetime.senseid.sdk.liveness.interactive.type;

/** A circle in frame or view coordinates: its centre and radius. */
public final class BoundInfo {
    private final int x;
    private final int y;
    private final int radius;

    public BoundInfo(int x, int y, int radius) {
        this.x = x;
        this.y = y;
        this.radius = radius;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getRadius() {
        return radius;
    }
}
