/*
 * Turns the data of each liveness SDK callback into a HashMap for the event stream, one nested
 * class per callback. Fields are package-private and are filled by the caller before toMap runs.
 * Each map starts with its fixed "event" name and numbers and flags go in unchanged. The face
 * occlusion becomes a nested map of four part states and the result code goes in as its enum
 * constant's name.
 */
package com.elrerix.plugins.liveness;

import com.sensetime.senseid.sdk.liveness.interactive.FaceOcclusion;
import com.sensetime.senseid.sdk.liveness.interactive.common.type.ResultCode;

import java.util.HashMap;

/**
 * The liveness events sent to Dart on the one event stream; each map's "event" key names the
 * event so that Dart tells them apart.
 */
@SuppressWarnings({"unused", "unchecked"})
public class DartEvents {

    // faceOcclusion must be set before toMap, which dereferences it for each of its four states.
    public static class OnStatusUpdateEvent {
        int facePosition;
        FaceOcclusion faceOcclusion;
        int faceDistance;
        boolean isDarkLight;

        HashMap toMap() {
            HashMap toMapResult = new HashMap();
            toMapResult.put("event", "onStatusUpdate");
            toMapResult.put("facePosition", facePosition);
            // The occlusion goes as a map of its parts' states.
            HashMap occlusion = new HashMap();
            // LivenessPluginTest expects FaceOcclusion(1, 2, 3, 4) to come out as brow 1, eye 2,
            // nose 3, mouth 4.
            occlusion.put("brow", faceOcclusion.getBrowOcclusionState());
            occlusion.put("eye", faceOcclusion.getEyeOcclusionState());
            occlusion.put("nose", faceOcclusion.getNoseOcclusionState());
            occlusion.put("mouth", faceOcclusion.getMouthOcclusionState());
            toMapResult.put("faceOcclusion", occlusion);
            toMapResult.put("faceDistance", faceDistance);
            toMapResult.put("isDarkLight", isDarkLight);
            return toMapResult;
        }
    }

    // Carries no data, so its map holds only the event name; OnOnlineCheckBeginEvent below is the
    // same.
    public static class OnAlignedEvent {
        HashMap toMap() {
            HashMap toMapResult = new HashMap();
            toMapResult.put("event", "onAligned");
            return toMapResult;
        }
    }

    // LivenessPluginTest expects onMotionSet(1, 3) to arrive as index 1 and motion 3.
    public static class OnMotionSetEvent {
        int index;
        int motion;

        HashMap toMap() {
            HashMap toMapResult = new HashMap();
            toMapResult.put("event", "onMotionSet");
            toMapResult.put("index", index);
            toMapResult.put("motion", motion);
            return toMapResult;
        }
    }

    public static class OnOnlineCheckBeginEvent {
        HashMap toMap() {
            HashMap toMapResult = new HashMap();
            toMapResult.put("event", "onOnlineCheckBegin");
            return toMapResult;
        }
    }

    public static class OnFailureEvent {
        ResultCode resultCode;
        int httpStatusCode;
        int cloudInternalCode;

        HashMap toMap() {
            HashMap toMapResult = new HashMap();
            toMapResult.put("event", "onFailure");
            // The result code goes by name.
            toMapResult.put("resultCode", resultCode.name());
            toMapResult.put("httpStatusCode", httpStatusCode);
            toMapResult.put("cloudInternalCode", cloudInternalCode);
            return toMapResult;
        }
    }

    // The two paths name files holding the result and image data; a field left null goes into the
    // map as a null value.
    public static class OnSuccessEvent {
        String requestId;
        String resultDataPath;
        String imageDataPath;

        HashMap toMap() {
            HashMap toMapResult = new HashMap();
            toMapResult.put("event", "onSuccess");
            toMapResult.put("requestId", requestId);
            toMapResult.put("resultDataPath", resultDataPath);
            toMapResult.put("imageDataPath", imageDataPath);
            return toMapResult;
        }
    }
}
