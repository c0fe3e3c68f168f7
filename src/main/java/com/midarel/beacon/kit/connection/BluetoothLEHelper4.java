/*
 * Runs one GATT session with a configurable beacon and frames the commands sent to it. initialize
 * fetches the adapter, connect opens GATT with the caller's callback, checkGattServices locates
 * the vendor service, and the listen methods turn on notifications and indications. Each command
 * is cut into chunks of at most 20 bytes held in pendingPackets: sendCommand writes chunk 0 at
 * once, each later sendPacket call writes the next one, and the queue clears when all have gone,
 * so only one command can be in flight. Incoming values pass through receivePacket, which rebuilds
 * responses per characteristic and leaves the parsed result for a single getResponse call. Public
 * commands return 0 when the first write is issued, 33024 when the service or characteristic is
 * missing, 256 when busy, and 15xx codes for bad input.
 */
package com.midarel.beacon.kit.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.midarel.beacon.kit.Beacon;
import com.midarel.beacon.kit.MidarelUtils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

public class BluetoothLEHelper4 implements Serializable{
  private Context context = null;
  private BluetoothManager bluetoothManager = null;
  private BluetoothAdapter bluetoothAdapter = null;
  private String deviceAddress = null;
  private BluetoothGatt gatt = null;
  /**
   * Index of the next chunk for sendPacket; it starts at 1 because sendCommand writes chunk 0
   * itself.
   */
  private int sendPacketIndex = 1;
  /**
   * Null means no command is in flight; while it is non-null, sendCommand refuses new commands
   * with 256.
   */
  private ArrayList<byte[]> pendingPackets;
  /**
   * Partially received responses keyed by characteristic UUID, so chunks on different
   * characteristics never mix.
   */
  private Map<UUID, ReceivePacket> receivePackets;
  /**
   * Type of the most recently accepted command, -1 before any; resetSendPacket leaves it
   * unchanged.
   */
  private int sendCmdType = -1;

  private BluetoothGattService service = null;
  private CmdResponse response;
  /**
   * Set only by readConfiguration and passed to every request built afterwards; until that call it
   * stays null.
   */
  private Beacon beacon;

  public BluetoothLEHelper4(Context context) {
    this.context = context;
    receivePackets = new HashMap<>();
  }

  /**
   * The manager is cached once it is found, but the adapter is fetched again on every call; false
   * means either one is unavailable.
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
   * Reuses the existing GATT object when the address matches the last one; otherwise opens a new
   * connection with autoConnect false. True only means the attempt started, and the outcome
   * arrives through the callback.
   */
  public boolean connect(final String address, BluetoothGattCallback callback) {
    if (bluetoothAdapter == null || address == null) return false;

    if (deviceAddress != null && address.equals(deviceAddress) && gatt != null) {
      return gatt.connect();
    }
    BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
    deviceAddress = address;
    gatt = device.connectGatt(context, false, callback);
    System.out.println("device.getBondState==" + device.getBondState());
    return true;
  }

  /**
   * Stores the beacon before checking the service, so later commands use it even when this call
   * returns 33024.
   */
  public int readConfiguration(Beacon beacon) {
    this.beacon = beacon;
    if (service != null) {
      BluetoothGattCharacteristic writeChar = service.getCharacteristic(
          GattInfo.MIDAREL_WRITE_CHAR_UUID);
      if (writeChar != null) {
        CmdReadConfigurationRequest req = new CmdReadConfigurationRequest(beacon);
        return sendCommand(writeChar, req.getBytes(), req.getCmdType());
      }
    }
    return 33024;
  }

  /**
   * Writes the 16-byte derived key straight to the authorization characteristic in one chunk,
   * bypassing the pendingPackets queue. A null password gives 1536.
   */
  public int requireWritePermission(String password) {
    if (service != null) {
      BluetoothGattCharacteristic authChar = service.getCharacteristic(
          GattInfo.MIDAREL_AUTHORIZATION_CHAR_UUID);
      if (authChar != null) {
        byte[] key = passwordToKey(password);
        if (key == null) return 1536;
        return writeChunk(authChar, key);
      }
    }
    return 33024;
  }

