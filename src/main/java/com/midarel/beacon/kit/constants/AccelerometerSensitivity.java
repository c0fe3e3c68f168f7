package com.midarel.beacon.kit.constants;

/**
 * The ordinal is the device code, so UNKNOWN stays last.
 */
public enum AccelerometerSensitivity {
    LEVEL0,
    LEVEL1,
    LEVEL2,
    LEVEL3,
    UNKNOWN;

    public static byte getAccelerometerSensitivityValue(AccelerometerSensitivity sensitivity) {
        return (byte) sensitivity.ordinal();
    }

    public static AccelerometerSensitivity getAccleromerterSensitivity(int value) {
        if (value >= 0 && value < UNKNOWN.ordinal()) return values()[value];
        return UNKNOWN;
    }
}
