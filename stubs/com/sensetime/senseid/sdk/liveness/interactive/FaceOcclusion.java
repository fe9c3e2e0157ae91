// Stand-in for the SenseTime interactive liveness SDK, which no registry serves: only what the
// liveness plugin calls.
package com.sensetime.senseid.sdk.liveness.interactive;

/** Which parts of the face are covered, each as an occlusion state. */
public final class FaceOcclusion {
    private final int browOcclusionState;
    private final int eyeOcclusionState;
    private final int noseOcclusionState;
    private final int mouthOcclusionState;

    public FaceOcclusion(int browOcclusionState, int eyeOcclusionState, int noseOcclusionState, int mouthOcclusionState) {
        this.browOcclusionState = browOcclusionState;
        this.eyeOcclusionState = eyeOcclusionState;
        this.noseOcclusionState = noseOcclusionState;
        this.mouthOcclusionState = mouthOcclusionState;
    }

    public int getBrowOcclusionState() {
        return browOcclusionState;
    }

    public int getEyeOcclusionState() {
        return eyeOcclusionState;
    }

    public int getNoseOcclusionState() {
        return noseOcclusionState;
    }

    public int getMouthOcclusionState() {
        return mouthOcclusionState;
    }
}