  public int writeBeaconConfiguration(BeaconConfiguration beaconConfiguration) {
    if (service != null) {
      BluetoothGattCharacteristic writeChar = service.getCharacteristic(
          GattInfo.MIDAREL_WRITE_CHAR_UUID);
      if (writeChar != null) {
        // Invalid settings are rejected before any request is built or any byte is sent.
        int validationErrorCode = validateConfiguration(beaconConfiguration);
        if (validationErrorCode != 0) return validationErrorCode;
        CmdWriteConfigurationRequest req = new CmdWriteConfigurationRequest(beacon, beaconConfiguration);
        return sendCommand(writeChar, req.getBytes(), req.getCmdType());
      }
    }
    return 33024;
  }

  /**
   * Runs the checks in a fixed order and returns the first failing code, or 0; null fields are
   * skipped. For example, major 70000 with minor -1 reports only 1555.
   */
  private int validateConfiguration(BeaconConfiguration beaconConfiguration) {
    if (beaconConfiguration.measuredPower != null &&
        (beaconConfiguration.measuredPower > 127 || beaconConfiguration.measuredPower < -128)) {
      return 1539;
    }

    if ((beaconConfiguration.proximityUUID != null && !isValidUuid(
        beaconConfiguration.proximityUUID))) {
      return 1554;
    }

    if (beaconConfiguration.major != null &&
        (beaconConfiguration.major > 65535 || beaconConfiguration.major < 0)) {
      return 1555;
    }

    if (beaconConfiguration.minor != null &&
        (beaconConfiguration.minor > 65535 || beaconConfiguration.minor < 0)) {
      return 1556;
    }

    // An empty key passes the length test; a 40-character key passes unless expiry applies, and
    // expiry is checked only for 90-character keys.
    if (beaconConfiguration.broadcastKey != null &&
        ((beaconConfiguration.broadcastKey.length() != 0 &&
            beaconConfiguration.broadcastKey.length() != 40 &&
            beaconConfiguration.broadcastKey.length() != 90) ||
            isBroadcastKeyExpired(beaconConfiguration.broadcastKey))) {
      return 1559;
    }

    if (beaconConfiguration.temperatureSamplingInterval != null &&
        ((beaconConfiguration.temperatureSamplingInterval < 1000 &&
            beaconConfiguration.temperatureSamplingInterval != 0) ||
            beaconConfiguration.temperatureSamplingInterval > 65535)) {
      return 1569;
    }

    if (beaconConfiguration.lightSamplingInterval != null &&
        ((beaconConfiguration.lightSamplingInterval < 1000 &&
            beaconConfiguration.lightSamplingInterval != 0) ||
            beaconConfiguration.lightSamplingInterval > 65535)) {
      return 1570;
    }

    // Both checks read the same 32-character string, so a wrong length always reports 1588 and the
    // instance check never runs.
    if ((beaconConfiguration.eddystoneUID != null &&
            isInvalidNamespace(beaconConfiguration.eddystoneUID))) {
      return 1588;
    }

    if ((beaconConfiguration.eddystoneUID != null &&
            isInvalidInstance(beaconConfiguration.eddystoneUID))) {
      return 1589;
    }

    if ((beaconConfiguration.eddystoneURL != null &&
        isInvalidUrl(beaconConfiguration.eddystoneURL))) {
      return 1590;
    }

    return 0;
  }

  private boolean isInvalidNamespace(String namespaceAndInstance) {
    if (namespaceAndInstance.length() != 32) {
      return true;
    }
    // Characters 0..19 are the namespace and 20..31 are the instance, split the same way in
    // isInvalidInstance.
    String namespace = namespaceAndInstance.substring(0, 20);
    String patternStr = "[a-f0-9A-F]{20}";
    return !Pattern.matches(patternStr, namespace);
  }

