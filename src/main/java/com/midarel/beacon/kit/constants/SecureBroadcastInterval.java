package com.midarel.beacon.kit.constants;

/**
 * Secure broadcast rotation; mapped to its 32-bit device value by MidarelUtils.
 */
public enum SecureBroadcastInterval {
    DISABLED,
    UNKNOWN
}
