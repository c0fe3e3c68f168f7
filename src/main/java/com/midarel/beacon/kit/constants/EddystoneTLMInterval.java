package com.midarel.beacon.kit.constants;

public enum EddystoneTLMInterval {
    UNKNOWN
}
