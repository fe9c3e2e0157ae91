// Stand-in for the Flutter engine's MethodChannel (no registry serves io.flutter): only its Result.
package io.flutter.plugin.common;

public class MethodChannel {

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
