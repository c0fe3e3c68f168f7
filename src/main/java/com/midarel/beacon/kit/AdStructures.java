package com.midarel.beacon.kit;

import java.util.Arrays;

/**
 * Reads the AD structures [len][type][data...] of a scan record, and the field encodings that the
 * frame parsers share with the GATT characteristics.
 */
class AdStructures {
    static final int TYPE_SERVICE_DATA = 0x16;
    static final int TYPE_MANUFACTURER_DATA = 0xFF;

    /**
     * The kit's own frames are service data under the 16-bit UUID 0xDEAE, led by a frame type.
     */
    static final byte[] KIT_SERVICE = {(byte) 0xAE, (byte) 0xDE};
    static final int SERIAL_LENGTH = 6;

    /**
     * Returns the data after the prefix of the first AD structure of this type that starts with
     * the prefix, or null.
     */
    static byte[] find(byte[] record, int type, byte[] prefix) {
        if (null == record) return null;
        int i = 0;
        while (i < record.length) {
            int length = record[i] & 0xFF;
            if (0 == length || i + 1 + length > record.length) return null;
            if ((record[i + 1] & 0xFF) == type && length - 1 >= prefix.length
                    && Arrays.equals(prefix, Arrays.copyOfRange(record, i + 2, i + 2 + prefix.length))) {
                return Arrays.copyOfRange(record, i + 2 + prefix.length, i + 1 + length);
            }
            i += 1 + length;
        }
        return null;
    }

    /**
     * Data of the kit's frame of this type, or null if it is absent or shorter than length.
     */
    static byte[] kitFrame(byte[] record, int frameType, int length) {
        byte[] data = find(record, TYPE_SERVICE_DATA, KIT_SERVICE);
        if (null == data || data.length < length || (data[0] & 0xFF) != frameType) return null;
        return data;
    }

    static String hex(byte[] data, int offset, int length) {
        StringBuilder builder = new StringBuilder();
        for (int i = offset; i < offset + length; i++) builder.append(String.format("%02x", data[i] & 0xFF));
        return builder.toString();
    }

    static String serialNumber(byte[] data) {
        return hex(data, 1, SERIAL_LENGTH).toUpperCase();
    }

    static String hardwareModelName(byte b) {
        return String.format("%02X", b & 0xFF);
    }

    static String firmwareVersion(byte b) {
        return ((b & 0xFF) >> 4) + "." + (b & 0x0F);
    }

    static int uint16(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 8) + (data[offset + 1] & 0xFF);
    }

    /**
     * One unsigned byte; 0xFF means no reading.
     */
    static Integer temperature(byte b) {
        return 0xFF == (b & 0xFF) ? null : b & 0xFF;
    }

    /**
     * Low byte then high byte; a high byte of 0xFF means no reading.
     */
    static Double light(byte low, byte high) {
        if (0xFF == (high & 0xFF)) return null;
        return MidarelBeaconConnection.rawToLightValue(high & 0xFF, low & 0xFF);
    }

    /**
     * Three bytes, little-endian.
     */
    static int accelerometerCount(byte[] data, int offset) {
        return (data[offset] & 0xFF) + ((data[offset + 1] & 0xFF) << 8) + ((data[offset + 2] & 0xFF) << 16);
    }
}