  private boolean isInvalidInstance(String namespaceAndInstance) {
    if (namespaceAndInstance.length() != 32) {
      return true;
    }
    String instance = namespaceAndInstance.substring(20, 32);
    String patternStr = "[a-f0-9A-F]{12}";
    return !Pattern.matches(patternStr, instance);
  }

  /**
   * A URL matching the pattern is accepted at once without any length limit; any other input is
   * valid only if MidarelUtils.encodeUrl returns at most 17 bytes.
   */
  private boolean isInvalidUrl(String eddystoneUrl) {
    String patternStr = "(http|ftp|https):\\/\\/[\\w\\-_]+(\\.[\\w\\-_]+)+([\\w\\-\\.,@?^=%&amp;:/~\\+#]*[\\w\\-\\@?^=%&amp;/~\\+#])?";
    if (Pattern.matches(patternStr, eddystoneUrl)) {
      return false;
    }
    byte[] data = MidarelUtils.encodeUrl(eddystoneUrl);
    return data == null || data.length > 17;
  }

  /**
   * Only 90-character keys can expire. The first two characters are dropped before decryption, and
   * a null decryption counts as expired.
   */
  private boolean isBroadcastKeyExpired(String str) {
    int keyLength = str.length();
    if (keyLength == 90) {
      String decrypted = MidarelUtils.decrypt_AES_256(str.substring(2, keyLength), "<AES_KEY_PLACEHOLDER>");
      if (decrypted == null) return true;
      // the hex digits after the 40-character key hold the expiry time in seconds
      Long time = Long.valueOf(Integer.parseInt(decrypted.substring(40, decrypted.length()), 16));
      // The decoded value is in seconds, so it is scaled to milliseconds before comparing it with
      // the current time.
      return System.currentTimeMillis() > time*1000;
    }
    return false;
  }

  public int flashLightWitCommand(byte location, int interval) {
    if (service != null) {
      BluetoothGattCharacteristic writeChar = service.getCharacteristic(GattInfo.MIDAREL_WRITE_CHAR_UUID);
      if (writeChar != null) {
        byte[] payload = new byte[3];
        fillFlashLightBytes(location, interval, payload);
        CmdFlashLightWitCommandRequest req = new CmdFlashLightWitCommandRequest(beacon, payload);
        return sendCommand(writeChar, req.getBytes(), req.getCmdType());
      }
    }
    return 33024;
  }

  /**
   * Byte 0 is always 0 and only the low 8 bits of interval survive; interval 300 (0x12C) is sent
   * as 44 (0x2C).
   */
  private void fillFlashLightBytes(byte location, int interval, byte[] payload) {
    payload[0] = 0;
    payload[1] = location;
    payload[2] = (byte) (interval & 0xff);
  }

  public int resetToFactorySettings() {
    if (service != null) {
      BluetoothGattCharacteristic writeChar = service.getCharacteristic(GattInfo.MIDAREL_WRITE_CHAR_UUID);
      if (writeChar != null) {
        CmdResetToFactoryRequest req = new CmdResetToFactoryRequest(beacon);
        return sendCommand(writeChar, req.getBytes(), req.getCmdType());
      }
    }
    return 33024;
  }

  public int reloadSensorData() {
    if (service != null) {
      BluetoothGattCharacteristic writeChar = service.getCharacteristic(GattInfo.MIDAREL_WRITE_CHAR_UUID);
      if (writeChar != null) {
        CmdReloadSensorDataRequest req = new CmdReloadSensorDataRequest(beacon);
        return sendCommand(writeChar, req.getBytes(), req.getCmdType());
      }
    }
    return 33024;
  }

  public int resetAcceleratorCount() {
    if (service != null) {
      BluetoothGattCharacteristic writeChar = service.getCharacteristic(GattInfo.MIDAREL_WRITE_CHAR_UUID);
      if (writeChar != null) {
        CmdResetAcceleratorCountRequest req = new CmdResetAcceleratorCountRequest(beacon);
        return sendCommand(writeChar, req.getBytes(), req.getCmdType());
      }
    }
    return 33024;
  }

