// Stand-in for the Flutter engine's BinaryMessenger (no registry serves io.flutter). It carries
// messages as Java objects, with no encoding; FlutterEngine implements it in process.
package io.flutter.plugin.common;

public interface BinaryMessenger {

    /** Sends a message to the Dart side; callback, if any, gets Dart's reply. */
    void send(String channel, Object message, BasicMessageChannel.Reply<Object> callback);

    /** Handles the messages that Dart sends on channel; null removes the handler. */
    void setMessageHandler(String channel, BasicMessageChannel.MessageHandler<Object> handler);
}
