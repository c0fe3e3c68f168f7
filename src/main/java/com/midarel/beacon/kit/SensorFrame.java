/*
 * Parses the kit's unencrypted sensor frame. kitFrame returns the service data after 0xDEAE only
 * when it is at least 23 bytes long and led by 0x01. The frame is accepted only when the CRC-8 of
 * bytes 0-21, frame type included, equals byte 22. Fields are then read at fixed offsets with the
 * shared AdStructures decoders.
 */
package com.midarel.beacon.kit;

import com.android.scanner.ScanBLEResult;

/**
 * The kit's sensor frame, service data under 0xDEAE: [0x01][serial 6][hardware][firmware]
 * [battery %][flags: bit0 secret][major 2][minor 2][temperature][light 2][accelerometer 3]
 * [moving][CRC-8 of the bytes before it].
 */
class SensorFrame {
    static final int FRAME_TYPE = 0x01;
    static final int LENGTH = 23;

    String serialNumber;
    String hardwareModelName;
    String firmwareVersion;
    int batteryLevel;
    boolean secretEnabled;
    Integer major;
    Integer minor;
    Integer temperature;
    Double lightValue;
    int accelerometerCount;
    Beacon.MovingState movingState;

    static SensorFrame parse(ScanBLEResult scanResult) {
        byte[] data = AdStructures.kitFrame(scanResult.getScanRecord(), FRAME_TYPE, LENGTH);
        // Only the first 23 bytes are checked; extra bytes in a longer frame are ignored.
        if (null == data || Crc8.checksum(data, 0, LENGTH - 1) != (data[LENGTH - 1] & 0xFF)) return null;
        SensorFrame frame = new SensorFrame();
        frame.serialNumber = AdStructures.serialNumber(data);
        frame.hardwareModelName = AdStructures.hardwareModelName(data[7]);
        frame.firmwareVersion = AdStructures.firmwareVersion(data[8]);
        frame.batteryLevel = data[9] & 0xFF;
        // Only bit 0 of byte 10 is read; other flag bits are ignored.
        frame.secretEnabled = (data[10] & 0x01) != 0;
        frame.major = AdStructures.uint16(data, 11);
        frame.minor = AdStructures.uint16(data, 13);
        frame.temperature = AdStructures.temperature(data[15]);
        frame.lightValue = AdStructures.light(data[16], data[17]);
        frame.accelerometerCount = AdStructures.accelerometerCount(data, 18);
        frame.movingState = Beacon.MovingState.fromCode(data[21] & 0xFF);
        return frame;
    }
}
