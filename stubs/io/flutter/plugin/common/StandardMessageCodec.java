// Stand-in for the Flutter engine's StandardMessageCodec (no registry serves io.flutter): messages
// stay Java objects (maps, lists, strings, numbers) in the in-process messenger.
package io.flutter.plugin.common;

public class StandardMessageCodec implements MessageCodec<Object> {
}