  /**
   * A null key clears the key by sending 20 zero bytes. A 40-character hex key converts to 20
   * bytes. A 90-character key is decrypted, checked for expiry, and its first 40 characters are
   * used. Any other length returns 1536.
   */
  public int writeBroadcastKey(String secureKey) {
    if (service != null) {
      BluetoothGattCharacteristic writeChar = service.getCharacteristic(GattInfo.MIDAREL_WRITE_CHAR_UUID);
      if (writeChar != null) {
        byte[] key = null;
        if (secureKey != null && secureKey.length() != 40 && secureKey.length() != 90){
          return 1536;
        }
        if (secureKey == null) {
          key = new byte[20];
        } else {
          int keyLength = secureKey.length();
          if (keyLength == 90){
            String decrypted = MidarelUtils.decrypt_AES_256(secureKey.substring(2, keyLength), "<AES_KEY_PLACEHOLDER>");
            if (decrypted == null) return 1536;
            Long time = Long.valueOf(Integer.parseInt(decrypted.substring(40, decrypted.length()), 16));
            if(System.currentTimeMillis() > 1000*time) return 1536;
            secureKey = decrypted.substring(0, 40);
          }
          key = MidarelUtils.HexString2Bytes(secureKey);
        }
        // Also catches hex text that fails to convert or gives a length other than 20 bytes.
        if(key == null || key.length != 20){
          return 1536;
        }
        CmdWriteBroadcastKeyRequest req = new CmdWriteBroadcastKeyRequest(beacon, key);
        return sendCommand(writeChar, req.getBytes(), req.getCmdType());
      }
    }
    return 33024;
  }

  /**
   * A null password sends 16 zero bytes; any other password sends the key derived by
   * passwordToKey, the same key requireWritePermission sends.
   */
  public int setPassword(String password) {
    if (service != null) {
      BluetoothGattCharacteristic writeChar = service.getCharacteristic(GattInfo.MIDAREL_WRITE_CHAR_UUID);
      if (writeChar != null) {
        byte[] key = null;
        if (password == null){
          key = new byte[16];
        } else {
          key = passwordToKey(password);
        }
        if (key == null) return 1536;
        CmdSetPasswordRequest req = new CmdSetPasswordRequest(beacon, key);
        return sendCommand(writeChar, req.getBytes(), req.getCmdType());
      }
    }
    return 33024;
  }

  /**
   * Takes the first 16 of the 64 HMAC-SHA512 bytes of the UTF-8 password, so equal passwords
   * always give equal keys. A null password gives null. Java guarantees UTF-8 support, so the catch
   * branch is not expected to run.
   */
  static byte[] passwordToKey(String password) {
    byte[] data = new byte[16];
    byte[] passwordUtf8;
    if (password == null) return null;
    try {
      passwordUtf8 = password.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
      return null;
    }
    byte[] key = MidarelUtils.HMacSHA512(passwordUtf8, "<HMAC_KEY_PLACEHOLDER>");
    // Only the first 16 bytes of the HMAC output are kept.
    System.arraycopy(key, 0, data, 0, 16);
    return data;
  }

  /**
   * Clearing gatt makes the next connect open a fresh connection even for the same address.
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
   * Scans the whole list, so the last matching service wins. A service found on an earlier call is
   * never cleared, so this still returns true when the new list has no match.
   */
  public boolean checkGattServices(List<BluetoothGattService> gattServices) {
    for (BluetoothGattService gattService : gattServices) {
      if (gattService.getUuid().equals(GattInfo.MIDAREL_SERVICE_UUID)) {
        service = gattService;
      }
    }
    return service != null;
  }

