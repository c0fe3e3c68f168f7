/*
 * Tests the helper that frames configuration and commands for the beacon's GATT service, sends
 * them through the write characteristic in chunks of at most 20 bytes, and reassembles replies
 * from the read characteristic. setUp connects with a callback that records each written chunk and
 * posts sendPacket for the next one, so sent() gathers a whole message by idling the main looper.
 * Write methods return 0 on success or a code otherwise, and commands are refused until
 * checkGattServices has seen the service built in setUp.
 */
package com.midarel.beacon.kit.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.midarel.beacon.kit.connection.BluetoothLEHelper4.GattInfo;
import com.midarel.beacon.kit.constants.AccelerometerSensitivity;
import com.midarel.beacon.kit.constants.AdvertisingInterval;
import com.midarel.beacon.kit.constants.EddystoneTLMInterval;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLEHelper4Test {
  private final BluetoothLEHelper4 helper = new BluetoothLEHelper4(RuntimeEnvironment.getApplication());
  /**
   * Values are cloned because the characteristic's value is overwritten by the next chunk.
   */
  private final List<byte[]> chunks = new ArrayList<>();
  private final BluetoothGattService service = new BluetoothGattService(GattInfo.MIDAREL_SERVICE_UUID, 0);

  @Before
  public void setUp() {
    helper.initialize();
    // The app's side: each written chunk is followed by the next, as a real callback would do.
    helper.connect("AA:BB:CC:DD:EE:01", new BluetoothGattCallback() {
      @Override
      public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
        chunks.add(c.getValue().clone());
        if (c.getUuid().equals(GattInfo.MIDAREL_WRITE_CHAR_UUID)) {
          // Posting instead of calling directly lets each write callback return before the next
          // chunk goes out; only write-characteristic chunks continue the chain.
          new Handler(Looper.getMainLooper()).post(() -> helper.sendPacket(c));
        }
      }
    });
    // Properties 8 and 0x20 are PROPERTY_WRITE and PROPERTY_INDICATE; permissions 16 and 1 are
    // PERMISSION_WRITE and PERMISSION_READ.
    service.addCharacteristic(new BluetoothGattCharacteristic(GattInfo.MIDAREL_AUTHORIZATION_CHAR_UUID, 8, 16));
    service.addCharacteristic(new BluetoothGattCharacteristic(GattInfo.MIDAREL_WRITE_CHAR_UUID, 8, 16));
    service.addCharacteristic(new BluetoothGattCharacteristic(GattInfo.MIDAREL_READ_CHAR_UUID, 0x20, 1));
  }

  private byte[] sent(int code) {
    // Code 0 means the command was accepted.
    assertEquals(0, code);
    shadowOf(Looper.getMainLooper()).idle();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (byte[] chunk : chunks) {
      // Every chunk must fit within 20 bytes.
      assertTrue(chunk.length <= 20);
      out.write(chunk, 0, chunk.length);
    }
    chunks.clear();
    return out.toByteArray();
  }

  private static String hex(byte[] bytes) {
    StringBuilder sb = new StringBuilder();
    for (byte b : bytes) sb.append(String.format("%02x", b));
    return sb.toString();
  }

  @Test
  public void badConfigurationIsRefusedWithItsCode() {
    // Before checkGattServices has found the service, the write returns 33024.
    assertEquals(33024, helper.writeBeaconConfiguration(new BeaconConfiguration.Builder().build()));
    helper.checkGattServices(Collections.singletonList(service));
    // Each case breaks a single field and expects its own code: measured power 128 (-128 is
    // accepted later), a malformed UUID, major 65536, minor -1, a 4-digit broadcast key,
    // out-of-range sampling intervals, a non-hex first or last UID digit, and a URL without a
    // scheme.
    Object[][] cases = {
        {new BeaconConfiguration.Builder().setMeasuredPower(128), 1539},
        {new BeaconConfiguration.Builder().setProximityUUID("E2C56DB5-DFFB048D20B0600D0F5A71096E0"), 1554},
        {new BeaconConfiguration.Builder().setMajor(65536), 1555},
        {new BeaconConfiguration.Builder().setMinor(-1), 1556},
        {new BeaconConfiguration.Builder().setBroadcastKey("0011"), 1559},
        {new BeaconConfiguration.Builder().setTemperatureSamplingInterval(999), 1569},
        {new BeaconConfiguration.Builder().setLightSamplingInterval(65536), 1570},
        {new BeaconConfiguration.Builder().setEddystoneUID("g0112233445566778899aabbccddeeff"), 1588},
        {new BeaconConfiguration.Builder().setEddystoneUID("00112233445566778899aabbccddeefg"), 1589},
        {new BeaconConfiguration.Builder().setEddystoneURL("no url"), 1590},
    };
    for (Object[] c : cases) {
      assertEquals(c[1], helper.writeBeaconConfiguration(((BeaconConfiguration.Builder) c[0]).build()));
    }
    // Rejected configurations put nothing on the wire.
    assertTrue(chunks.isEmpty());
  }

  @Test
  public void goodConfigurationGoesOutInChunks() {
    helper.checkGattServices(Collections.singletonList(service));
    int code = helper.writeBeaconConfiguration(new BeaconConfiguration.Builder().setMeasuredPower(-128)
        .setProximityUUID("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0").setMajor(0x1234).setMinor(1)
        .setEddystoneUID("00112233445566778899aabbccddeeff").setEddystoneURL("http://www.ab.com/x")
        .setTemperatureSamplingInterval(1000).setAdvertisingInterval(AdvertisingInterval.INTERVAL3)
        .setAccelerometerSensitivity(AccelerometerSensitivity.LEVEL2)
        .setEddystoneTLMInterval(EddystoneTLMInterval.INTERVAL1).build());
    // A second command while the first is still going out returns 256, and the pending command
    // type stays 1.
    assertEquals(256, helper.resetToFactorySettings());
    assertEquals(1, helper.getSendCmdType());
    byte[] bytes = sent(code);
    assertTrue(bytes.length > 60);
    // Bytes 1 and 2 hold the payload length low byte first, behind a 3-byte header.
    assertEquals(bytes.length - 3, (bytes[1] & 0xff) | (bytes[2] & 0xff) << 8);
    String items = hex(bytes).substring(8);
    assertEquals("020103" + "030180" + "1210e2c56db5dffb48d2b060d0f5a71096e0" + "13021234" + "14020001" + "2102e803" + "230102"
        + "340a00112233445566778899" + "3506aabbccddeeff" + "36050061620078" + "370101", items);
  }

  @Test
  public void commandsSendTheirBytes() {
    assertEquals(33024, helper.readConfiguration(null));
    helper.checkGattServices(Collections.singletonList(service));
    // 0102000000 is type 1, length 2 low byte first, and two zero bytes; in the flash command, 300
    // is sent high byte first as 01 2c.
    assertEquals("0102000000", hex(sent(helper.readConfiguration(null))));
    assertEquals("0104000300012c", hex(sent(helper.flashLightWitCommand((byte) 1, 300))));
    byte[] factory = sent(helper.resetToFactorySettings());
    byte[] reload = sent(helper.reloadSensorData());
    byte[] accelerator = sent(helper.resetAcceleratorCount());
    assertEquals("010100", hex(factory).substring(0, 6));
    // The three reset-style commands differ only in the byte after the header, and resetting the
    // accelerator count sends exactly four bytes.
    assertTrue(factory[3] != reload[3] && reload[3] != accelerator[3] && accelerator.length == 4);
    byte[] key = BluetoothLEHelper4.passwordToKey("pw");
    // The permission request writes only the passwordToKey bytes, with no header; a null password
    // returns 1536.
    assertArrayEquals(key, sent(helper.requireWritePermission("pw")));
    assertEquals(1536, helper.requireWritePermission(null));
    // Header 01 11 00 announces a 17-byte payload; with a null password the 16 bytes after the
    // prefix are all zero.
    assertEquals("011100", hex(sent(helper.setPassword("pw"))).substring(0, 6));
    assertEquals(hex(new byte[16]), hex(sent(helper.setPassword(null))).substring(8));
    String broadcastKey = "00112233445566778899aabbccddeeff00112233";
    // The 40-digit key goes out as raw bytes after a 4-byte prefix; a too-short key or a malformed
    // long string returns 1536.
    assertEquals(broadcastKey, hex(sent(helper.writeBroadcastKey(broadcastKey))).substring(8));
    assertEquals(1536, helper.writeBroadcastKey("abc"));
    assertEquals(1536, helper.writeBroadcastKey("zz" + broadcastKey + broadcastKey + "01234567"));
  }

  /**
   * Loads the bytes into the characteristic as a notification would and returns the helper's
   * reassembly state.
   */
  private int receive(BluetoothGattCharacteristic c, int... bytes) {
    byte[] value = new byte[bytes.length];
    for (int i = 0; i < bytes.length; i++) value[i] = (byte) bytes[i];
    c.setValue(value);
    return helper.receivePacket(c);
  }

  @Test
  public void splitReplyIsPutBackTogether() {
    BluetoothGattCharacteristic c = service.getCharacteristic(GattInfo.MIDAREL_READ_CHAR_UUID);
    // Header 1, 3, 0 announces 3 payload bytes but only one arrives, so the state is 1 until 0, 9
    // completes it with state 2.
    assertEquals(1, receive(c, 1, 3, 0, 0));
    assertEquals(2, receive(c, 0, 9));
    // The first payload byte picks the response class (0 read configuration, 64 sensor update, 5 a
    // result code in the next byte), and getResponse hands each response out only once.
    assertTrue(helper.getResponse() instanceof CmdReadConfigurationResponse);
    assertNull(helper.getResponse());
    assertEquals(2, receive(c, 1, 2, 0, 64, 0));
    assertTrue(helper.getResponse() instanceof CmdUpdateSensorResponse);
    assertEquals(2, receive(c, 1, 2, 0, 5, 7));
    CmdResponse error = helper.getResponse();
    assertEquals(CmdResponse01.class, error.getClass());
    assertEquals(7, error.getResultCode());
    // A type byte of 2 yields the base CmdResponse.
    assertEquals(2, receive(c, 2, 1, 0, 0));
    assertEquals(CmdResponse.class, helper.getResponse().getClass());
    // Two payload bytes against an announced length of 1, and a lone byte after that, both give
    // state 3 and no response.
    assertEquals(3, receive(c, 1, 1, 0, 0, 0));
    assertEquals(3, receive(c, 1));
    assertNull(helper.getResponse());
  }
}
