/*
 * Wraps one Android GATT connection. initialize fetches the adapter, connect opens the link with
 * the caller's callback, and checkGattServices indexes the discovered characteristics by UUID.
 * After that, each named getter, listener or setter looks its characteristic up in that map and
 * hands one read, write or descriptor write to GATT. The map and the gatt handle are the shared
 * state, so the calls must go initialize, connect, checkGattServices after discovery, then the
 * operations. Before that, every read and write returns false and every listen does nothing. close
 * drops the handle but keeps the map, which the next checkGattServices clears.
 */
package com.midarel.beacon.kit.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One GATT connection to an A0, B0 or C0 beacon with firmware before 4: every setting has its own
 * characteristic. Each read or write returns true when it was handed to GATT, false when the
 * characteristic is missing or there is no connection; the result arrives in the callback given
 * to connect.
 */
public class BluetoothLEHelper {
  /**
   * Used both for the system service lookup and as the context passed to connectGatt.
   */
  private Context context;
  /**
   * Kept across initialize calls so the service is looked up only once, while the adapter is
   * fetched again each time.
   */
  private BluetoothManager bluetoothManager = null;
  private BluetoothAdapter bluetoothAdapter = null;
  /**
   * Null until connect succeeds and again after close; read, write and listen test it before
   * touching GATT.
   */
  private BluetoothGatt gatt = null;
  /**
   * Filled by checkGattServices from every discovered service; a UUID found in more than one
   * service keeps the last one seen.
   */
  private Map<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<>();

  public BluetoothLEHelper(Context context) {
    this.context = context;
  }

  /**
   * Returns false when the device has no Bluetooth service or no adapter; connect needs this to
   * have returned true, since it checks the adapter first.
   */
  public boolean initialize() {
    if (bluetoothManager == null) {
      bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
      if (bluetoothManager == null) return false;
    }
    bluetoothAdapter = bluetoothManager.getAdapter();
    return bluetoothAdapter != null;
  }

  /**
   * The false argument asks for a direct connection rather than auto-connect; true here means only
   * that a handle came back, and the link state itself arrives later through the callback.
   */
  public boolean connect(String address, BluetoothGattCallback callback) {
    if (bluetoothAdapter == null || address == null) return false;
    gatt = bluetoothAdapter.getRemoteDevice(address).connectGatt(context, false, callback);
    return gatt != null;
  }

  /**
   * Returns false when there was no handle, so a second call does nothing.
   */
  public boolean close() {
    if (gatt != null) {
      gatt.close();
      gatt = null;
      return true;
    }
    return false;
  }

  /**
   * Keeps every characteristic of the discovered services by UUID. The base settings are required;
   * the sensor characteristics are optional.
   */
  public boolean checkGattServices(String hardwareModel, String firmwareVersion,
                                   List<BluetoothGattService> gattServices) {
    // Clearing first keeps characteristics from an earlier connection out of this one.
    characteristics.clear();
    for (BluetoothGattService gattService : gattServices) {
      for (BluetoothGattCharacteristic characteristic : gattService.getCharacteristics()) {
        characteristics.put(characteristic.getUuid(), characteristic);
      }
    }
    // Only the base settings characteristic decides success; the model and firmware arguments are
    // not consulted here.
    return characteristics.containsKey(GattInfo.BASE_PARAMS_SETTINGS_UUID);
  }

  public boolean getBaseSettings() {
    return read(GattInfo.BASE_PARAMS_SETTINGS_UUID);
  }

  public boolean getMidarelSettings() {
    return read(GattInfo.SENSO_PARAMS_SETTINGS_UUID);
  }

  public boolean getSecureBroadcastRotation() {
    return read(GattInfo.BASE_SECURE_BROADCAST_UUID);
  }

  public void listenTemperatureChar() {
    listen(GattInfo.SENSO_TEMPERATURE_UUID);
  }

  public void listenBrightnessChar() {
    listen(GattInfo.SENSO_BRIGHT_UUID);
  }

  public void listenAcceleratorCountChar() {
    listen(GattInfo.SENSO_ACCELERATOR_UUID);
  }

  public void listenAcceleratorMovingChar() {
    listen(GattInfo.SENSO_IS_MOVING_UUID);
  }

  /** Writes a zero count, 3 bytes little-endian as the count notifications carry it. */
  public boolean resetAccelerometerCount() {
    // A fresh byte[3] is all zeros, which is the count 0.
    return write(GattInfo.SENSO_ACCELERATOR_UUID, new byte[3]);
  }

  public boolean updateWritePassword(byte[] password) {
    return write(GattInfo.BASE_CHANGE_PWD_UUID, password);
  }

  public boolean requireWritePermission(byte[] password) {
    return write(GattInfo.BASE_CHECK_PWD_UUID, password);
  }

  public boolean writeBaseSettings(byte[] value) {
    return write(GattInfo.BASE_PARAMS_SETTINGS_UUID, value);
  }

  public boolean writeSensoSettings(byte[] value) {
    return write(GattInfo.SENSO_PARAMS_SETTINGS_UUID, value);
  }

  public boolean writeProximityUUID(byte[] value) {
    return write(GattInfo.BASE_UUID_UUID, value);
  }

  public boolean writeMajorMinor(byte[] value) {
    return write(GattInfo.BASE_MAJOR_MINOR_UUID, value);
  }

  /**
   * A single byte 1 on the force-update characteristic; the outcome arrives in the connection
   * callback.
   */
  public boolean reloadMidarelData() {
    return write(GattInfo.SENSO_FORCE_UPDATE_UUID, new byte[]{1});
  }

  /**
   * Factory reset is sent as the value 1 on the work mode characteristic.
   */
  public boolean resetToFactorySettings() {
    return write(GattInfo.BASE_WORK_MODE_UUID, new byte[]{1});
  }