  /**
   * Needs checkGattServices to have succeeded and a live gatt. Sensor values arrive as
   * notifications, while the read characteristic below uses indications.
   */
  public void listenSensorChar() {
    BluetoothGattCharacteristic sensorChar = service.getCharacteristic(GattInfo.MIDAREL_SENSOR_CHAR_UUID);
    gatt.setCharacteristicNotification(sensorChar, true);
    BluetoothGattDescriptor sensorDescriptor = sensorChar.getDescriptor(GattInfo.CLIENT_CHARACTERISTIC_CONFIG);
    sensorDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    gatt.writeDescriptor(sensorDescriptor);
  }

  public void listenReadChar() {
    BluetoothGattCharacteristic readChar = service.getCharacteristic(GattInfo.MIDAREL_READ_CHAR_UUID);
    gatt.setCharacteristicNotification(readChar, true);
    BluetoothGattDescriptor readDescriptor = readChar.getDescriptor(GattInfo.CLIENT_CHARACTERISTIC_CONFIG);
    readDescriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
    gatt.writeDescriptor(readDescriptor);
  }

  /**
   * Lets the next sendCommand be accepted; an unfinished response in receivePackets is left
   * untouched.
   */
  public void resetSendPacket() {
    pendingPackets = null;
    sendPacketIndex = 1;
  }

  public int getSendCmdType() {
    return this.sendCmdType;
  }

  /**
   * With 3 queued chunks, sendCommand writes chunk 0, the next two calls write chunks 1 and 2, and
   * a third call finds the index equal to the size and clears the queue.
   */
  public void sendPacket(BluetoothGattCharacteristic writeChar) {
    if (pendingPackets != null && sendPacketIndex == pendingPackets.size()) {
      resetSendPacket();
    } else {
      writeChunk(writeChar, pendingPackets.get(sendPacketIndex));
      sendPacketIndex++;
    }
  }

  /**
   * One-shot: a second call returns null until another response is parsed, and a new response
   * replaces one that was never read.
   */
  public CmdResponse getResponse() {
    CmdResponse tmp = response;
    response = null;
    return tmp;
  }

  /**
   * Returns 1 while more chunks are expected, 2 when the response is complete and parsed, and 3 on
   * error; both 2 and 3 drop the buffer so the next chunk starts a new response.
   */
  public int receivePacket(BluetoothGattCharacteristic characteristic) {
    UUID charUuid = characteristic.getUuid();
    ReceivePacket packet;

    // check if the characteristic already has a receive packet
    if (!receivePackets.containsKey(charUuid)) {
      packet = new ReceivePacket();
    } else {
      packet = receivePackets.get(charUuid);
    }

    int packetStatus = packet.appendPacketBytes(characteristic.getValue());
    characteristic.getValue();

    if (packetStatus == 1) {
      // waiting for next packet, put into map
      receivePackets.put(charUuid, packet);
    } else if (packetStatus == 2) {
      // packet complete
      receivePackets.remove(charUuid);
      parseResponse(packet.getReceivedPacketBytes());
    } else if (packetStatus == 3) {
      // packet error
      receivePackets.remove(charUuid);
    }
    return packetStatus;
  }

  /**
   * Only version-1 responses with result code 0 become typed objects (type 0 is a configuration
   * read, type 64 a sensor update). Error results stay CmdResponse01, and other versions stay
   * plain CmdResponse.
   */
  private void parseResponse(byte[] data) {
    CmdResponse response01;

    CmdResponse response = new CmdResponse(data);

    if (response.getVersion() == 1) {
      response01 = new CmdResponse01(data);
      if (response01.getResultCode() == 0) {
        switch (response01.getType()) {
          case 0:
            this.response = new CmdReadConfigurationResponse(data);
            break;
          case 64:
            this.response = new CmdUpdateSensorResponse(data);
            break;
          default:
            this.response = response01;
        }
      } else { // error
        this.response = response01;
      }
    } else {
      this.response = response;
    }
  }

