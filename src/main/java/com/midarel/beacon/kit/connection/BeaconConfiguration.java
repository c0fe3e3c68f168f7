/*
 * Holds one set of beacon settings for a write, built through the nested Builder with chained
 * setters and a final build(). The only constructor is private and copies every Builder field, so
 * a built object always carries the Builder's values, never this class's own field initializers. A
 * null or UNKNOWN value marks a setting the caller did not set. The fields are package-private, so
 * BluetoothLEHelper4.validateConfiguration reads them directly to range-check each set value
 * before a CmdWriteConfigurationRequest is built from the object.
 */
package com.midarel.beacon.kit.connection;

import com.midarel.beacon.kit.constants.AccelerometerSensitivity;
import com.midarel.beacon.kit.constants.AdvertisingInterval;
import com.midarel.beacon.kit.constants.EddystoneTLMInterval;
import com.midarel.beacon.kit.constants.TransmitPower;

public class BeaconConfiguration {
  /**
   * These initializers are always overwritten in the constructor, which assigns all 21 fields from
   * the Builder, so changing a default here has no effect; change the matching Builder default
   * instead.
   */
  TransmitPower transmitPower = TransmitPower.UNKNOWN;
  AdvertisingInterval advertisingInterval = AdvertisingInterval.UNKNOWN;
  /**
   * When non-null, the validator accepts -128..127 and returns 1539 otherwise, so the value must
   * fit in one signed byte.
   */
  Integer measuredPower = null;
  /**
   * A built object never keeps this null default; it holds the Builder's "" unless setPassword
   * stored another value.
   */
  String password = null;
  Boolean shakingEnabled = null;
  Boolean iBeaconEnabled = null;
  /**
   * Must be 36 characters with hyphens at indexes 8, 13, 18 and 23 and hex digits elsewhere, e.g.
   * "12345678-1234-1234-1234-123456789abc"; otherwise the validator returns 1554.
   */
  String proximityUUID = null;
  /**
   * major and minor are each checked against 0..65535 (codes 1555 and 1556), the range of an
   * unsigned 16-bit value.
   */
  Integer major = null;
  Integer minor = null;
  /**
   * Accepted lengths are 0, 40 or 90 characters; a 90-character key is also decrypted and rejected
   * with 1559 once its embedded expiry has passed.
   */
  String broadcastKey = null;
  Boolean backgroundEnhancementEnabled = null;
  /**
   * Both sampling intervals accept 0 or 1000..65535: 500 gives code 1569 (1570 for light), 1000
   * passes, 65536 fails.
   */
  Integer temperatureSamplingInterval = null;
  Integer lightSamplingInterval = null;
  AccelerometerSensitivity accelerometerSensitivity = AccelerometerSensitivity.UNKNOWN;
  Boolean eddystoneUIDEnabled = null;
  Boolean eddystoneURLEnabled = null;
  Boolean eddystoneTLMEnabled = null;
  /**
   * Holds a 20-hex-digit namespace followed by a 12-hex-digit instance, 32 characters in total.
   */
  String eddystoneUID = null;
  String eddystoneURL = null;
  EddystoneTLMInterval eddystoneTLMInterval = EddystoneTLMInterval.UNKNOWN;
  Boolean aliBeaconEnabled = null;

  /**
   * Copies values as they are with no checks; range checks happen only when the object is passed
   * to BluetoothLEHelper4.writeBeaconConfiguration.
   */
  private BeaconConfiguration(Builder builder) {
    transmitPower = builder.transmitPower;
    advertisingInterval = builder.advertisingInterval;
    measuredPower = builder.measuredPower;
    password = builder.password;
    shakingEnabled = builder.shakingEnabled;
    iBeaconEnabled = builder.iBeaconEnabled;
    proximityUUID = builder.proximityUUID;
    major = builder.major;
    minor = builder.minor;
    broadcastKey = builder.broadcastKey;
    backgroundEnhancementEnabled = builder.backgroundEnhancementEnabled;
    temperatureSamplingInterval = builder.temperatureSamplingInterval;
    lightSamplingInterval = builder.lightSamplingInterval;
    accelerometerSensitivity = builder.accelerometerSensitivity;
    eddystoneUIDEnabled = builder.eddystoneUIDEnabled;
    eddystoneURLEnabled = builder.eddystoneURLEnabled;
    eddystoneTLMEnabled = builder.eddystoneTLMEnabled;
    eddystoneUID = builder.eddystoneUID;
    eddystoneURL = builder.eddystoneURL;
    eddystoneTLMInterval = builder.eddystoneTLMInterval;
    aliBeaconEnabled = builder.aliBeaconEnabled;
  }

