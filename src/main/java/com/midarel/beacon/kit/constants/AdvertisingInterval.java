package com.midarel.beacon.kit.constants;

/**
 * The ordinal is the device code, so UNKNOWN stays last.
 */
public enum AdvertisingInterval {
    INTERVAL0,
    INTERVAL1,
    INTERVAL2,
    INTERVAL3,
    INTERVAL4,
    INTERVAL5,
    INTERVAL6,
    INTERVAL7,
    UNKNOWN;

    public static AdvertisingInterval getAdvertisingInterval(int code) {
        if (code >= 0 && code < UNKNOWN.ordinal()) return values()[code];
        return UNKNOWN;
    }
}
