/*
 * Reads iBeacon fields from the manufacturer data after the 4C 00 02 15 prefix. It returns null
 * when fewer than 21 bytes follow.
 */
package com.midarel.beacon.kit;

import com.android.scanner.ScanBLEResult;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * iBeacon manufacturer data: 4C 00 02 15, proximity UUID (16), major (2), minor (2), measured
 * power (1, signed).
 */
class IBeaconFrame {
    private static final byte[] PREFIX = {0x4C, 0x00, 0x02, 0x15};

    String proximityUUID;
    Integer major;
    Integer minor;
    int measuredPower;

    static IBeaconFrame parse(ScanBLEResult scanResult) {
        byte[] data = AdStructures.find(scanResult.getScanRecord(), AdStructures.TYPE_MANUFACTURER_DATA, PREFIX);
        if (null == data || data.length < 21) return null;
        ByteBuffer buffer = ByteBuffer.wrap(data);
        IBeaconFrame frame = new IBeaconFrame();
        // ByteBuffer reads big-endian, so the 16 bytes map in order onto the UUID's dashed text.
        frame.proximityUUID = new UUID(buffer.getLong(0), buffer.getLong(8)).toString();
        frame.major = AdStructures.uint16(data, 16);
        frame.minor = AdStructures.uint16(data, 18);
        // Signed: 0xC5 gives -59.
        frame.measuredPower = data[20];
        return frame;
    }
}
