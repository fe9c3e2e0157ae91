/*
 * Runs the liveness plugin end to end under Robolectric and prints what a Dart client would see.
 * It registers camera 0 as a front camera and attaches the plugin to an engine and an activity. It
 * then sends messages in the order a Dart client would: init, the answer to the permission request
 * left on the activity, listening on the event stream, start, a few preview frames, the settings,
 * stop and release. The stream and getCameraViewSize handlers are set before start, so the
 * plugin's requests during frames get answered.
 */
package com.elrerix.plugins.liveness;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import io.flutter.embedding.engine.FlutterEngine;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

/**
 * Starts the liveness plugin as a Flutter app would: the host attaches it to the engine stand-in
 * and to an activity with a front camera, and this class plays the Dart side, printing every reply
 * and event.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LivenessExample.ShadowOpenedCamera.class)
public class LivenessExample {
    /**
     * Prefix of every method channel; a method name is appended, so init travels on CHANNEL +
     * "init". LivenessPluginTest reuses it.
     */
    static final String CHANNEL = "dev.flutter.pigeon.LivenessApi.";
    static final String STREAM = "com.xdg.elrerix/livenessPlugin/events";

    /** Keeps the camera that SenseCamera opened, so that frames can be delivered through it. */
    @Implements(Camera.class)
    public static class ShadowOpenedCamera extends ShadowCamera {
        /**
         * Static so the caller can reach the instance after the plugin opened it; null until some
         * open call runs.
         */
        static Camera opened;

        @Implementation
        protected static Camera open(int cameraId) {
            // Delegates to ShadowCamera's own open so the camera keeps the shadow's behaviour, and
            // only records it.
            opened = ShadowCamera.open(cameraId);
            return opened;
        }
    }

    /**
     * Pairs up alternate arguments, so map("width", 720, "height", 1280) gives {width=720,
     * height=1280}. A repeated key keeps its last value, and a non-String key fails with
     * ClassCastException.
     */
    static Map<String, Object> map(Object... keysAndValues) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    static void call(FlutterEngine engine, String method, Object message) {
        engine.sendFromDart(CHANNEL + method, message, reply -> System.out.println(method + " replied " + reply));
    }

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        // Registered before the plugin opens a camera, since SenseCamera searches the camera list
        // by facing when it starts.
        ShadowCamera.addCameraInfo(0, front);

        FlutterEngine engine = new FlutterEngine(activity.getApplicationContext());
        LivenessPlugin plugin = new LivenessPlugin();
        engine.attach(plugin);
        FlutterEngine.ActivityBinding binding = engine.attachToActivity(plugin, activity);

        String licence = new File(activity.getFilesDir(), "liveness.lic").getPath();
        call(engine, "init", map("apiKey", "api-key", "apiSecret", "api-secret", "licenseFilePath", licence));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        System.out.println("permission asked for " + Arrays.toString(request.requestedPermissions) + ": granted");
        // The grant is recorded on the application before the result is delivered, so later
        // checkSelfPermission calls also report it granted. The binding then hands the result to
        // the listeners the plugin added.
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        binding.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        engine.setDartHandler(STREAM, (event, reply) -> System.out.println("event " + event));
        engine.sendFromDart(STREAM, "listen", null);
        engine.setDartHandler(CHANNEL + "getCameraViewSize", (message, reply) -> {
            Object size = map("width", 720, "height", 1280, "boundRadius", 300);
            System.out.println("getCameraViewSize answered " + size);
            reply.reply(size);
        });

        call(engine, "start", map("sequences", Arrays.asList("1", "2"), "difficulty", 1));
        // 640 * 480 * 3 / 2 = 460800 bytes, the NV21 size of a 640x480 frame: 307200 luma bytes
        // plus half as many chroma bytes.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        for (int i = 0; i < 3; i++) {
            // Invokes the preview callback SenseCamera set on the camera the shadow captured, as
            // if the camera had produced a frame.
            shadowOf(ShadowOpenedCamera.opened).invokePreviewCallback(frame);
        }
        System.out.println("3 preview frames delivered");

        call(engine, "setDetectTimeout", map("millisecond", 15000));
        call(engine, "setFaceDistanceRate", map("farRate", 0.4, "closeRate", 0.8));
        call(engine, "setThreshold", map("threshold", 0.9));
        call(engine, "stop", null);
        call(engine, "release", null);

        // Detaches from the activity before the engine, the reverse of the attach order.
        plugin.onDetachedFromActivity();
        engine.detach(plugin);
        System.out.println("detached");
    }
}
