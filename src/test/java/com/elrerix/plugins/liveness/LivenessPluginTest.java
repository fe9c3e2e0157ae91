/*
 * Tests LivenessPlugin through its channels, with a front camera registered under Robolectric and
 * InteractiveLivenessApi statically mocked with real methods. The SDK's own code therefore runs
 * while calls into it can be verified. Each test attaches a fresh plugin to the engine and an
 * activity; textures are Mockito spies and stream events are collected in order. getCameraViewSize
 * requests are counted and answered with a 400x800 view and radius 100. The helpers follow the
 * order the plugin expects: init with its permission answer, listening, start, then preview frames
 * fed through the camera the shadow captured.
 */
package com.elrerix.plugins.liveness;

import static com.elrerix.plugins.liveness.LivenessExample.CHANNEL;
import static com.elrerix.plugins.liveness.LivenessExample.STREAM;
import static com.elrerix.plugins.liveness.LivenessExample.map;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.AdditionalMatchers.aryEq;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;

import com.sensetime.senseid.sdk.liveness.interactive.FaceOcclusion;
import com.sensetime.senseid.sdk.liveness.interactive.InteractiveLivenessApi;
import com.sensetime.senseid.sdk.liveness.interactive.OnLivenessListener;
import com.sensetime.senseid.sdk.liveness.interactive.common.type.PixelFormat;
import com.sensetime.senseid.sdk.liveness.interactive.common.type.ResultCode;
import com.sensetime.senseid.sdk.liveness.interactive.type.BoundInfo;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.view.TextureRegistry;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LivenessExample.ShadowOpenedCamera.class)
public class LivenessPluginTest {
    private Activity activity;
    private FlutterEngine engine;
    private FlutterEngine.ActivityBinding binding;
    private final LivenessPlugin plugin = new LivenessPlugin();
    /**
     * Static mocking is bound to the thread and must be closed, as tearDown does, before the next
     * test can mock the same class again.
     */
    private MockedStatic<InteractiveLivenessApi> api;
    private TextureRegistry.SurfaceTextureEntry texture;
    /**
     * Every object the plugin sends on the event stream, in arrival order.
     */
    private final List<Object> events = new ArrayList<>();
    /**
     * Counts getCameraViewSize requests; tests use it to see whether a frame reached the plugin's
     * frame handling.
     */
    private int viewSizeRequests;
    /**
     * No file is created at this path; the listening test expects the SDK to report
     * STID_E_LICENSE_FILE_NOT_FOUND.
     */
    private final String licence = "/data/liveness.lic";

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // opened is static, so it is cleared here; otherwise a camera from an earlier test would
        // remain and break the denial test's check that nothing was opened.
        LivenessExample.ShadowOpenedCamera.opened = null;
        addFrontCamera(270);
        engine = new FlutterEngine(activity.getApplicationContext()) {
            @Override
            public SurfaceTextureEntry createSurfaceTexture() {
                // Spied so releaseFreesSdkCameraAndTexture can verify that the texture entry gets
                // released.
                texture = spy(super.createSurfaceTexture());
                return texture;
            }
        };
        engine.attach(plugin);
        binding = engine.attachToActivity(plugin, activity);
        engine.setDartHandler(STREAM, (event, reply) -> events.add(event));
        engine.setDartHandler(CHANNEL + "getCameraViewSize", (message, reply) -> {
            viewSizeRequests++;
            reply.reply(map("width", 400, "height", 800, "boundRadius", 100));
        });
        // CALLS_REAL_METHODS makes each static call run the real method while still being recorded
        // for verify.
        api = mockStatic(InteractiveLivenessApi.class, CALLS_REAL_METHODS);
    }

    @After
    public void tearDown() {
        api.close();
    }

    /**
     * Adding info under id 0 again replaces the earlier entry, which lets the rotation test change
     * the orientation per row.
     */
    private static void addFrontCamera(int orientation) {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = orientation;
        ShadowCamera.addCameraInfo(0, front);
    }

    /**
     * The reply is read right after sending, so it is null when no handler answers or when one
     * answers later.
     */
    private Object call(String method, Object message) {
        Object[] reply = new Object[1];
        engine.sendFromDart(CHANNEL + method, message, answer -> reply[0] = answer);
        return reply[0];
    }

    /** Sends init and answers the permission request, if one is made; returns init's reply. */
    private Object init(boolean grant) {
        Object[] reply = new Object[1];
        engine.sendFromDart(CHANNEL + "init", map("apiKey", "key", "apiSecret", "secret", "licenseFilePath", licence),
                answer -> reply[0] = answer);
        // A reply already present means no permission request was needed before init answered.
        if (reply[0] != null) {
            return reply[0];
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (grant) {
            // Only CAMERA is granted, matching the single result passed below. The grant is
            // recorded before the result is delivered, so later checkSelfPermission calls see it
            // too.
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        binding.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        return reply[0];
    }

    /** Init granted, Dart listening and start sent: frames now pass. */
    private OnLivenessListener started() {
        init(true);
        engine.sendFromDart(STREAM, "listen", null);
        call("start", map("sequences", Arrays.asList("1", "2"), "difficulty", 1));
        ArgumentCaptor<OnLivenessListener> listener = ArgumentCaptor.forClass(OnLivenessListener.class);
        // verify without a count expects exactly one init call, so repeated use within a test
        // needs the invocations cleared first, as the rotation test does. The captured listener
        // lets tests fire SDK callbacks directly.
        api.verify(() -> InteractiveLivenessApi.init(any(), anyString(), anyString(), anyString(), anyString(),
                anyString(), anyString(), anyString(), listener.capture()));
        return listener.getValue();
    }

    private void frame() {
        // The sixteen bytes only need to match what inputData receives; their content is not
        // inspected.
        shadowOf(LivenessExample.ShadowOpenedCamera.opened).invokePreviewCallback(new byte[16]);
    }

    @Test
    public void initOpensFrontCameraOnTextureWhenGranted() {
        // Only CAMERA is requested because audio is not enabled; the reply carries texture id 0
        // and a 640x480 preview.
        assertEquals(map("result", map("textureId", 0L, "previewWidth", 640, "previewHeight", 480)), init(true));
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(LivenessExample.ShadowOpenedCamera.opened).isPreviewing());
    }

    @Test
    public void initAfterConfigChangeAsksRecreatedActivity() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The permission request must go to the recreated activity, since init reads the last
        // request from this new activity's shadow.
        binding = engine.reattachForConfigChanges(plugin, activity);
        assertEquals(map("result", map("textureId", 0L, "previewWidth", 640, "previewHeight", 480)), init(true));
    }

    @Test
    public void initDeniedRepliesErrorAndOpensNoCamera() {
        // A denial reaches Dart as an error map under "error", and no camera is opened.
        Map<?, ?> error = (Map<?, ?>) ((Map<?, ?>) init(false)).get("error");
        assertEquals("CameraAccessDenied", error.get("code"));
        assertNull(LivenessExample.ShadowOpenedCamera.opened);
    }

    @Test
    public void listeningStartsSdkAndItsRefusalReachesDart() {
        init(true);
        engine.sendFromDart(STREAM, "listen", null);
        // The SDK is initialised only on listening, with the activity, key, secret and licence
        // path.
        api.verify(() -> InteractiveLivenessApi.init(eq(activity), eq("key"), eq("secret"), eq(licence), anyString(),
                anyString(), anyString(), anyString(), any()));
        assertEquals(List.of(map("event", "onFailure", "resultCode", "STID_E_LICENSE_FILE_NOT_FOUND",
                "httpStatusCode", 0, "cloudInternalCode", 0)), events);
    }

    @Test
    public void startPassesParsedMotionsAndOpensFrames() {
        init(true);
        engine.sendFromDart(STREAM, "listen", null);
        // Before start, a frame does not ask for the view size.
        frame();
        assertEquals(0, viewSizeRequests);
        // The sequence strings "1" and "2" reach the SDK as int[]{1, 2}.
        assertEquals(map("result", null), call("start", map("sequences", Arrays.asList("1", "2"), "difficulty", 1)));
        api.verify(() -> InteractiveLivenessApi.start(aryEq(new int[]{1, 2}), eq(1)));
        frame();
        assertEquals(1, viewSizeRequests);
    }

    @Test
    public void framesAskForViewSizeThenReachInputData() {
        started();
        // The first frame after start only asks for the view size; no data goes to the SDK yet.
        frame();
        api.verify(() -> InteractiveLivenessApi.inputData(any(), any(), any(), any(), anyBoolean(), anyInt(), any()), never());
        frame();
        frame();
        assertEquals(1, viewSizeRequests);
        // The view size is asked once over three frames; each later frame goes in as NV21 with
        // bounds Rect(0, 160, 640, 480), the front flag set and rotation 270.
        api.verify(() -> InteractiveLivenessApi.inputData(aryEq(new byte[16]), eq(PixelFormat.NV21), any(),
                eq(new Rect(0, 160, 640, 480)), eq(true), eq(270), any()), times(2));
    }

    @Test
    public void boundsAndCircleConvertToPreviewAtEachRotation() {
        // View 400x800, circle radius 100 at its centre, preview 640x480, front camera mirrored.
        int[][] expected = {
                {0, 400, 0, 640, 480, 520, 240, 60},
                {90, 0, 0, 640, 320, 320, 160, 80},
                {180, 0, 0, 240, 480, 120, 240, 60},
                {270, 0, 160, 640, 480, 320, 320, 80}};
        // Each row holds the orientation, the expected bounds left, top, right and bottom, then
        // the circle's x, y and radius. The 100-pixel view radius becomes 80 at 90 and 270 and 60
        // at 0 and 180.
        for (int[] row : expected) {
            // Cleared so that the single-init verification in started and the inputData capture
            // below see only this row's calls. Of the two frames, the first asks for the view size
            // and only the second reaches inputData.
            api.clearInvocations();
            // Replaces camera 0's orientation before this row's started opens a camera.
            addFrontCamera(row[0]);
            started();
            frame();
            frame();
            ArgumentCaptor<Rect> bounds = ArgumentCaptor.forClass(Rect.class);
            ArgumentCaptor<BoundInfo> circle = ArgumentCaptor.forClass(BoundInfo.class);
            api.verify(() -> InteractiveLivenessApi.inputData(any(), any(), any(), bounds.capture(), anyBoolean(),
                    eq(row[0]), circle.capture()));
            assertEquals(new Rect(row[1], row[2], row[3], row[4]), bounds.getValue());
            BoundInfo info = circle.getValue();
            assertArrayEquals(Arrays.copyOfRange(row, 5, 8), new int[]{info.getX(), info.getY(), info.getRadius()});
        }
    }

    @Test
    public void settingsReachSdkConverted() {
        init(true);
        assertEquals(map("result", null), call("setDetectTimeout", map("millisecond", 15000)));
        call("setFaceDistanceRate", map("farRate", 0.4, "closeRate", 0.8));
        call("setThreshold", map("threshold", 0.9));
        call("stop", null);
        // The Dart numbers arrive converted: 15000 as an int timeout, and 0.4, 0.8 and 0.9 as
        // floats.
        api.verify(() -> InteractiveLivenessApi.setDetectTimeout(15000));
        api.verify(() -> InteractiveLivenessApi.setFaceDistanceRate(0.4f, 0.8f));
        api.verify(() -> InteractiveLivenessApi.setThreshold(0.9f));
        api.verify(InteractiveLivenessApi::stop);
    }

    @Test
    public void releaseFreesSdkCameraAndTexture() {
        init(true);
        // Release frees the SDK, the opened camera and the texture entry spied in setUp.
        assertEquals(map("result", null), call("release", null));
        api.verify(InteractiveLivenessApi::release);
        assertTrue(shadowOf(LivenessExample.ShadowOpenedCamera.opened).isReleased());
        verify(texture).release();
    }

    @Test
    public void sdkCallbacksBecomeEvents() {
        OnLivenessListener listener = started();
        // Events from starting are dropped so that only the callbacks' events are compared.
        events.clear();
        listener.onStatusUpdate(0, new FaceOcclusion(1, 2, 3, 4), 1, true);
        listener.onAligned();
        listener.onMotionSet(1, 3);
        listener.onFailure(ResultCode.STID_E_LICENSE_INVALID, 401, 7, "refused", null, null);
        assertEquals(List.of(
                map("event", "onStatusUpdate", "facePosition", 1, "faceDistance", 2, "isDarkLight", true,
                        "faceOcclusion", map("brow", 1, "eye", 2, "nose", 3, "mouth", 4)),
                map("event", "onAligned"),
                map("event", "onMotionSet", "index", 1, "motion", 3),
                map("event", "onFailure", "resultCode", "STID_E_LICENSE_INVALID", "httpStatusCode", 401,
                        "cloudInternalCode", 7)), events);
        // After onFailure, a frame no longer reaches the view-size request.
        frame();
        assertEquals("a failure stops the frames", 0, viewSizeRequests);
    }

    @Test
    public void onlineCheckStopsFramesAndInitializedStartsThem() {
        OnLivenessListener listener = started();
        // onOnlineCheckBegin pauses the frames and onInitialized resumes them, as the view-size
        // count shows.
        listener.onOnlineCheckBegin();
        assertEquals(map("event", "onOnlineCheckBegin"), events.get(events.size() - 1));
        frame();
        assertEquals(0, viewSizeRequests);
        listener.onInitialized();
        frame();
        assertEquals(1, viewSizeRequests);
    }

    @Test
    public void successSavesResultAndFirstImage() throws Exception {
        OnLivenessListener listener = started();
        // Of the two images only the first, {3}, is expected in a file; the result bytes {1, 2} go
        // to another file.
        listener.onSuccess(0, 0, "request-1", new byte[]{1, 2}, List.of(new byte[]{3}, new byte[]{4}));
        Map<?, ?> event = (Map<?, ?>) events.get(events.size() - 1);
        assertEquals("onSuccess", event.get("event"));
        assertEquals("request-1", event.get("requestId"));
        assertArrayEquals(new byte[]{1, 2}, Files.readAllBytes(new File((String) event.get("resultDataPath")).toPath()));
        assertArrayEquals(new byte[]{3}, Files.readAllBytes(new File((String) event.get("imageDataPath")).toPath()));
    }

    @Test
    public void badMessagesReplyWithErrorNamingException() {
        // start before init fails inside the plugin, and the error code is the exception's simple
        // class name.
        Map<?, ?> noInit = (Map<?, ?>) call("start", map("sequences", List.of("1"), "difficulty", 0));
        assertEquals("NullPointerException", ((Map<?, ?>) noInit.get("error")).get("code"));
        // An int where a double is expected fails with ClassCastException, while a Long timeout is
        // accepted and narrowed to 20000.
        Map<?, ?> intRate = (Map<?, ?>) call("setFaceDistanceRate", map("farRate", 1, "closeRate", 0.8));
        assertEquals("ClassCastException", ((Map<?, ?>) intRate.get("error")).get("code"));
        call("setDetectTimeout", map("millisecond", 20000L));
        api.verify(() -> InteractiveLivenessApi.setDetectTimeout(20000));
    }

    @Test
    public void detachingRemovesHandlers() {
        engine.detach(plugin);
        // After detaching, init and release get no reply, and the getCameraViewSize handler set in
        // setUp no longer answers either.
        assertNull(call("init", map()));
        assertNull(call("release", null));
        Object[] reply = {"none"};
        engine.sendFromDart(CHANNEL + "getCameraViewSize", null, answer -> reply[0] = answer);
        assertNull(reply[0]);
    }
}
