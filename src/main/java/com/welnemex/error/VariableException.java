/*
 * Checked exception carrying a numeric error code next to an optional message, so callers can
 * branch on getCode. Both constructors pass a null cause. getMessage substitutes "Unknown Error"
 * whenever the stored message is null or empty, so the code-only constructor and subclasses that
 * supply no text still report something. Some codes are plain int constants and others are
 * ready-made shared instances.
 */
package com.welnemex.error;

import android.text.TextUtils;

public class VariableException extends Exception {

    public static final int CALIBRATION_FAILURE = 9009;
    public static final int INITIALIZATION_FAILED = 9002;
    public static final int MISSING_CALIBRATION = 9012;
    public static final int NETWORK_FAILURE = 9004;
    public static final int ALIGNMENT_DOWNLOAD_FAILED = 9011;
    public static final int DEVICE_NOT_CONNECTED = 9900;
    public static final int DOWNLOAD_CALIBRATION_FAILED = 9014;

    public static final int BLUETOOTH_SCAN_FAILED = 9016;

    /**
     * These shared instances are created once at class load, so every throw reuses the same object
     * and the stack trace recorded at that moment.
     */
    public static final VariableException GREEN_VERIFICATION_ERROR = new VariableException(9021, "Green Tile Verification Error");
    public static final VariableException BLUE_VERIFICATION_ERROR = new VariableException(9022, "Blue Tile Verification Error");

    @SuppressWarnings("WeakerAccess")
    public static final VariableException BLUETOOTH_ADAPTER_MISSING = new VariableException(8998, "bluetooth-adapter-missing");
    @SuppressWarnings("WeakerAccess")
    public static final VariableException BLUETOOTH_DISABLED = new VariableException(9005, "bluetooth-disabled");

    private final String message;
    private final int code;

    @SuppressWarnings({"WeakerAccess", "unused"})
    public VariableException(int code) {
        super("", null);
        this.message = "";
        this.code = code;
    }

    @SuppressWarnings("WeakerAccess")
    public VariableException(int code, String message) {
        super(message, null);
        this.message = message;
        this.code = code;
    }

    @SuppressWarnings("WeakerAccess")
    public int getCode() {
        return this.code;
    }

    @Override
    public String getMessage() {
        return TextUtils.isEmpty(this.message) ? "Unknown Error" : this.message;
    }
}
