/*
 * Collects configuration items into a byte stream in a fixed order, then wraps the whole stream as
 * the payload of a type-1 command. Enum fields go out as their ordinal and booleans as 1 or 0.
 * Major and minor are big-endian, the sampling intervals little-endian, and hex text becomes raw
 * bytes. For example, a major of 258 becomes the item [IBEACON_MAJOR][2][0x01][0x02].
 */
package com.midarel.beacon.kit.connection;

import com.midarel.beacon.kit.Beacon;
import com.midarel.beacon.kit.MidarelUtils;
import com.midarel.beacon.kit.constants.AccelerometerSensitivity;
import com.midarel.beacon.kit.constants.AdvertisingInterval;
import com.midarel.beacon.kit.constants.EddystoneTLMInterval;
import com.midarel.beacon.kit.constants.TransmitPower;

import java.io.ByteArrayOutputStream;

/**
 * Writes every field the configuration sets as one item [CfgType id][length][value]. Null and
 * UNKNOWN fields, and an empty password or broadcast key, are left out. The configuration has
 * passed BluetoothLEHelper4's validation before it gets here.
 */
public class CmdWriteConfigurationRequest extends CmdRequest {
  /**
   * Every item is appended here by the add overloads; fill reads it once, at the end of the
   * constructor.
   */
  private ByteArrayOutputStream items = new ByteArrayOutputStream();

  public CmdWriteConfigurationRequest(Beacon beacon, BeaconConfiguration cfg) {
    super(beacon);
    if (cfg.transmitPower != null && cfg.transmitPower != TransmitPower.UNKNOWN) {
      add(CfgType.SYS_TX_POWER, cfg.transmitPower.ordinal());
    }
    if (cfg.advertisingInterval != null && cfg.advertisingInterval != AdvertisingInterval.UNKNOWN) {
      add(CfgType.SYS_ADV_INT, cfg.advertisingInterval.ordinal());
    }
    // add(int, Integer) drops a null and keeps only the low byte, so -59 goes out as 0xC5.
    add(CfgType.SYS_MRSSI, cfg.measuredPower);
    if (cfg.password != null && cfg.password.length() != 0) {
      add(CfgType.SYS_PASSWORD, BluetoothLEHelper4.passwordToKey(cfg.password));
    }
    add(CfgType.SYS_SHAKING, cfg.shakingEnabled);
    add(CfgType.IBEACON_ENABLED, cfg.iBeaconEnabled);
    if (cfg.proximityUUID != null) {
      // Dashes are stripped, so a 36-character UUID becomes 32 hex digits, or 16 bytes; text that
      // is not hex gives null, and add then skips the item.
      add(CfgType.IBEACON_UUID, MidarelUtils.HexString2Bytes(cfg.proximityUUID.replace("-", "")));
    }
    if (cfg.major != null) {
      add(CfgType.IBEACON_MAJOR, new byte[]{(byte) (cfg.major >> 8), (byte) (int) cfg.major});
    }
    if (cfg.minor != null) {
      add(CfgType.IBEACON_MINOR, new byte[]{(byte) (cfg.minor >> 8), (byte) (int) cfg.minor});
    }
    String key = cfg.broadcastKey;
    // A 90-character key is taken as encrypted. The first two characters are dropped, the rest is
    // decrypted, and the first 40 characters of the plain text are kept, 20 bytes once read as
    // hex. A failed decryption leaves no key item.
    if (key != null && key.length() == 90) {
      String decrypted = MidarelUtils.decrypt_AES_256(key.substring(2), "<AES_KEY_PLACEHOLDER>");
      key = decrypted == null ? null : decrypted.substring(0, 40);
    }
    if (key != null && key.length() != 0) {
      add(CfgType.IBEACON_BROADCAST_KEY, MidarelUtils.HexString2Bytes(key));
    }
    add(CfgType.IBEACON_BACKGROUND_ENHANCEMENT, cfg.backgroundEnhancementEnabled);
    // Intervals are two bytes, low byte first, so 300 goes out as 0x2C, 0x01.
    addLittleEndian(CfgType.SENSORS_TEMP_INTERVAL, cfg.temperatureSamplingInterval);
    addLittleEndian(CfgType.SENSORS_LIGHT_INTERVAL, cfg.lightSamplingInterval);
    if (cfg.accelerometerSensitivity != null
        && cfg.accelerometerSensitivity != AccelerometerSensitivity.UNKNOWN) {
      add(CfgType.SENSORS_ACC_SENSITIVITY, new byte[]{
          AccelerometerSensitivity.getAccelerometerSensitivityValue(cfg.accelerometerSensitivity)});
    }
    add(CfgType.EDDYSTONE_UID_ENABLED, cfg.eddystoneUIDEnabled);
    add(CfgType.EDDYSTONE_URL_ENABLED, cfg.eddystoneURLEnabled);
    add(CfgType.EDDYSTONE_TLM_ENABLED, cfg.eddystoneTLMEnabled);
    if (cfg.eddystoneUID != null) {
      // The first 20 hex digits go to EDDYSTONE_NID and the rest to EDDYSTONE_BID; the text must
      // hold at least 20 characters.
      add(CfgType.EDDYSTONE_NID, MidarelUtils.HexString2Bytes(cfg.eddystoneUID.substring(0, 20)));
      add(CfgType.EDDYSTONE_BID, MidarelUtils.HexString2Bytes(cfg.eddystoneUID.substring(20)));
    }
    if (cfg.eddystoneURL != null) {
      // encodeUrl returns null for a URL with no known scheme, and add then writes no item.
      add(CfgType.EDDYSTONE_URL, MidarelUtils.encodeUrl(cfg.eddystoneURL));
    }
    if (cfg.eddystoneTLMInterval != null && cfg.eddystoneTLMInterval != EddystoneTLMInterval.UNKNOWN) {
      add(CfgType.EDDYSTONE_TLM_INTERVAL, cfg.eddystoneTLMInterval.ordinal());
    }
    add(CfgType.ALIBEACON_ENABLED, cfg.aliBeaconEnabled);
    // Type 1 carries all the items as one payload, so cmdLength is 1 plus their total size.
    fill(1, items.toByteArray());
  }

  private void add(int id, byte[] value) {
    // A null here comes from failed hex parsing or URL encoding, so that field is simply left out.
    if (value == null) return;
    items.write(id);
    // The item length is a single byte, so each value stays under 256 bytes.
    items.write(value.length);
    items.write(value, 0, value.length);
  }

  private void add(int id, Integer value) {
    if (value != null) add(id, new byte[]{(byte) (int) value});
  }

  private void add(int id, Boolean value) {
    // Booleans reuse the Integer path as 1 or 0.
    if (value != null) add(id, value ? 1 : 0);
  }

  private void addLittleEndian(int id, Integer value) {
    if (value != null) add(id, new byte[]{(byte) (int) value, (byte) (value >> 8)});
  }
}
