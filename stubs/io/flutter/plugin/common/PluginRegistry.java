// Stand-in for the Flutter engine's PluginRegistry (no registry serves io.flutter).
package io.flutter.plugin.common;

public interface PluginRegistry {

    interface RequestPermissionsResultListener {
        /** Returns whether this listener handled the result. */
        boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }
}
