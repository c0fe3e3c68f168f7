/*
 * Robolectric tests of MidarelBeaconConnection against a simulated GATT device. setUp builds one
 * service with a characteristic for each UUID constant in GattInfo and seeds the settings
 * characteristics. It then creates a connection whose callback is a dynamic proxy that records
 * each call as its method name plus the arguments after the first. connect() opens the link, gives
 * the shadow GATT the service and reports the link as up. The tests compare the recorded events,
 * the bytes left in the characteristics and the fields written back into Beacon, and nonzero codes
 * in the events mark refusals and failures.
 */
package com.midarel.beacon.kit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;

import com.midarel.beacon.kit.connection.BluetoothLEHelper.GattInfo;
import com.midarel.beacon.kit.constants.AccelerometerSensitivity;
import com.midarel.beacon.kit.constants.AdvertisingInterval;
import com.midarel.beacon.kit.constants.EnergySavingMode;
import com.midarel.beacon.kit.constants.SecureBroadcastInterval;
import com.midarel.beacon.kit.constants.TransmitPower;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class MidarelBeaconConnectionTest {
    private static final String MAC = "AA:BB:CC:DD:EE:FF";
    private final List<String> events = new ArrayList<>();
    /**
     * Values written by the connection stay in this service's characteristics, and the tests read
     * them back from there.
     */
    private final BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), 0);
    private Beacon beacon;
    private BluetoothGatt gatt;
    private MidarelBeaconConnection connection;

    @Before
    public void setUp() throws Exception {
        beacon = new Beacon();
        beacon.hardwareModelName = "B0";
        beacon.firmwareVersion = "3.1";
        beacon.macAddress = MAC;
        // The device: one characteristic per GattInfo UUID, each with its notification descriptor.
        for (Field field : GattInfo.class.getFields()) {
            UUID uuid = (UUID) field.get(null);
            if (uuid.equals(GattInfo.CLIENT_CHARACTERISTIC_CONFIG)) continue;
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, 0x1a, 0x11);
            c.addDescriptor(new BluetoothGattDescriptor(GattInfo.CLIENT_CHARACTERISTIC_CONFIG, 0x11));
            service.addCharacteristic(c);
        }
        // Read at connect as transmit power 3, advertising interval 2, energy-saving mode 1 and
        // measured power -59, in that byte order.
        chr(GattInfo.BASE_PARAMS_SETTINGS_UUID).setValue(new byte[]{3, 2, 1, -59, 0});
        // Little-endian: e8 03 is 1000 for the temperature interval, d0 07 is 2000 for the light
        // interval, then sensitivity 2.
        chr(GattInfo.SENSO_PARAMS_SETTINGS_UUID).setValue(new byte[]{(byte) 0xe8, 3, (byte) 0xd0, 7, 2, 0});
        // The first byte, 2, is read as SecureBroadcastInterval.INTERVAL2.
        chr(GattInfo.BASE_SECURE_BROADCAST_UUID).setValue(new byte[]{2, 0, 0, 0});
        connection = connection(beacon);
    }

    private MidarelBeaconConnection connection(Beacon b) throws Exception {
        return new MidarelBeaconConnection(RuntimeEnvironment.getApplication(), b,
                (MidarelBeaconConnection.BeaconConnectionCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[]{MidarelBeaconConnection.BeaconConnectionCallback.class}, (p, m, a) -> {
                            // The first argument is dropped, so for example a successful connect
                            // is recorded as onConnectedState[0, 0].
                            events.add(m.getName() + Arrays.toString(Arrays.copyOfRange(a, 1, a.length)));
                            return null;
                        }));
    }

    private BluetoothGattCharacteristic chr(UUID uuid) {
        return service.getCharacteristic(uuid);
    }

    private void connect() {
        connection.connect();
        // The adapter shadow keeps every GATT opened for the device; the newest one belongs to
        // this connect.
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        // The service is added before notifyConnection so that it can be found once the link comes
        // up.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(MAC);
    }

    private void idle20s() {
        // 21 s of main-looper time, long enough for a 20 s connect timeout to fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
    }

    @Test
    public void connectReadsSettingsThenDisconnectReports() {
        connect();
        idle20s();
        // After a full idle there is only one callback, with status 0: no timeout fires once
        // connected.
        assertEquals(Arrays.asList("onConnectedState[0, 0]"), events);
        assertTrue(connection.isConnected());
        assertEquals(TransmitPower.getTransmitPower(3), beacon.baseSettings.getTransmitPower());
        assertEquals(-59, beacon.baseSettings.getMeasuredPower());
        assertEquals(AdvertisingInterval.INTERVAL2, beacon.advertisingInterval);
        assertEquals(EnergySavingMode.MODE1, beacon.baseSettings.getEnergySavingMode());
        assertEquals(AccelerometerSensitivity.LEVEL2, beacon.sensorSettings.getAccelerometerSensitivity());
        assertEquals(1000, beacon.sensorSettings.getTemperatureSamplingInterval());
        assertEquals(2000, beacon.sensorSettings.getLightSamplingInterval());
        assertEquals(SecureBroadcastInterval.INTERVAL2, beacon.secureBroadcastInterval);
        // The first disconnect reports state 1 with status 0 and closes the GATT; a second
        // disconnect reports status 1.
        connection.disconnect();
        assertEquals("onConnectedState[1, 0]", events.get(1));
        assertTrue(shadowOf(gatt).isClosed());
        connection.disconnect();
        assertEquals("onConnectedState[1, 1]", events.get(2));
    }

    @Test
    public void reconnectEnablesTheSensorNotificationsAgain() {
        connect();
        connection.disconnect();
        BluetoothGattDescriptor light = chr(GattInfo.SENSO_BRIGHT_UUID).getDescriptor(GattInfo.CLIENT_CHARACTERISTIC_CONFIG);
        // Clearing the descriptor shows whether the second connect writes the notification setting
        // again.
        light.setValue(null);
        connect();
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, light.getValue());
        assertTrue(connection.isConnected());
    }

    @Test
    public void connectFailuresAndTimeout() throws Exception {
        // Model C1 ends in status 6 and model A0 without a MAC ends in status 1. With a valid MAC
        // but no connection reported, the 21 s idle ends in status 5.
        beacon.hardwareModelName = "C1";
        connection(beacon).connect();
        beacon.hardwareModelName = "A0";
        beacon.macAddress = null;
        connection(beacon).connect();
        idle20s();
        assertEquals(Arrays.asList("onConnectedState[0, 6]", "onConnectedState[0, 1]"), events);
        events.clear();
        beacon.macAddress = MAC;
        connection.connect();
        idle20s();
        assertEquals(Arrays.asList("onConnectedState[0, 5]"), events);
    }

    @Test
    public void a0WithoutSensorSettingsConnects() throws Exception {
        beacon.hardwareModelName = "A0";
        connection = connection(beacon);
        // Removing the sensor settings characteristic still lets an A0 connect with status 0.
        service.getCharacteristics().remove(chr(GattInfo.SENSO_PARAMS_SETTINGS_UUID));
        connect();
        assertEquals(Arrays.asList("onConnectedState[0, 0]"), events);
        assertTrue(connection.isConnected());
    }

    @Test
    public void passwordWritesSendDerivedKey() throws Exception {
        connect();
        events.clear();
        // The expected key is the first 16 bytes of an HMAC-SHA512 of the password, keyed with the
        // fixed string below.
        Mac mac = Mac.getInstance("HmacSHA512");
        mac.init(new SecretKeySpec("CtErP1IQv2N8aso1THh2KKHhoVxqEc".getBytes("UTF-8"), "HmacSHA512"));
        byte[] key = Arrays.copyOf(mac.doFinal("secret".getBytes("UTF-8")), 16);
        beacon.passwordEnabled = true;
        // With passwordEnabled set, writing before requireWritePermission reports status 3, and
        // the writes after it report 0.
        connection.writePassword("secret");
        connection.requireWritePermission("secret");
        assertArrayEquals(key, chr(GattInfo.BASE_CHECK_PWD_UUID).getValue());
        // The byte-array overload writes the same key, this time to the change-password
        // characteristic.
        connection.writePassword("secret".getBytes("UTF-8"));
        assertArrayEquals(key, chr(GattInfo.BASE_CHANGE_PWD_UUID).getValue());
        connection.disablePassword();
        // disablePassword writes 16 zero bytes.
        assertArrayEquals(new byte[16], chr(GattInfo.BASE_CHANGE_PWD_UUID).getValue());
        // A write reply with status 3 on the check-password characteristic reaches the callback as
        // onRequireWritePermission[4].
        shadowOf(gatt).getGattCallback().onCharacteristicWrite(gatt, chr(GattInfo.BASE_CHECK_PWD_UUID), 3);
        assertEquals(Arrays.asList("onWritePassword[3]", "onRequireWritePermission[0]", "onWritePassword[0]",
                "onDisablePassword[0]", "onRequireWritePermission[4]"), events);
    }

    /**
     * Sets the value and fires the change callback, as a device notification would.
     */
    private void notify(UUID uuid, byte... value) {
        chr(uuid).setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, chr(uuid));
    }

    @Test
    public void sensorNotificationsReachTheCallback() {
        connect();
        events.clear();
        // 0xff yields null and 0x81 yields 129, so the byte is read unsigned, with 0xff giving no
        // value.
        notify(GattInfo.SENSO_TEMPERATURE_UUID, (byte) 0xff);
        notify(GattInfo.SENSO_TEMPERATURE_UUID, (byte) 0x81);
        // The count is little-endian over three bytes: 01 02 00 is 0x000201 = 513.
        notify(GattInfo.SENSO_ACCELERATOR_UUID, (byte) 1, (byte) 2, (byte) 0);
        notify(GattInfo.SENSO_IS_MOVING_UUID, (byte) 1);
        assertEquals(Arrays.asList("onUpdateTemperatureData[null]", "onUpdateTemperatureData[129]",
                "onUpdateAccelerometerCount[513]", "onUpdateMovingState[MOVING]"), events);
    }

    /**
     * Expects exactly one callback for the write, then hex-encodes the characteristic's value.
     * With a null uuid nothing is read, and the expected hex is empty.
     */
    private void write(Runnable write, UUID uuid, String event, String hex) {
        events.clear();
        write.run();
        assertEquals(Arrays.asList(event), events);
        StringBuilder written = new StringBuilder();
        if (uuid != null) for (byte b : chr(uuid).getValue()) written.append(String.format("%02x", b));
        assertEquals(event, hex, written.toString());
    }

    @Test
    public void writesSendTheirBytesAndReport() {
        connect();
        BaseSettings base = new BaseSettings();
        base.setMeasuredPower(-40);
        base.setAdvertisingInterval(AdvertisingInterval.INTERVAL5);
        // The bytes are 03 05 01 d8: interval 5 in the second byte and -40 as d8 in the last.
        write(() -> connection.writeBaseSettings(base), GattInfo.BASE_PARAMS_SETTINGS_UUID,
                "onWriteBaseSetting[0]", "030501d8");
        assertEquals(-40, beacon.baseSettings.getMeasuredPower());
        SensorSettings sensor = new SensorSettings();
        sensor.setTemperatureSamplingInterval(1500);
        // 1500 becomes dc 05 little-endian, followed by d0 07 (2000) and 02 00.
        write(() -> connection.writeSensorSettings(sensor), GattInfo.SENSO_PARAMS_SETTINGS_UUID,
                "onWirteSensorSetting[0]", "dc05d0070200");
        // The dashes are dropped and the 32 hex digits are written as 16 bytes.
        write(() -> connection.writeProximityUUID("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0"), GattInfo.BASE_UUID_UUID,
                "onWriteProximityUUID[0]", "e2c56db5dffb48d2b060d0f5a71096e0");
        // Major 258 is written as 01 02 and minor 3 as 00 03, each big-endian, unlike the
        // little-endian sensor fields.
        write(() -> connection.writeMajorMinor(258, 3), GattInfo.BASE_MAJOR_MINOR_UUID, "onWriteMajorMinor[0]", "01020003");
        assertEquals(Integer.valueOf(258), beacon.major);
        write(connection::disableIBeacon, GattInfo.BASE_ENABLE_IBEACON_UUID, "onDisableIBeacon[0]", "00");
        write(connection::enableAliBeacon, GattInfo.BASE_ENABLE_ALIBEACON_UUID, "onEnableAliBeacon[0]", "01");
        write(connection::enableBackgroundEnhancement, GattInfo.BASE_ENABLE_BACKGROUND_ENHANCEMENT_UUID,
                "onEnableBackgroundEnhancement[0]", "01");
        // A 40-digit hex key is written as 20 bytes and sets secretEnabled.
        String key = "00112233445566778899aabbccddeeff00112233";
        write(() -> connection.writeBroadcastKey(key), GattInfo.BASE_BROADCAST_KEY_UUID, "onWriteBroadcastKey[0]", key);
        assertTrue(beacon.secretEnabled);
        write(() -> connection.flashLightWitCommand((byte) 1, (byte) 3), GattInfo.SENSO_LED_UUID,
                "onFlashLightWitCommand[0]", "000103");
        write(connection::resetAccelerometerCount, GattInfo.SENSO_ACCELERATOR_UUID, "onResetAcceleratorCount[0]", "000000");
        write(connection::reloadSensorData, GattInfo.SENSO_FORCE_UPDATE_UUID, "onReloadSensorData[0]", "01");
        // On firmware 3.1, DISABLED is refused with status 2 and nothing is written, while
        // INTERVAL3 writes 03 padded to 20 bytes. On firmware 2.3, DISABLED is accepted and
        // written as 20 zero bytes.
        write(() -> connection.writeSecureBroadcastInterval(SecureBroadcastInterval.DISABLED), null,
                "onWriteSecureBroadcastInterval[2]", "");
        write(() -> connection.writeSecureBroadcastInterval(SecureBroadcastInterval.INTERVAL3),
                GattInfo.BASE_SECURE_BROADCAST_UUID, "onWriteSecureBroadcastInterval[0]", "03" + "00".repeat(19));
        beacon.firmwareVersion = "2.3";
        write(() -> connection.writeSecureBroadcastInterval(SecureBroadcastInterval.DISABLED),
                GattInfo.BASE_SECURE_BROADCAST_UUID, "onWriteSecureBroadcastInterval[0]", "00".repeat(20));
        events.clear();
        // A factory reset drops the link, so onConnectedState[1, 0] comes before the reset
        // callback.
        connection.resetToFactorySettings();
        assertEquals(Arrays.asList("onConnectedState[1, 0]", "onResetToFactorySettings[0]"), events);
    }

    @Test
    public void badInputAndOldFirmwareAreRefused() {
        connect();
        BaseSettings base = new BaseSettings();
        // Out-of-range input gives status 2: measured power 128, a UUID with + in place of a dash,
        // major 65536 (beyond 16 bits) and a key with a non-hex digit.
        base.setMeasuredPower(128);
        write(() -> connection.writeBaseSettings(base), null, "onWriteBaseSetting[2]", "");
        write(() -> connection.writeProximityUUID("E2C56DB5-DFFB-48D2-B060+D0F5A71096E0"), null, "onWriteProximityUUID[2]", "");
        write(() -> connection.writeMajorMinor(65536, 0), null, "onWriteMajorMinor[2]", "");
        write(() -> connection.writeBroadcastKey("0011".repeat(9) + "001z"), null, "onWriteBroadcastKey[2]", "");
        // Firmware 2.2 gives status 7 for the iBeacon and AliBeacon toggles and for the secure
        // broadcast interval.
        beacon.firmwareVersion = "2.2";
        write(connection::enableIBeacon, null, "onEnableIBeacon[7]", "");
        write(connection::disableAliBeacon, null, "onDisableAliBeacon[7]", "");
        write(() -> connection.writeSecureBroadcastInterval(SecureBroadcastInterval.DISABLED), null,
                "onWriteSecureBroadcastInterval[7]", "");
        // With passwordEnabled set and no requireWritePermission on this connection, reloading
        // sensor data reports status 3.
        beacon.passwordEnabled = true;
        write(connection::reloadSensorData, null, "onReloadSensorData[3]", "");
    }
}
