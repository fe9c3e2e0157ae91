/*
 * Holds the log tag shared by the plugin's Log.d calls.
 */
package com.elrerix.plugins.liveness;

class Utils {
  public static final String TAG = "LivenessPlugin";
}
