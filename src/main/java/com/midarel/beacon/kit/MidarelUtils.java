package com.midarel.beacon.kit;

import android.util.Base64;

import com.midarel.beacon.kit.constants.SecureBroadcastInterval;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.Mac;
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

    /**
     * HMAC-SHA512 of the data under the UTF-8 key: 64 bytes, never null.
     */
    public static byte[] HMacSHA512(byte[] data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA512");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA512"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Hex text of either case to bytes; null for null, an odd length or a non-hex character.
     */
    public static byte[] HexString2Bytes(String hex) {
        if (hex == null || hex.length() % 2 != 0) {
            return null;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                return null;
            }
            bytes[i] = (byte) ((high << 4) + low);
        }
        return bytes;
    }

    /**
     * Eddystone-URL encoding: the scheme code, then the text with each expansion replaced by its
     * code. null when no scheme matches.
     */
    public static byte[] encodeUrl(String url) {
        int scheme = 0;
        while (scheme < EddystoneFrame.URL_SCHEMES.length && !url.startsWith(EddystoneFrame.URL_SCHEMES[scheme])) {
            scheme++;
        }
        if (scheme == EddystoneFrame.URL_SCHEMES.length) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(scheme);
        int i = EddystoneFrame.URL_SCHEMES[scheme].length();
        while (i < url.length()) {
            int code = 0;
            while (code < EddystoneFrame.URL_EXPANSIONS.length && !url.startsWith(EddystoneFrame.URL_EXPANSIONS[code], i)) {
                code++;
            }
            if (code < EddystoneFrame.URL_EXPANSIONS.length) {
                out.write(code);
                i += EddystoneFrame.URL_EXPANSIONS[code].length();
            } else {
                out.write(url.charAt(i++));
            }
        }
        return out.toByteArray();
    }

    /** True when the beacon's firmware is 2.3 or later. */
    public static boolean isAbove2_3(Beacon beacon) {
        return isAtLeast(beacon, Beacon.FV_23);
    }

    /** True when the beacon's firmware is 3.0 or later. */
    public static boolean isAbove3_0(Beacon beacon) {
        return isAtLeast(beacon, Beacon.FV_30);
    }

    /** True when the beacon's firmware is 3.1 or later. */
    public static boolean isAbove3_1(Beacon beacon) {
        return isAtLeast(beacon, Beacon.FV_31);
    }

    private static boolean isAtLeast(Beacon beacon, String version) {
        return beacon.getFirmwareVersion() != null && beacon.getFirmwareVersion().compareTo(version) >= 0;
    }

    /**
     * The 32-bit device value of a secure broadcast interval: its ordinal, 0 for DISABLED.
     */
    public static int getSecureBroadcastIntervalInt(SecureBroadcastInterval interval) {
        return interval.ordinal();
    }

    public static SecureBroadcastInterval getSecureBroadcastInterval(int value) {
        if (value >= 0 && value < SecureBroadcastInterval.UNKNOWN.ordinal()) {
            return SecureBroadcastInterval.values()[value];
        }
        return SecureBroadcastInterval.UNKNOWN;
    }
}
