package com.midarel.beacon.kit.constants;

/**
 * The ordinal is the device code, so UNKNOWN stays last.
 */
public enum EnergySavingMode {
    MODE0,
    MODE1,
    MODE2,
    UNKNOWN;

    public static EnergySavingMode getEnergySavingMode(int code) {
        if (code >= 0 && code < UNKNOWN.ordinal()) return values()[code];
        return UNKNOWN;
    }
}