  /**
   * Collects settings one setter at a time; each setter returns this, so calls chain and end with
   * build().
   */
  public static class Builder {
    private TransmitPower transmitPower = TransmitPower.UNKNOWN;
    private AdvertisingInterval advertisingInterval = AdvertisingInterval.UNKNOWN;
    private Integer measuredPower = null;
    /**
     * Defaults to "" rather than null, so a built configuration has an empty password unless one
     * is set.
     */
    private String password = "";
    private Boolean iBeaconEnabled = null;
    private Boolean shakingEnabled = null;
    private String proximityUUID = null;
    private Integer major = null;
    private Integer minor = null;
    /**
     * Defaults to "", which passes the validator's length-0 case, so an unset key never triggers
     * code 1559.
     */
    private String broadcastKey = "";
    private Boolean backgroundEnhancementEnabled = null;
    private Integer temperatureSamplingInterval = null;
    private Integer lightSamplingInterval = null;
    private AccelerometerSensitivity accelerometerSensitivity = AccelerometerSensitivity.UNKNOWN;
    private Boolean eddystoneUIDEnabled = null;
    private Boolean eddystoneURLEnabled = null;
    private Boolean eddystoneTLMEnabled = null;
    private String eddystoneUID = null;
    private String eddystoneURL = null;
    private EddystoneTLMInterval eddystoneTLMInterval = EddystoneTLMInterval.UNKNOWN;
    private Boolean aliBeaconEnabled = null;

    public Builder setTransmiPower(TransmitPower transmiPower) {
      this.transmitPower = transmiPower;
      return this;
    }

    public Builder setAdvertisingInterval(AdvertisingInterval advertisingInterval) {
      this.advertisingInterval = advertisingInterval;
      return this;
    }

    /**
     * The int parameter is boxed into the Integer field, so any call, even with 0, marks the value
     * as set; no range check happens here.
     */
    public Builder setMeasuredPower(int measuredPower) {
      this.measuredPower = measuredPower;
      return this;
    }

    public Builder setPassword(String password) {
      this.password = password;
      return this;
    }

    public Builder setShakingEnabled(boolean shakingEnabled) {
      this.shakingEnabled = shakingEnabled;
      return this;
    }

    public Builder setIBeaconEnabled(boolean iBeaconEnabled) {
      this.iBeaconEnabled = iBeaconEnabled;
      return this;
    }

    public Builder setProximityUUID(String proximityUUID) {
      this.proximityUUID = proximityUUID;
      return this;
    }

    public Builder setMajor(int major) {
      this.major = major;
      return this;
    }

    public Builder setMinor(int minor) {
      this.minor = minor;
      return this;
    }

    public Builder setBroadcastKey(String broadcastKey) {
      this.broadcastKey = broadcastKey;
      return this;
    }

    public Builder setBackgroundEnhancementEnabled(boolean backgroundEnhancementEnabled) {
      this.backgroundEnhancementEnabled = backgroundEnhancementEnabled;
      return this;
    }

    public Builder setTemperatureSamplingInterval(int temperatureSamplingInterval) {
      this.temperatureSamplingInterval = temperatureSamplingInterval;
      return this;
    }

    public Builder setLightSamplingInterval(int lightSamplingInterval) {
      this.lightSamplingInterval = lightSamplingInterval;
      return this;
    }

    public Builder setAccelerometerSensitivity(
        AccelerometerSensitivity accelerometerSensitivity) {
      this.accelerometerSensitivity = accelerometerSensitivity;
      return this;
    }

    public Builder setEddystoneUIDEnabled(boolean eddystoneUIDEnabled) {
      this.eddystoneUIDEnabled = eddystoneUIDEnabled;
      return this;
    }

    public Builder setEddystoneURLEnabled(boolean eddystoneURLEnabled) {
      this.eddystoneURLEnabled = eddystoneURLEnabled;
      return this;
    }

    public Builder setEddystoneTLMEnabled(boolean eddystoneTLMEnabled) {
      this.eddystoneTLMEnabled = eddystoneTLMEnabled;
      return this;
    }

    public Builder setEddystoneUID(String eddystoneUID) {
      this.eddystoneUID = eddystoneUID;
      return this;
    }

    public Builder setEddystoneURL(String eddystoneURL) {
      this.eddystoneURL = eddystoneURL;
      return this;
    }

    public Builder setEddystoneTLMInterval(EddystoneTLMInterval eddystoneTLMInterval) {
      this.eddystoneTLMInterval = eddystoneTLMInterval;
      return this;
    }

    public Builder setAliBeaconEnabled(boolean aliBeaconEnabled) {
      this.aliBeaconEnabled = aliBeaconEnabled;
      return this;
    }

    /**
     * Each call returns a new object holding the current values; setters called afterwards change
     * only later builds.
     */
    public BeaconConfiguration build() {
      return new BeaconConfiguration(this);
    }
  }
}
