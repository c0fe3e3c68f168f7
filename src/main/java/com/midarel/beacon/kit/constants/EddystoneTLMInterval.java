package com.midarel.beacon.kit.constants;

/**
 * The ordinal is the device code, so UNKNOWN stays last.
 */
public enum EddystoneTLMInterval {
    INTERVAL0,
    INTERVAL1,
    INTERVAL2,
    INTERVAL3,
    UNKNOWN
}
