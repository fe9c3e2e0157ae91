/*
 * Connects Dart to the native liveness code. When attached to the engine it registers the
 * DartMessages handlers, an event channel and a callback channel, and it removes them on detach.
 * init has to run before start and release, because it creates the MotionLiveness instance with a
 * new surface texture, requests permissions through the attached activity, opens MotionLiveness
 * and installs the event stream handler. Once Dart listens on the event stream, liveness is set up
 * with the credentials from init and the event sink. stop and the setters call
 * InteractiveLivenessApi statically.
 */
package com.elrerix.plugins.liveness;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.elrerix.plugins.liveness.camera.CameraPermissions;
import com.sensetime.senseid.sdk.liveness.interactive.InteractiveLivenessApi;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.view.TextureRegistry;

import java.util.HashMap;
import java.util.Map;

public class LivenessPlugin implements FlutterPlugin, ActivityAware, DartMessages.LivenessApi, DartMessages.CameraViewApi {
    /**
     * The event channel name, which Dart must listen on; events only flow after init has set the
     * stream handler.
     */
    private static final String STREAM = "com.xdg.elrerix/livenessPlugin/events";

    private static final String CALLBACK_GET_CAMERA_VIEW_SIZE = "dev.flutter.pigeon.LivenessApi.getCameraViewSize";

    /**
     * Channels used to call into Dart, keyed by name; filled while attached to the engine and
     * emptied on detach.
     */
    private final Map<String, BasicMessageChannel<Object>> callbackChannelMap = new HashMap<>();
    private EventChannel eventChannel;
    private Activity activity;
    private MotionLiveness motionLiveness;
    private FlutterState flutterState;
    private CameraPermissions.PermissionsRegistry permissionsRegistry;

    private final CameraPermissions cameraPermissions = new CameraPermissions();

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {

        flutterState =
                new FlutterState(
                        binding.getApplicationContext(),
                        binding.getBinaryMessenger(),
                        binding.getTextureRegistry());
        flutterState.startListening(this, binding.getBinaryMessenger());

        eventChannel = new EventChannel(binding.getBinaryMessenger(), STREAM);

        // setup callback channel
        setupCallbackChannels(binding.getBinaryMessenger());
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        if (flutterState == null) {
            Log.wtf(
                    "LivenessPlugin", "Detached from the engine before registering to it.");
        }
        // Teardown reverses setup: clear the stream handler, dispose the liveness instance, remove
        // the callback channels, then unregister the Dart handlers before dropping flutterState.
        eventChannel.setStreamHandler(null);
        if (motionLiveness != null) {
            motionLiveness.dispose();
            motionLiveness = null;
        }
        setupCallbackChannels(null);
        flutterState.stopListening(binding.getBinaryMessenger());
        flutterState = null;
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        activity = binding.getActivity();
        // Stores the binding's method as the registry, so permission-result listeners are added to
        // the current activity binding.
        permissionsRegistry = binding::addRequestPermissionsResultListener;
    }

    @Override
    public void onDetachedFromActivity() {
        activity = null;
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }

    @Override
    public void init(DartMessages.InitMessage message, MethodChannel.Result result) {
        // The api key and secret are not logged.
        Log.d("LivenessPlugin", "----->init:" + message.getLicenseFilePath());
        // A repeated init closes the previous instance before replacing it, and each init creates
        // a fresh surface texture.
        if (motionLiveness != null) {
            motionLiveness.close();
        }
        motionLiveness = new MotionLiveness(
                flutterState.applicationContext,
                flutterState.textureRegistry.createSurfaceTexture(),
                this);

        // result is answered here only on failure: a permission error code goes straight to Dart,
        // and an exception from open is reported with the code "CameraAccess". On success, open
        // receives result and has to send the reply itself.
        cameraPermissions.requestPermissions(activity, permissionsRegistry, false, (errCode, description) -> {
            if (errCode != null) {
                result.error(errCode, description, null);
            } else {
                try {
                    motionLiveness.open(result);
                } catch (Exception e) {
                    result.error("CameraAccess", e.getMessage(), null);
                }
            }
        });

        // The handler reads the motionLiveness field when Dart starts listening, so it uses
        // whichever instance is current then, with the credentials from this init's message.
        eventChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object args, EventChannel.EventSink eventSink) {
                Log.d("LivenessPlugin", "event channel onListen");
                motionLiveness.initLiveness(activity, message.getApiKey(), message.getApiSecret(), message.getLicenseFilePath(), eventSink);
            }

