// Stand-in for the Flutter engine's BasicMessageChannel (no registry serves io.flutter): messages
// go through the BinaryMessenger as Java objects.
package io.flutter.plugin.common;

@SuppressWarnings("unchecked")
public final class BasicMessageChannel<T> {
    private final BinaryMessenger messenger;
    private final String name;

    /**
     * The codec is ignored here. Flutter encodes every message with it.
     */
    public BasicMessageChannel(BinaryMessenger messenger, String name, MessageCodec<T> codec) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Sends message to Dart; callback gets Dart's reply. */
    public void send(T message, Reply<T> callback) {
        messenger.send(name, message, (Reply<Object>) callback);
    }

    /** Handles the messages Dart sends on this channel; null removes the handler. */
    public void setMessageHandler(MessageHandler<T> handler) {
        messenger.setMessageHandler(name, (MessageHandler<Object>) handler);
    }

    public interface MessageHandler<T> {
        void onMessage(T message, Reply<T> reply);
    }

    public interface Reply<T> {
        void reply(T reply);
    }
}
