package com.midarel.beacon.kit.constants;

/**
 * Secure broadcast rotation. The ordinal is the 32-bit device value that MidarelUtils maps, with
 * DISABLED as 0, so UNKNOWN stays last.
 */
public enum SecureBroadcastInterval {
    DISABLED,
    INTERVAL1,
    INTERVAL2,
    INTERVAL3,
    UNKNOWN
}
