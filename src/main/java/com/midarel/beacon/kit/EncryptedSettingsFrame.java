/*
 * Decrypts and parses the kit's settings frame. kitFrame supplies the service data after 0xDEAE,
 * at least 29 bytes long and led by 0x02. The key id at bytes 10-11 selects a 14-byte key from
 * broadcastKeyMap, and the id itself fills the last two key bytes. The 16-byte block at 12 is then
 * decrypted and kept only when its CRC-8 matches byte 28. A missing map or key, a cipher failure
 * or a mismatch returns null.
 */
package com.midarel.beacon.kit;

import com.android.scanner.ScanBLEResult;
import com.midarel.beacon.kit.constants.AdvertisingInterval;
import com.midarel.beacon.kit.constants.EnergySavingMode;
import com.midarel.beacon.kit.constants.TransmitPower;

import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The kit's settings frame, service data under 0xDEAE: [0x02][serial 6][hardware][firmware]
 * [battery][key id 2][16-byte block][CRC-8 of the plain block]. The block is AES-128/ECB under the
 * 14 broadcast key bytes stored for the key id followed by the key id, and holds [tx][adv][energy]
 * [flags: bit0 password, 1 encrypt connection, 2 energy saving, 3 AliBeacon, 4 background
 * enhancement, 5 Eddystone][major 2][minor 2][measured power][temperature][light 2]
 * [accelerometer 3][moving].
 */
class EncryptedSettingsFrame {
    static final int FRAME_TYPE = 0x02;
    static final int LENGTH = 29;

    String serialNumber;
    String hardwareModelName;
    String firmwareVersion;
    int battery;
    TransmitPower transmitPower;
    AdvertisingInterval advertisingInterval;
    EnergySavingMode energySavingMode;
    boolean passwordEnabled;
    boolean encryptConnectionEnabled;
    boolean energySavingEnabled;
    boolean aliBeaconEnabled;
    boolean backgroundEnhancementEnabled;
    boolean eddystoneEnabled;
    Integer bleFrameMajor;
    Integer bleFrameMinor;
    int bleFramePower;
    Integer temperature;
    Double lightValue;
    int accelerometerCount;
    Beacon.MovingState movingState;

    static EncryptedSettingsFrame parse(ScanBLEResult scanResult, HashMap<String, byte[]> broadcastKeyMap) {
        byte[] data = AdStructures.kitFrame(scanResult.getScanRecord(), FRAME_TYPE, LENGTH);
        if (null == data || null == broadcastKeyMap) return null;
        // hex gives two lowercase digits per byte, so id bytes 0x0A 0x3F look up "0a3f"; the map
        // keys must be stored in that form.
        byte[] storedKey = broadcastKeyMap.get(AdStructures.hex(data, 10, 2));
        if (null == storedKey || 14 != storedKey.length) return null;
        byte[] key = new byte[16];
        System.arraycopy(storedKey, 0, key, 0, 14);
        System.arraycopy(data, 10, key, 14, 2);
        byte[] plain;
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            // Exactly one block, bytes 12-27, so no padding applies.
            plain = cipher.doFinal(data, 12, 16);
        } catch (Exception e) {
            return null;
        }
        // The CRC covers the decrypted bytes, so a wrong key for a known id is caught here instead
        // of yielding wrong settings.
        if (Crc8.checksum(plain) != (data[28] & 0xFF)) return null;

        EncryptedSettingsFrame frame = new EncryptedSettingsFrame();
        frame.serialNumber = AdStructures.serialNumber(data);
        frame.hardwareModelName = AdStructures.hardwareModelName(data[7]);
        frame.firmwareVersion = AdStructures.firmwareVersion(data[8]);
        // Battery comes from plaintext byte 9, outside the encrypted block.
        frame.battery = data[9] & 0xFF;
        frame.transmitPower = TransmitPower.getTransmitPower(plain[0] & 0xFF);
        frame.advertisingInterval = AdvertisingInterval.getAdvertisingInterval(plain[1] & 0xFF);
        frame.energySavingMode = EnergySavingMode.getEnergySavingMode(plain[2] & 0xFF);
        // Kept signed; only bits 0-5 are tested, so sign extension has no effect.
        int flags = plain[3];
        frame.passwordEnabled = (flags & 0x01) != 0;
        frame.encryptConnectionEnabled = (flags & 0x02) != 0;
        frame.energySavingEnabled = (flags & 0x04) != 0;
        frame.aliBeaconEnabled = (flags & 0x08) != 0;
        frame.backgroundEnhancementEnabled = (flags & 0x10) != 0;
        frame.eddystoneEnabled = (flags & 0x20) != 0;
        // Big-endian: bytes 0x01 0x02 give 258.
        frame.bleFrameMajor = AdStructures.uint16(plain, 4);
        frame.bleFrameMinor = AdStructures.uint16(plain, 6);
        // Signed byte, so 0xC5 becomes -59.
        frame.bleFramePower = plain[8];
        frame.temperature = AdStructures.temperature(plain[9]);
        frame.lightValue = AdStructures.light(plain[10], plain[11]);
        // Little-endian over plain[12..14]: bytes 0x10 0x00 0x01 give 65552.
        frame.accelerometerCount = AdStructures.accelerometerCount(plain, 12);
        frame.movingState = Beacon.MovingState.fromCode(plain[15] & 0xFF);
        return frame;
    }
}
