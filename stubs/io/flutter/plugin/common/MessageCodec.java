// Stand-in for the Flutter engine's MessageCodec (no registry serves io.flutter). The in-process
// messenger passes Java objects as they are, so a codec only names the channel's message type.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
