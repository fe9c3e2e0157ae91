// Stand-in for the Flutter engine's EventChannel (no registry serves io.flutter). Dart sends
// "listen" or "cancel" on the channel; events go back to Dart on the same channel.
package io.flutter.plugin.common;

public final class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Registers handler for Dart's listen and cancel; null removes it. */
    public void setStreamHandler(StreamHandler handler) {
        if (handler == null) {
            messenger.setMessageHandler(name, null);
            return;
        }
        messenger.setMessageHandler(name, (message, reply) -> {
            if ("listen".equals(message)) {
                // Here the arguments are always null. Flutter passes onListen and onCancel the
                // arguments that Dart sent.
                handler.onListen(null, event -> messenger.send(name, event, null));
            } else if ("cancel".equals(message)) {
                handler.onCancel(null);
            }
            reply.reply(null);
        });
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);
    }
}
