package com.midarel.beacon.kit;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class MidarelUtils {

    /**
     * Distance in metres by the log-distance path loss model (exponent 2); -1 when the measured
     * power or the rssi is unknown (0).
     */
    public static double calculateAccuracy(int measuredPower, int rssi) {
        if (0 == measuredPower || 0 == rssi) return -1.0;
        return Math.pow(10.0, (measuredPower - rssi) / 20.0);
    }

    public static Beacon.Proximity calculateProximity(double accuracy) {
        if (accuracy < 0) return Beacon.Proximity.PROXIMITY_UNKNOWN;
        if (accuracy < 0.5) return Beacon.Proximity.PROXIMITY_IMMEDIATE;
        if (accuracy < 4.0) return Beacon.Proximity.PROXIMITY_NEAR;
        return Beacon.Proximity.PROXIMITY_FAR;
    }

    /**
     * Base64 text encrypted with AES-256/ECB/PKCS5Padding under SHA-256 of the key; returns the
     * plain text, or null if it does not decrypt.
     */
    public static String decrypt_AES_256(String data, String key) {
        try {
            byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
            return new String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    public static void checkNotNull(Object reference, String message) {
        if (null == reference) throw new NullPointerException(message);
    }
}
