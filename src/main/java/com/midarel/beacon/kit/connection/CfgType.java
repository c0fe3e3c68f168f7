/*
 * Numeric codes naming individual configuration items. The upper hex digit sets the group: 0x0_
 * for system settings, then 0x1_, 0x2_, 0x3_ and 0x4_ for the groups named by the IBEACON_,
 * SENSORS_, EDDYSTONE_ and ALIBEACON_ prefixes. ALL (0x00) covers every item.
 */
package com.midarel.beacon.kit.connection;

public class CfgType {
  public static final int ALL = 0x00;
  public static final int SYS_TX_POWER = 0x01;
  public static final int SYS_ADV_INT = 0x02;
  public static final int SYS_MRSSI = 0x03;
  public static final int SYS_ENERGY_SAVING_MODE = 0x04;
  public static final int SYS_PASSWORD = 0x05;
  public static final int SYS_SHAKING = 0x06;

  public static final int IBEACON_ENABLED = 0x11;
  public static final int IBEACON_UUID = 0x12;
  public static final int IBEACON_MAJOR = 0x13;
  public static final int IBEACON_MINOR = 0x14;
  public static final int IBEACON_SECURE_BROADCAST_INTERVAL = 0x15;
  /**
   * Declaration order has no effect here; BROADCAST_KEY is 0x17 even though it is listed before
   * 0x16.
   */
  public static final int IBEACON_BROADCAST_KEY = 0x17;
  public static final int IBEACON_BACKGROUND_ENHANCEMENT = 0x16;

  public static final int SENSORS_TEMP_INTERVAL = 0x21;
  public static final int SENSORS_LIGHT_INTERVAL = 0x22;
  public static final int SENSORS_ACC_SENSITIVITY = 0x23;

  public static final int EDDYSTONE_UID_ENABLED = 0x31;
  public static final int EDDYSTONE_URL_ENABLED = 0x32;
  public static final int EDDYSTONE_TLM_ENABLED = 0x33;
  public static final int EDDYSTONE_NID = 0x34;
  public static final int EDDYSTONE_BID = 0x35;
  public static final int EDDYSTONE_URL = 0x36;
  public static final int EDDYSTONE_TLM_INTERVAL = 0x37;

  public static final int ALIBEACON_ENABLED = 0x41;
}