            @Override
            public void onCancel(Object args) {
                Log.d("LivenessPlugin", "event channel onCancel");
            }
        });
    }

    @Override
    public void start(DartMessages.StartMessage message) {
        Log.d("LivenessPlugin", "----->start:" + message.toMap().toString());
        motionLiveness.startLiveness(message.getSequences(), message.getDifficulty());
    }

    @Override
    public void stop() {
        Log.d("LivenessPlugin", "----->stop");
        InteractiveLivenessApi.stop();
    }

    @Override
    public void setDetectTimeout(DartMessages.SetDetectTimeOutMessage message) {
        Log.d("LivenessPlugin", "----->setDetectTimeout:" + message.toMap().toString());
        // A null millisecond throws NullPointerException, which the channel handler returns to
        // Dart as an error; values above Integer.MAX_VALUE wrap when narrowed to int.
        InteractiveLivenessApi.setDetectTimeout(message.getMillisecond().intValue());
    }

    @Override
    public void setFaceDistanceRate(DartMessages.SetFaceDistanceRateMessage message) {
        Log.d("LivenessPlugin", "----->setFaceDistanceRate:" + message.toMap().toString());
        // Both rates are narrowed from double to float, e.g. 0.4 becomes 0.4f.
        InteractiveLivenessApi.setFaceDistanceRate(message.getFarRate().floatValue(), message.getCloseRate().floatValue());
    }

    @Override
    public void setThreshold(DartMessages.SetThresholdMessage message) {
        // A failure while logging is printed and does not stop the threshold from being applied.
        try {
            Log.d("LivenessPlugin", "----->setThreshold:" + message.toMap().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        InteractiveLivenessApi.setThreshold(message.getThreshold().floatValue());
    }

    @Override
    public void release() {
        Log.d("LivenessPlugin", "----->release");
        motionLiveness.dispose();
    }

    @Override
    public void getCameraViewSize(BasicMessageChannel.Reply resultCallback) {
        BasicMessageChannel<Object> channel = callbackChannelMap.get(CALLBACK_GET_CAMERA_VIEW_SIZE);
        // Before engine attach or after detach the map is empty, so nothing is sent and
        // resultCallback is never called.
        if (channel != null) {
            channel.send(null, resultCallback);
        }
    }

    private void setupCallbackChannels(BinaryMessenger binaryMessenger) {
        if (binaryMessenger != null) {
            BasicMessageChannel<Object> getCameraViewSizeChannel =
                    new BasicMessageChannel<>(binaryMessenger, CALLBACK_GET_CAMERA_VIEW_SIZE, new StandardMessageCodec());

            // Messages from Dart on this name are answered with an empty map; calls in the other
            // direction go through send in getCameraViewSize.
            getCameraViewSizeChannel.setMessageHandler((message, reply) -> {

                reply.reply(new HashMap<String, Object>());
            });

            callbackChannelMap.put(CALLBACK_GET_CAMERA_VIEW_SIZE, getCameraViewSizeChannel);
        } else {
            for (BasicMessageChannel<Object> channel : callbackChannelMap.values()) {
                channel.setMessageHandler(null);
            }
            callbackChannelMap.clear();
        }
    }

    /**
     * Holds the engine-scoped context, messenger and texture registry; startListening and
     * stopListening add and remove the LivenessApi handlers through
     * DartMessages.LivenessApi.setup.
     */
    private static final class FlutterState {
        private final Context applicationContext;
        private final BinaryMessenger binaryMessenger;
        private final TextureRegistry textureRegistry;


        FlutterState(Context applicationContext, BinaryMessenger messenger, TextureRegistry textureRegistry) {
            this.applicationContext = applicationContext;
            this.binaryMessenger = messenger;
            this.textureRegistry = textureRegistry;

        }

        void startListening(LivenessPlugin livenessPlugin, BinaryMessenger messenger) {
            DartMessages.LivenessApi.setup(messenger, livenessPlugin);
        }


        void stopListening(BinaryMessenger messenger) {
            DartMessages.LivenessApi.setup(messenger, null);
        }
    }
}
