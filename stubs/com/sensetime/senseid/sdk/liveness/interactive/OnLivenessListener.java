// Stand-in for the SenseTime interactive liveness SDK, which no registry serves: only what the
// liveness plugin calls.
package com.sensetime.senseid.sdk.liveness.interactive;

import com.sensetime.senseid.sdk.liveness.interactive.common.type.ResultCode;

import java.util.List;

public interface OnLivenessListener {

    void onInitialized();

    void onStatusUpdate(int facePosition, FaceOcclusion faceOcclusion, int faceDistance, boolean isDarkLight);

    void onAligned();

    void onMotionSet(int motionIndex, int motion);

    void onOnlineCheckBegin();

    void onFailure(ResultCode resultCode, int httpStatusCode, int cloudInternalCode, String message, byte[] resultData, List<byte[]> imageDataList);

    void onSuccess(int requestCode, int errorCode, String requestId, byte[] resultData, List<byte[]> imageDataList);
}
