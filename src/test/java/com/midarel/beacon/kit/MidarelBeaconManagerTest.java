/*
 * Drives the beacon manager end to end under Robolectric. Raw advertisement bytes are built, fed
 * to the shadow LE scanner, and the main looper runs the scan cycles; the service intents the
 * manager starts are then replayed so IntentProcessorService delivers enter, update and exit
 * events to the listener registered in setUp. The byte builders nest: ad wraps a payload in one
 * length-type structure, kitFrame and eddystone add a two-byte service prefix, and sensorFrame and
 * settingsFrame append a checksum. Each test gets a fresh singleton because tearDown stops the
 * service and clears the static instance.
 */
package com.midarel.beacon.kit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Base64;

import com.midarel.beacon.kit.constants.TransmitPower;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class MidarelBeaconManagerTest {
    /**
     * Forty hex digits: settingsFrame parses the first 32 as the 16-byte AES key and copies key
     * bytes 14 and 15 into the frame header, and addBroadcastKey is expected to accept this plain
     * form.
     */
    static final String KEY = "00112233445566778899aabbccddeeff01234567";
    /**
     * Expected proximity UUID of the iBeacon frame built by iBeacon below.
     */
    static final String UUID = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";

    Application app;
    BluetoothAdapter adapter;
    MidarelBeaconManager manager;
    /**
     * Filled by the listener: entered and exited accumulate over a whole test, while updated is
     * replaced each time, so assertions on it see only the latest cycle.
     */
    final List<Beacon> entered = new ArrayList<>();
    final List<Beacon> exited = new ArrayList<>();
    ArrayList<Beacon> updated;

    @Before
    public void setUp() {
        // Set before getInstance binds the manager's service, and cleared again in tearDown.
        System.setProperty("robolectric.bindRealServices", "true");
        app = RuntimeEnvironment.getApplication();
        // Without this feature startService throws BluetoothIsNotSupport, as
        // startServiceBindsAndScansOrThrows shows.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // The manager is a singleton; because tearDown resets it, this builds a new one for every
        // test.
        manager = MidarelBeaconManager.getInstance(app);
        manager.setBeaconManagerListener(new BeaconManagerListener() {
            public void onBeaconEntered(Beacon beacon) { entered.add(beacon); }
            public void onBeaconExited(Beacon beacon) { exited.add(beacon); }
            public void onBeaconsUpdated(ArrayList<Beacon> beacons) { updated = beacons; }
        });
    }

    @After
    public void tearDown() {
        manager.stopService();
        System.clearProperty("robolectric.bindRealServices");
        // Clears the singleton field by reflection so the next test does not reuse this manager or
        // the beacons it has seen.
        ReflectionHelpers.setStaticField(MidarelBeaconManager.class, "instance", null);
    }

    ShadowBluetoothLeScanner scanner() {
        return shadowOf(adapter.getBluetoothLeScanner());
    }

    /**
     * Concatenates the given AD structures into one scan record and queues it for this address
     * with timestamp 0; each call adds a separate result, so several frames for one address arrive
     * as separate advertisements.
     */
    void feed(String mac, int rssi, byte[]... ads) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] ad : ads) out.write(ad, 0, ad.length);
        scanner().addScanResult(new ScanResult(adapter.getRemoteDevice(mac),
                ScanRecord.parseFromBytes(out.toByteArray()), rssi, 0));
    }

    /** Runs the scan cycles for this long, then hands the recorded events to IntentProcessorService. */
    void run(long ms) {
        // Advances the fake clock and runs every scan-cycle task due within ms; run(0) only runs
        // what is already due, such as the first scan start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Intent intent;
        // Without replaying each started service intent in order, the listener would receive no
        // events at all.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildService(IntentProcessorService.class, intent).create().startCommand(0, 1);
        }
    }

    /**
     * The length byte counts the type byte plus the data, so ad(0x16, 1, 2) gives 03 16 01 02.
     */
    static byte[] ad(int type, int... bytes) {
        byte[] ad = new byte[bytes.length + 2];
        ad[0] = (byte) (bytes.length + 1);
        ad[1] = (byte) type;
        for (int i = 0; i < bytes.length; i++) ad[i + 2] = (byte) bytes[i];
        return ad;
    }

    /**
     * Service data (type 0x16) starting with the two fixed bytes that mark the manager's own
     * frames.
     */
    static byte[] kitFrame(int... data) {
        int[] frame = new int[data.length + 2];
        frame[0] = 0xAE;
        frame[1] = 0xDE;
        System.arraycopy(data, 0, frame, 2, data.length);
        return ad(0x16, frame);
    }

    /**
     * Narrows each int to a byte first so values above 127 checksum exactly as they appear in the
     * frame.
     */
    static int crc(int... data) {
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++) bytes[i] = (byte) data[i];
        return Crc8.checksum(bytes);
    }

    /** Serial 0A0B0C0D0E0F, model B0, the given firmware, battery 90 %, secret, major 1, minor 2. */
    static byte[] sensorFrame(int firmware, int temperature, int lightHigh) {
        int[] d = {0x01, 0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F, 0xB0, firmware, 90, 1, 0, 1, 0, 2,
                temperature, 0x10, lightHigh, 5, 0, 0, 1};
        // The checksum covers only d and becomes the last byte; corrupting it, as badCrc does,
        // makes the manager drop the frame.
        int[] frame = java.util.Arrays.copyOf(d, d.length + 1);
        frame[d.length] = crc(d);
        return kitFrame(frame);
    }

    /**
     * Manufacturer-specific data (type 0xFF) whose last byte is measuredPower; the distance
     * assertions compare the scan RSSI against it.
     */
    static byte[] iBeacon(int measuredPower) {
        int[] d = {0x4C, 0x00, 0x02, 0x15, 0xE2, 0xC5, 0x6D, 0xB5, 0xDF, 0xFB, 0x48, 0xD2, 0xB0, 0x60,
                0xD0, 0xF5, 0xA7, 0x10, 0x96, 0xE0, 0x00, 0x07, 0x00, 0x08, measuredPower};
        return ad(0xFF, d);
    }

    /**
     * Eddystone service data: type 0x16 with the 0xAA 0xFE service UUID before the frame bytes.
     */
    static byte[] eddystone(int... frame) {
        int[] d = new int[frame.length + 2];
        d[0] = 0xAA;
        d[1] = 0xFE;
        System.arraycopy(frame, 0, d, 2, frame.length);
        return ad(0x16, d);
    }

    /**
     * Builds the encrypted key form: AES/ECB with PKCS5 padding under the SHA-256 digest of a
     * fixed passphrase, encoded as Base64 without line breaks and prefixed by 01.
     */
    static String encryptKey(String plain) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        byte[] key = MessageDigest.getInstance("SHA-256").digest("password".getBytes("UTF-8"));
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return "01" + Base64.encodeToString(cipher.doFinal(plain.getBytes("UTF-8")), Base64.NO_WRAP);
    }

    @Test
    public void startServiceBindsAndScansOrThrows() throws Exception {
        manager.startService();
        run(0);
        // One active scan after run(0) shows the service bound and the first cycle started.
        assertEquals(1, scanner().getActiveScans().size());

        shadowOf(adapter).setEnabled(false);
        assertThrowsMessage("BluetoothIsNotEnabled");
        // With the adapter still off, clearing the LE feature changes the message to
        // BluetoothIsNotSupport, so the support check comes before the enabled check.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertThrowsMessage("BluetoothIsNotSupport");
    }

    void assertThrowsMessage(String message) {
        Exception e = assertThrows(Exception.class, () -> manager.startService());
        assertEquals(message, e.getMessage());
    }

    @Test
    public void beaconEntersUpdatesAndExits() throws Exception {
        // The beacon enters on the very first cycle, named by the serial number from its kit
        // frame, before any update is reported.
        feed("AA:BB:CC:DD:EE:01", -59, sensorFrame(0x30, 25, 0x20), iBeacon(-59));
        manager.startService();
        run(0);
        assertEquals(1, entered.size());
        assertEquals("0A0B0C0D0E0F", entered.get(0).getSerialNumber());

        // After a full cycle the merged beacon is reported: firmware byte 0x30 reads as 3.0, and
        // with RSSI equal to the measured power of -59 the expected accuracy is 1.0 and proximity
        // NEAR.
        run(1100);
        Beacon beacon = updated.get(0);
        assertEquals("0A0B0C0D0E0F", beacon.getSerialNumber());
        assertEquals("B0", beacon.getHardwareModelName());
        assertEquals("3.0", beacon.getFirmwareVersion());
        assertEquals(UUID, beacon.getProximityUUID());
        assertEquals(Integer.valueOf(1), beacon.getMajor());
        assertEquals(Integer.valueOf(2), beacon.getMinor());
        assertEquals(Integer.valueOf(25), beacon.getTemperature());
        assertEquals(1.0, beacon.getAccuracy(), 1e-9);
        assertEquals(Beacon.Proximity.PROXIMITY_NEAR, beacon.getProximity());
        assertEquals(5, beacon.getAccelerometerCount());
        assertEquals(Beacon.MovingState.MOVING, beacon.getMovingState());
        assertTrue(exited.isEmpty());

        // Out of range: no more advertisements, and last seen longer ago than beaconExpireTime
        ReflectionHelpers.<Set<?>>getField(scanner(), "scanResults").clear();
        // Backdates the beacon past the expiry window so the next cycle expires it without real
        // waiting; this works because the listener received the manager's own Beacon instance.
        beacon.lastSeenTime -= MidarelBeaconManager.beaconExpireTime + 1;
        run(1100);
        assertEquals(1, exited.size());
        assertEquals("AA:BB:CC:DD:EE:01", exited.get(0).getMacAddress());
        assertTrue(updated.isEmpty());
    }

    Beacon updatedBeacon(String mac) {
        for (Beacon beacon : updated) if (beacon.getMacAddress().equals(mac)) return beacon;
        return null;
    }

    @Test
    public void eddystoneFramesFillTheBeacon() throws Exception {
        String mac = "AA:BB:CC:DD:EE:02";
        feed(mac, -60, sensorFrame(0x30, 25, 0x20));
        // UID frame (type 0x00) with tx power byte 0xEE, then the 16 id bytes 00 to 0F and two
        // trailing bytes; the id is reported as lowercase hex.
        feed(mac, -60, eddystone(0x00, 0xEE, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 0xA, 0xB, 0xC, 0xD, 0xE, 0xF, 0, 0));
        feed(mac, -60, eddystone(0x10, 0xEE, 0x02, 'a', 'b', 0x07));
        // TLM frame, version 0: battery 0x0BB8 = 3000 mV, temperature 0x19 0x80 = 25 + 128/256 =
        // 25.5 in 8.8 fixed point, advertising count 100 and start time 0x03E8 = 1000.
        feed(mac, -60, eddystone(0x20, 0, 0x0B, 0xB8, 0x19, 0x80, 0, 0, 0, 100, 0, 0, 0x03, 0xE8));
        manager.startService();
        run(2200);
        Beacon beacon = updatedBeacon(mac);
        assertTrue(beacon.isEddystoneUIDEnabled());
        assertEquals("000102030405060708090a0b0c0d0e0f", beacon.getEddystoneUID());
        assertEquals("http://ab.com", beacon.getEddystoneURL());
        TLM tlm = beacon.getEddystoneTLM();
        assertEquals(3000, tlm.getBattery());
        assertEquals(25.5f, tlm.getTemperature(), 0f);
        assertEquals(100, tlm.getAdvCount());
        assertEquals(1000, tlm.getStartTime());
    }

    /** The settings frame under KEY's id: tx 3, password and Eddystone on, major 7, minor 8, -65 dBm, 30 C. */
    static byte[] settingsFrame(String key, int serialEnd) throws Exception {
        byte[] keyBytes = new byte[16];
        // Parses the first 32 hex digits into the 16-byte key; any remaining digits are ignored
        // here.
        for (int i = 0; i < 16; i++) keyBytes[i] = (byte) Integer.parseInt(key.substring(2 * i, 2 * i + 2), 16);
        // Exactly one 16-byte block, so NoPadding works; -65 & 0xFF stores the signed power as its
        // two's-complement byte.
        int[] plain = {3, 0, 0, 0x21, 0, 7, 0, 8, -65 & 0xFF, 30, 0x10, 0xFF, 2, 0, 0, 0};
        byte[] block = new byte[16];
        for (int i = 0; i < 16; i++) block[i] = (byte) plain[i];
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
        byte[] encrypted = cipher.doFinal(block);
        int[] d = new int[29];
        // Frame type, then six serial bytes ending in serialEnd (giving serial 010203040503 for
        // 0x03), model C0, battery 80 and key bytes 14 and 15 as the key's id.
        int[] header = {0x02, 1, 2, 3, 4, 5, serialEnd, 0xC0, 0x41, 80, keyBytes[14] & 0xFF, keyBytes[15] & 0xFF};
        System.arraycopy(header, 0, d, 0, header.length);
        for (int i = 0; i < 16; i++) d[12 + i] = encrypted[i] & 0xFF;
        // The checksum is taken over the plaintext block, not the ciphertext.
        d[28] = Crc8.checksum(block);
        return kitFrame(d);
    }

    @Test
    public void broadcastKeysAreStoredAndReadSettingsFrames() throws Exception {
        String key2 = "ffeeddccbbaa99887766554433221100a1b2c3d4";
        // Accepted: the plain 40-digit key and an encrypted key ending in 7fffffff. Rejected: an
        // encrypted key ending in 00000001, a 39-digit key, and an over-long prefixed string.
        assertTrue(manager.addBroadcastKey(KEY));
        assertTrue(manager.addBroadcastKey(encryptKey(key2 + "7fffffff")));
        assertFalse(manager.addBroadcastKey(encryptKey("0123456789abcdef0123456789abcdef01234567" + "00000001")));
        assertFalse(manager.addBroadcastKey(KEY.substring(1)));
        assertFalse(manager.addBroadcastKey("01" + KEY + KEY + "7fffffff"));

        feed("AA:BB:CC:DD:EE:03", -65, settingsFrame(KEY, 0x03));
        feed("AA:BB:CC:DD:EE:04", -65, settingsFrame(key2, 0x04));
        // This device's key was never added, so it is left out and updated holds only the other
        // two.
        feed("AA:BB:CC:DD:EE:05", -65, settingsFrame("0123456789abcdef0123456789abcdef01234567", 0x05));
        manager.startService();
        run(1100);
        assertEquals(2, updated.size());
        assertNotNull(updatedBeacon("AA:BB:CC:DD:EE:04"));
        Beacon beacon = updatedBeacon("AA:BB:CC:DD:EE:03");
        assertEquals("010203040503", beacon.getSerialNumber());
        assertEquals("C0", beacon.getHardwareModelName());
        assertEquals(80, beacon.getBatteryLevel());
        assertEquals(TransmitPower.LEVEL3, beacon.getTransmitPower());
        assertTrue(beacon.isPasswordEnabled());
        assertTrue(beacon.isEddystoneEnabled());
        assertFalse(beacon.isSecretEnabled());
        assertEquals(Integer.valueOf(7), beacon.getMajor());
        assertEquals(-65, beacon.getMeasuredPower());
        assertEquals(Integer.valueOf(40), beacon.getTemperature());
        assertNull(beacon.getLight());
        assertEquals(Beacon.MovingState.STILL, beacon.getMovingState());
    }

    @Test
    public void backgroundModeSwitchesPeriodsAndRestartScans() throws Exception {
        manager.startService();
        run(0);
        // Counting from this switch, the test expects no scan after 1100 ms, still none at 11099
        // ms, and one again at 11100 ms.
        manager.setBackgroundMode(true);
        run(1100);
        assertEquals(0, scanner().getActiveScans().size());
        run(9999);
        assertEquals(0, scanner().getActiveScans().size());
        run(1);
        assertEquals(1, scanner().getActiveScans().size());
        run(1100);
        // Returning to foreground keeps the running scan active instead of waiting out a
        // background pause.
        manager.setBackgroundMode(false);
        assertEquals(1, scanner().getActiveScans().size());
        run(1100);
        assertEquals(1, scanner().getActiveScans().size());

        // stopService removes the scan, and a later startService on the same manager restarts it.
        manager.stopService();
        run(0);
        assertEquals(0, scanner().getActiveScans().size());
        manager.startService();
        run(0);
        assertEquals(1, scanner().getActiveScans().size());
    }

    @Test
    public void onlySerialFramesWithValidCrcEnterAndDistanceFollowsRssi() throws Exception {
        byte[] badCrc = sensorFrame(0x30, 25, 0x20);
        // Incrementing the last byte corrupts the checksum.
        badCrc[badCrc.length - 1]++;
        // Only devices with a valid kit frame become beacons, so the iBeacon-only and bad-CRC
        // devices are dropped, leaving three.
        feed("AA:BB:CC:DD:EE:06", -59, iBeacon(-59));
        feed("AA:BB:CC:DD:EE:07", -59, badCrc);
        // Temperature and light bytes of 0xFF read as no reading (null), and with no iBeacon frame
        // there is no measured power, so accuracy is -1 and proximity unknown.
        feed("AA:BB:CC:DD:EE:08", -59, sensorFrame(0x30, 0xFF, 0xFF));
        // An RSSI 20 dB stronger than the -59 measured power is expected to give IMMEDIATE; 20 dB
        // weaker, on the next device, gives FAR.
        feed("AA:BB:CC:DD:EE:09", -39, sensorFrame(0x30, 25, 0x20), iBeacon(-59));
        feed("AA:BB:CC:DD:EE:0A", -79, sensorFrame(0x30, 25, 0x20), iBeacon(-59));
        manager.startService();
        run(1100);
        assertEquals(3, updated.size());
        Beacon noReadings = updatedBeacon("AA:BB:CC:DD:EE:08");
        assertNull(noReadings.getTemperature());
        assertNull(noReadings.getLight());
        assertEquals(-1.0, noReadings.getAccuracy(), 0);
        assertEquals(Beacon.Proximity.PROXIMITY_UNKNOWN, noReadings.getProximity());
        assertEquals(Beacon.Proximity.PROXIMITY_IMMEDIATE, updatedBeacon("AA:BB:CC:DD:EE:09").getProximity());
        assertEquals(Beacon.Proximity.PROXIMITY_FAR, updatedBeacon("AA:BB:CC:DD:EE:0A").getProximity());
    }
}
