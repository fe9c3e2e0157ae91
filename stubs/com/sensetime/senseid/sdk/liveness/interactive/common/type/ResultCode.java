// Stand-in for the SenseTime interactive liveness SDK, which no registry serves: only what the
// liveness plugin calls.
package com.sensetime.senseid.sdk.liveness.interactive.common.type;

/** The licence refusals that the stand-in's init gives. */
public enum ResultCode {
    STID_E_LICENSE_INVALID,
    STID_E_LICENSE_FILE_NOT_FOUND
}
