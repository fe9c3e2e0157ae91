// Stand-in for the SenseTime interactive liveness SDK, which no registry serves: only what the
// liveness plugin calls.
package com.sensetime.senseid.sdk.liveness.interactive.common.type;

public enum PixelFormat {
    NV21
}