  /**
   * Hyphens are allowed at any index by the loop, but the fixed-position test requires them at 8,
   * 13, 18 and 23; letters are compared after lower-casing, so "ABCDEF" passes.
   */
  private boolean isValidUuid(String uuid) {
    if (uuid.length() != 36) {
      return false;
    }

    if (!(uuid.charAt(8) == '-' &&
        uuid.charAt(13) == '-' &&
        uuid.charAt(18) == '-' &&
        uuid.charAt(23) == '-')) {
      return false;
    }

    String uuidLowerCase = uuid.toLowerCase();

    for (int i = 0; i < uuidLowerCase.length(); i++) {
      if (((uuidLowerCase.charAt(i) < 'a') || (uuidLowerCase.charAt(i) > 'f')) &&
          ((uuidLowerCase.charAt(i) > '9') || (uuidLowerCase.charAt(i) < '0')) &&
          (uuidLowerCase.charAt(i) != '-')) {
        return false;
      }
    }

    return true;
  }

  /**
   * Accepts a command only when nothing is queued; sendCmdType is recorded only for accepted
   * commands.
   */
  private int sendCommand(BluetoothGattCharacteristic writeChar, byte[] data, int cmdType) {

    if (writeChar == null
        || data == null
        || data.length < 0) {
      return 33024;
    }

    if (pendingPackets == null) {
      sendCmdType = cmdType;
      pendingPackets = splitIntoPackets(data);
    } else {
      // a previous command is still being sent
      return 256;
    }

    if (pendingPackets == null
        || pendingPackets.size() == 0) {
      // Empty input splits into an empty list, which is reported as 33024; the empty list stays in
      // pendingPackets.
      return 33024;
    } else {
      // Only the first chunk is written here; 0 means it was handed to writeChunk, not that the
      // beacon acknowledged it.
      return writeChunk(writeChar, pendingPackets.get(0));
    }
  }

  /**
   * Cuts data into 20-byte slices with a shorter last one: 45 bytes give 20, 20 and 5, and exactly
   * 40 bytes give two full slices.
   */
  private ArrayList<byte[]> splitIntoPackets(byte[] data) {
    if (data == null) {
      return null;
    }
    ArrayList<byte[]> results = new ArrayList<>();
    int start = 0;
    byte[] tmp;
    while (start < data.length) {
      if (data.length > (start + 20)) {
        tmp = new byte[20];
        System.arraycopy(data, start, tmp, 0, 20);
        results.add(tmp);
      } else {
        tmp = new byte[data.length - start];
        System.arraycopy(data, start, tmp, 0, data.length - start);
        results.add(tmp);
      }
      start = start + 20;
    }
    return results;
  }

  /**
   * Rejects chunks over 20 bytes. The boolean from writeCharacteristic is not checked, so 0 is
   * returned even if the stack refused the write.
   */
  private int writeChunk(BluetoothGattCharacteristic writeChar, byte[] data) {

    if (writeChar == null
        || data == null
        || data.length < 0
        || data.length > 20) {
      return 33024;
    }

    writeChar.setValue(data);
    gatt.writeCharacteristic(writeChar);

    return 0;
  }

  /**
   * The vendor UUIDs share one base and differ only in 0200 (service) through 0204.
   * CLIENT_CHARACTERISTIC_CONFIG is the standard Bluetooth 0x2902 descriptor written to turn on
   * notifications or indications.
   */
  public static class GattInfo {
    public static final UUID MIDAREL_SERVICE_UUID = UUID.fromString("DEAE0200-7A4E-1BA2-834A-50A30CCAE0E4");
    public static final UUID MIDAREL_AUTHORIZATION_CHAR_UUID = UUID.fromString("DEAE0201-7A4E-1BA2-834A-50A30CCAE0E4");
    public static final UUID MIDAREL_WRITE_CHAR_UUID = UUID.fromString("DEAE0202-7A4E-1BA2-834A-50A30CCAE0E4");
    public static final UUID MIDAREL_READ_CHAR_UUID = UUID.fromString("DEAE0203-7A4E-1BA2-834A-50A30CCAE0E4");
    public static final UUID MIDAREL_SENSOR_CHAR_UUID = UUID.fromString("DEAE0204-7A4E-1BA2-834A-50A30CCAE0E4");
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG  = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
  }
}
