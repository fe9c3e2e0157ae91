// Stand-in for the Flutter engine, the host program that loads this plugin (no registry serves
// io.flutter); it is not the real engine. It runs in process: a messenger that carries messages as
// Java objects (no encoding) between the plugin's handlers and a Dart side played by its caller, a
// texture registry handing out SurfaceTextures with ids, and the plugin and activity bindings.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.view.TextureRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlutterEngine implements BinaryMessenger, TextureRegistry {
    private final Map<String, BasicMessageChannel.MessageHandler<Object>> platformHandlers = new HashMap<>();
    private final Map<String, BasicMessageChannel.MessageHandler<Object>> dartHandlers = new HashMap<>();
    private final FlutterPlugin.FlutterPluginBinding pluginBinding;
    private long nextTextureId;

    public FlutterEngine(Context applicationContext) {
        pluginBinding = new FlutterPlugin.FlutterPluginBinding(applicationContext, this, this);
    }

    public void attach(FlutterPlugin plugin) {
        plugin.onAttachedToEngine(pluginBinding);
    }

    public void detach(FlutterPlugin plugin) {
        plugin.onDetachedFromEngine(pluginBinding);
    }

    public ActivityBinding attachToActivity(ActivityAware plugin, Activity activity) {
        ActivityBinding binding = new ActivityBinding(activity);
        plugin.onAttachedToActivity(binding);
        return binding;
    }

    /** The activity is recreated for a configuration change, such as a rotation. */
    public ActivityBinding reattachForConfigChanges(ActivityAware plugin, Activity activity) {
        plugin.onDetachedFromActivityForConfigChanges();
        ActivityBinding binding = new ActivityBinding(activity);
        plugin.onReattachedToActivityForConfigChanges(binding);
        return binding;
    }

    /** Platform to Dart: the Dart handler of channel gets message; without one the reply is null. */
    @Override
    public void send(String channel, Object message, BasicMessageChannel.Reply<Object> callback) {
        deliver(dartHandlers.get(channel), message, callback);
    }

    @Override
    public void setMessageHandler(String channel, BasicMessageChannel.MessageHandler<Object> handler) {
        register(platformHandlers, channel, handler);
    }

    /** Dart to platform: the plugin's handler of channel gets message; without one the reply is null. */
    public void sendFromDart(String channel, Object message, BasicMessageChannel.Reply<Object> callback) {
        deliver(platformHandlers.get(channel), message, callback);
    }

    /** The Dart side's handler of what the platform sends on channel, events included. */
    public void setDartHandler(String channel, BasicMessageChannel.MessageHandler<Object> handler) {
        register(dartHandlers, channel, handler);
    }

    private static void deliver(BasicMessageChannel.MessageHandler<Object> handler, Object message, BasicMessageChannel.Reply<Object> callback) {
        BasicMessageChannel.Reply<Object> reply = callback != null ? callback : ignored -> { };
        if (handler == null) {
            reply.reply(null);
        } else {
            handler.onMessage(message, reply);
        }
    }

    private static void register(Map<String, BasicMessageChannel.MessageHandler<Object>> handlers, String channel,
                                 BasicMessageChannel.MessageHandler<Object> handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public SurfaceTextureEntry createSurfaceTexture() {
        long id = nextTextureId++;
        SurfaceTexture texture = new SurfaceTexture(0);
        return new SurfaceTextureEntry() {
            @Override
            public SurfaceTexture surfaceTexture() {
                return texture;
            }

            @Override
            public long id() {
                return id;
            }

            @Override
            public void release() {
                // Only the SurfaceTexture is released; Flutter's registry also unregisters the id
                // from the engine. Ids are never reused here.
                texture.release();
            }
        };
    }

    /** The activity binding; the host hands it the activity's permission results. */
    public static final class ActivityBinding implements ActivityPluginBinding {
        private final Activity activity;
        /**
         * This is a list, so a listener added twice is called twice. Flutter keeps these listeners
         * in a set.
         */
        private final List<PluginRegistry.RequestPermissionsResultListener> listeners = new ArrayList<>();

        ActivityBinding(Activity activity) {
            this.activity = activity;
        }

        @Override
        public Activity getActivity() {
            return activity;
        }

        @Override
        public void addRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener) {
            listeners.add(listener);
        }

        /** Passes a permission result to the listeners added; returns whether one handled it. */
        public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            boolean handled = false;
            for (PluginRegistry.RequestPermissionsResultListener listener : new ArrayList<>(listeners)) {
                handled |= listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            return handled;
        }
    }
}
