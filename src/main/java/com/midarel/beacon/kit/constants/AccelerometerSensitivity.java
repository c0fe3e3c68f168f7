package com.midarel.beacon.kit.constants;

public enum AccelerometerSensitivity {
    UNKNOWN;

    public static byte getAccelerometerSensitivityValue(AccelerometerSensitivity sensitivity) {
        return 0;
    }

    public static AccelerometerSensitivity getAccleromerterSensitivity(int value) {
        return UNKNOWN;
    }
}
