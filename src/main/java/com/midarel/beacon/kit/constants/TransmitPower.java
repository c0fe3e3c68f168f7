package com.midarel.beacon.kit.constants;

/**
 * Transmit power levels. The ordinal is the device code, so UNKNOWN stays last.
 */
public enum TransmitPower {
    LEVEL0,
    LEVEL1,
    LEVEL2,
    LEVEL3,
    LEVEL4,
    LEVEL5,
    LEVEL6,
    LEVEL7,
    UNKNOWN;

    public static TransmitPower getTransmitPower(int code) {
        if (code >= 0 && code < UNKNOWN.ordinal()) return values()[code];
        return UNKNOWN;
    }
}
