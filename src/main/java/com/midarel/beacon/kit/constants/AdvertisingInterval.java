package com.midarel.beacon.kit.constants;

/**
 * The ordinal is the device code, so UNKNOWN stays last.
 */
public enum AdvertisingInterval {
    UNKNOWN;

    public static AdvertisingInterval getAdvertisingInterval(int code) {
        if (code >= 0 && code < UNKNOWN.ordinal()) return values()[code];
        return UNKNOWN;
    }
}