  public boolean enableIBeacon(byte[] value) {
    return write(GattInfo.BASE_ENABLE_IBEACON_UUID, value);
  }

  public boolean enableAliBeacon(byte[] value) {
    return write(GattInfo.BASE_ENABLE_ALIBEACON_UUID, value);
  }

  public boolean enableBackgroundEnhancement(byte[] value) {
    return write(GattInfo.BASE_ENABLE_BACKGROUND_ENHANCEMENT_UUID, value);
  }

  public boolean writeBroadcastKey(byte[] value) {
    return write(GattInfo.BASE_BROADCAST_KEY_UUID, value);
  }

  public boolean writeSecureBroadcastInterval(byte[] value) {
    return write(GattInfo.BASE_SECURE_BROADCAST_UUID, value);
  }

  public boolean flashLightWitCommand(byte[] value) {
    return write(GattInfo.SENSO_LED_UUID, value);
  }

  /**
   * The short-circuit order keeps readCharacteristic from being called without a handle or
   * characteristic; true means only that GATT accepted the request.
   */
  private boolean read(UUID uuid) {
    BluetoothGattCharacteristic characteristic = characteristics.get(uuid);
    return gatt != null && characteristic != null && gatt.readCharacteristic(characteristic);
  }

  private boolean write(UUID uuid, byte[] value) {
    BluetoothGattCharacteristic characteristic = characteristics.get(uuid);
    if (gatt == null || characteristic == null) return false;
    // The value travels on the characteristic object itself, so it is set just before
    // writeCharacteristic is called.
    characteristic.setValue(value);
    return gatt.writeCharacteristic(characteristic);
  }

  /**
   * Turns notifications on; the descriptor write completes in onDescriptorWrite, which starts the
   * next one.
   */
  private void listen(UUID uuid) {
    BluetoothGattCharacteristic characteristic = characteristics.get(uuid);
    if (gatt == null || characteristic == null) return;
    // This only routes incoming notifications to the callback; the beacon starts sending them once
    // the configuration descriptor below is written.
    gatt.setCharacteristicNotification(characteristic, true);
    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(GattInfo.CLIENT_CHARACTERISTIC_CONFIG);
    // A characteristic without the configuration descriptor gets local routing only and no
    // descriptor write.
    if (descriptor == null) return;
    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    gatt.writeDescriptor(descriptor);
  }

  /**
   * The kit's own characteristic UUIDs for firmware before 4, found in whichever service holds
   * them.
   */
  public static class GattInfo {
    /**
     * These UUIDs differ only in the 16-bit field after DEAE: 0101 to 010B for the base settings,
     * and 0111 to 0117 for the sensor ones.
     */
    public static final UUID BASE_PARAMS_SETTINGS_UUID = UUID.fromString("DEAE0101-7A4E-1BA2-834A-50A30CCAE0E4");
    public static final UUID BASE_CHANGE_PWD_UUID = UUID.fromString("DEAE0102-7A4E-1BA2-834A-50A30CCAE0E4");
    public static final UUID BASE_CHECK_PWD_UUID = UUID.fromString("DEAE0103-7A4E-1BA2-834A-50A30CCAE0E4");
    public static final UUID BASE_UUID_UUID = UUID.fromString("DEAE0104-7A4E-1BA2-834A-50A30CCAE0E4");
    public static final UUID BASE_MAJOR_MINOR_UUID = UUID.fromString("DEAE0105-7A4E-1BA2-834A-50A30CCAE0E4");
    public static final UUID BASE_WORK_MODE_UUID = UUID.fromString("DEAE0106-7A4E-1BA2-834A-50A30CCAE0E4");
    public static final UUID BASE_SECURE_BROADCAST_UUID = UUID.fromString("DEAE0107-7A4E-1BA2-834A-50A30CCAE0E4");
    public static final UUID BASE_ENABLE_IBEACON_UUID = UUID.fromString("DEAE0108-7A4E-1BA2-834A-50A30CCAE0E4");
    public static final UUID BASE_ENABLE_ALIBEACON_UUID = UUID.fromString("DEAE0109-7A4E-1BA2-834A-50A30CCAE0E4");
    public static final UUID BASE_ENABLE_BACKGROUND_ENHANCEMENT_UUID = UUID.fromString("DEAE010A-7A4E-1BA2-834A-50A30CCAE0E4");
    public static final UUID BASE_BROADCAST_KEY_UUID = UUID.fromString("DEAE010B-7A4E-1BA2-834A-50A30CCAE0E4");
    public static final UUID SENSO_PARAMS_SETTINGS_UUID = UUID.fromString("DEAE0111-7A4E-1BA2-834A-50A30CCAE0E4");
    public static final UUID SENSO_TEMPERATURE_UUID = UUID.fromString("DEAE0112-7A4E-1BA2-834A-50A30CCAE0E4");
    public static final UUID SENSO_BRIGHT_UUID = UUID.fromString("DEAE0113-7A4E-1BA2-834A-50A30CCAE0E4");
    public static final UUID SENSO_ACCELERATOR_UUID = UUID.fromString("DEAE0114-7A4E-1BA2-834A-50A30CCAE0E4");
    public static final UUID SENSO_IS_MOVING_UUID = UUID.fromString("DEAE0115-7A4E-1BA2-834A-50A30CCAE0E4");
    public static final UUID SENSO_FORCE_UPDATE_UUID = UUID.fromString("DEAE0116-7A4E-1BA2-834A-50A30CCAE0E4");
    public static final UUID SENSO_LED_UUID = UUID.fromString("DEAE0117-7A4E-1BA2-834A-50A30CCAE0E4");
    /** The standard Client Characteristic Configuration descriptor. */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
  }
}
