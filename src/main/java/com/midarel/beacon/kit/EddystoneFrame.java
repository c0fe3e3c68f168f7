/*
 * Parses the Eddystone service data of a scan record into one of three results: a UID hex string,
 * an expanded URL or TLM telemetry, leaving the other two null. AdStructures.find returns the
 * bytes after the 0xFEAA prefix, so data[0] is the frame type. Data that is too short or has an
 * unknown type yields null.
 */
package com.midarel.beacon.kit;

import com.android.scanner.ScanBLEResult;

import java.nio.ByteBuffer;

/**
 * Eddystone service data under 0xFEAA: a UID (0x00), URL (0x10) or TLM (0x20) frame.
 */
class EddystoneFrame {
    private static final byte[] PREFIX = {(byte) 0xAA, (byte) 0xFE};
    /**
     * Both tables are indexed by their codes, and MidarelUtils.encodeUrl uses them too, so
     * reordering them breaks encoding and decoding alike.
     */
    static final String[] URL_SCHEMES = {"http://www.", "https://www.", "http://", "https://"};
    static final String[] URL_EXPANSIONS = {".com/", ".org/", ".edu/", ".net/", ".info/", ".biz/", ".gov/",
            ".com", ".org", ".edu", ".net", ".info", ".biz", ".gov"};

    String eddystoneUID;
    String eddystoneURL;
    TLM eddystoneTLM;

    static EddystoneFrame parse(ScanBLEResult scanResult) {
        byte[] data = AdStructures.find(scanResult.getScanRecord(), AdStructures.TYPE_SERVICE_DATA, PREFIX);
        if (null == data || data.length < 3) return null;
        EddystoneFrame frame = new EddystoneFrame();
        int frameType = data[0] & 0xFF;
        if (0x00 == frameType && data.length >= 18) {
            // Namespace (10 bytes) then instance (6 bytes)
            frame.eddystoneUID = AdStructures.hex(data, 2, 16);
        } else if (0x10 == frameType && (data[2] & 0xFF) < URL_SCHEMES.length) {
            StringBuilder url = new StringBuilder(URL_SCHEMES[data[2]]);
            for (int i = 3; i < data.length; i++) {
                int b = data[i] & 0xFF;
                if (b < URL_EXPANSIONS.length) url.append(URL_EXPANSIONS[b]);
                else url.append((char) b);
            }
            frame.eddystoneURL = url.toString();
        } else if (0x20 == frameType && data.length >= 14) {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            TLM tlm = new TLM();
            tlm.battery = buffer.getShort(2) & 0xFFFF;
            // Signed 16-bit value over 256: 0x1A80 gives 26.5.
            tlm.temperature = buffer.getShort(4) / 256f;
            tlm.advCount = buffer.getInt(6);
            tlm.startTime = buffer.getInt(10);
            frame.eddystoneTLM = tlm;
        } else {
            return null;
        }
        return frame;
    }
}
