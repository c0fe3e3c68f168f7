/*
 * Merges every advertising frame found in one scan result into a single Beacon. Four parsers run
 * in a fixed order: sensor, encrypted settings (decoded with the broadcast key map), iBeacon, then
 * Eddystone. Each later frame overwrites or fills fields of the same Beacon, so the settings frame
 * wins over the sensor frame for the fields they share. If no frame parses, null is returned;
 * otherwise the MAC address, RSSI and a distance estimate are added last.
 */
package com.midarel.beacon.kit;

import com.android.scanner.ScanBLEResult;

import java.util.HashMap;

class BeaconParser {
  private ScanBLEResult scanResult;
  /**
   * The empty map created here is replaced by the constructor's argument, and parse hands that map
   * to the encrypted-settings parser.
   */
  private HashMap<String, byte[]> broadcastKeyMap = new HashMap<String, byte[]>();

  public BeaconParser(ScanBLEResult scanResult, HashMap<String, byte[]> broadcastKeyMap) {
    this.scanResult = scanResult;
    this.broadcastKeyMap = broadcastKeyMap;
  }

  public Beacon parse() {
    // A null scan result yields null before any frame parser is called.
    if (null == scanResult) return null;
    
    Beacon beacon = new Beacon();
    SensorFrame sensorFrame = SensorFrame.parse(scanResult);
    if (null != sensorFrame) {
      beacon.serialNumber = sensorFrame.serialNumber;
      beacon.hardwareModelName = sensorFrame.hardwareModelName;
      beacon.firmwareVersion = sensorFrame.firmwareVersion;
      beacon.batteryLevel = sensorFrame.batteryLevel;

      beacon.secretEnabled = sensorFrame.secretEnabled;
      beacon.major = sensorFrame.major;
      beacon.minor = sensorFrame.minor;
      beacon.temperature = sensorFrame.temperature;
      beacon.light = sensorFrame.lightValue;
      beacon.accelerometerCount = sensorFrame.accelerometerCount;
      beacon.movingState = sensorFrame.movingState;
      beacon.sensorDataFlag = true;
    }

    // Runs after the sensor frame, so when both are present serial number, battery, major, minor,
    // temperature, light and motion end up holding this frame's values.
    EncryptedSettingsFrame encrypted = EncryptedSettingsFrame.parse(scanResult, broadcastKeyMap);
    if (null != encrypted) {
      beacon.serialNumber = encrypted.serialNumber;
      beacon.hardwareModelName = encrypted.hardwareModelName;
      beacon.firmwareVersion = encrypted.firmwareVersion;
      beacon.batteryLevel = encrypted.battery;

      beacon.transmitPower = encrypted.transmitPower;
      beacon.advertisingInterval = encrypted.advertisingInterval;
      beacon.energySavingMode = encrypted.energySavingMode;
      beacon.passwordEnabled = encrypted.passwordEnabled;
      // secretEnabled comes from the encrypted-connection flag here and replaces the sensor
      // frame's value.
      beacon.secretEnabled = encrypted.encryptConnectionEnabled;
      beacon.energySavingEnabled = encrypted.energySavingEnabled;
      beacon.aliBeaconEnabled = encrypted.aliBeaconEnabled;
      beacon.backgroundEnhancementEnabled = encrypted.backgroundEnhancementEnabled;
      beacon.eddystoneEnabled = encrypted.eddystoneEnabled;
      beacon.major = encrypted.bleFrameMajor;
      beacon.minor = encrypted.bleFrameMinor;
      beacon.measuredPower = encrypted.bleFramePower;
      beacon.temperature = encrypted.temperature;
      beacon.light = encrypted.lightValue;
      beacon.accelerometerCount = encrypted.accelerometerCount;
      beacon.movingState = encrypted.movingState;
      beacon.settingsDataFlag = true;
    }


    IBeaconFrame iBeacon = IBeaconFrame.parse(
        scanResult);
    if (null != iBeacon) {
      beacon.proximityUUID = iBeacon.proximityUUID;

      // iBeacon major and minor are used only when neither earlier frame set them, and a measured
      // power of 0 is likewise treated as unset.
      if(null == beacon.major) beacon.major = iBeacon.major;
      if(null == beacon.minor) beacon.minor = iBeacon.minor;

      if(0 == beacon.measuredPower) beacon.measuredPower = iBeacon.measuredPower;
      beacon.iBeaconEnabled = true;
      beacon.iBeaconDataFlag = true;
    }
    else {
      // Without an iBeacon frame its enabled flag is cleared, while the Eddystone flags below stay
      // untouched when there is no Eddystone frame at all.
      beacon.iBeaconEnabled = false;
    }

    EddystoneFrame eddystoneFrame = EddystoneFrame.parse(scanResult);
    if (null != eddystoneFrame) {
      // UID, URL and TLM are handled independently, e.g. a frame holding only a URL marks URL
      // enabled and UID and TLM disabled.
      if (null != eddystoneFrame.eddystoneUID) {
        beacon.eddystoneUIDEnabled = true;
        beacon.eddystoneUID = eddystoneFrame.eddystoneUID;
        beacon.uidDataFlag = true;
      } else {
        beacon.eddystoneUIDEnabled = false;
      }

      if (null != eddystoneFrame.eddystoneURL) {
        beacon.eddystoneURLEnabled = true;
        beacon.eddystoneURL = eddystoneFrame.eddystoneURL;
        beacon.urlDataFlag = true;
      } else {
        beacon.eddystoneURLEnabled = false;
      }

      if (null != eddystoneFrame.eddystoneTLM) {
        beacon.eddystoneTLMEnabled = true;
        beacon.eddystoneTLM = eddystoneFrame.eddystoneTLM;
        beacon.tlmDataFlag = true;
      } else {
        beacon.eddystoneTLMEnabled = false;
      }
    }

    // The Beacon built above is discarded when none of the four frames parsed.
    if (null == sensorFrame && null == encrypted && null == iBeacon && null == eddystoneFrame) return null;
    else {
      beacon.macAddress = scanResult.getDevice().getAddress();
      beacon.rssi = scanResult.getRssi();
      // Distance uses the measured power left by the frames above (settings frame first, then
      // iBeacon), and proximity is derived from that distance.
      beacon.accuracy = MidarelUtils.calculateAccuracy(beacon.measuredPower, beacon.rssi);
      beacon.proximity = MidarelUtils.calculateProximity(beacon.accuracy);

      // Temperature correction for firmware 4.1 and later
      if (null != beacon.temperature
          && beacon.firmwareVersion.compareTo("4.1") >= 0) {
        // A raw 15 becomes 25; this applies only when a temperature was set and the version string
        // compares at or above "4.1".
        beacon.temperature = beacon.temperature + 10;
      }
    }

    return beacon;
  }
}
