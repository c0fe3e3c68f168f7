/*
 * Runs a Bluetooth LE GATT session with one beacon of hardware model A0, B0 or C0. It connects,
 * reads the device's settings, subscribes to sensor notifications, and writes settings and
 * commands back. Most write and command methods check firmware support where needed, check write
 * permission, encode their argument into bytes and hand them to BluetoothLEHelper. A refused
 * hand-off reports FAILURE at once; otherwise the device's answer reaches gattCallback and is
 * routed by characteristic UUID to the matching BeaconConnectionCallback method. Connecting is a
 * chain of GATT events: link up, service discovery, base-settings read, sensor-settings read, four
 * notification subscriptions counted by descriptorStage, then an optional secure-broadcast read.
 * Requested values wait in fields and reach the Beacon only once the device confirms the write.
 */
package com.midarel.beacon.kit;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.midarel.beacon.kit.connection.BluetoothLEHelper;
import com.midarel.beacon.kit.constants.AccelerometerSensitivity;
import com.midarel.beacon.kit.constants.AdvertisingInterval;
import com.midarel.beacon.kit.constants.EnergySavingMode;
import com.midarel.beacon.kit.constants.SecureBroadcastInterval;
import com.midarel.beacon.kit.constants.TransmitPower;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * MidarelBeaconConnection 连接Sensoro 型号为 C0、B0、A0 的Sensoro Beacon设备，对其设置或读取。
 */
public class MidarelBeaconConnection {
    private static final String TAG = MidarelBeaconConnection.class.getSimpleName();
    /**
     * Counts successful notification-descriptor writes during connect. connect() resets it to 0
     * and onDescriptorWrite advances it, each step enabling the next notification, so the
     * subscriptions go out one at a time in a fixed order.
     */
    private int descriptorStage = 0;
    private Handler handler;
    /**
     * Carries out every GATT read, write and subscription. This class treats a false return as an
     * immediate FAILURE and a true return as waiting for a gattCallback event.
     */
    private BluetoothLEHelper bleHelper;
    private TimeOutRunnable timeOutRunnable;
    /**
     * writePermitted becomes true only when the device accepts requireWritePermission, and nothing
     * in this class clears it. Every write guard tests it together with beacon.passwordEnabled.
     * passwordDisabling tells onCharacteristicWrite whether a password-characteristic result
     * belongs to disablePassword or to writePassword, since both write that characteristic.
     */
    private boolean connected, writePermitted = false, passwordDisabling;
    /**
     * Last requested on/off states. They are set before the write so onCharacteristicWrite can
     * choose the enable or disable callback and copy the value to the beacon on success.
     */
    private boolean iBeaconEnabled = true, aliBeaconEnabled = false, backgroundEnhancementEnabled = false;
    /**
     * The device's current sensor settings, filled by the sensor-settings read and replaced on a
     * confirmed write. validateSensorSettings copies from it for fields left at -2.
     */
    private SensorSettings sensorSettings;
    /**
     * Pending UUID, copied to beacon.proximityUUID only when the device confirms the write.
     */
    private String proximityUuid;
    private ConnectTimeOutRunnable connectTimeOutRunnable;
    /**
     * Pending major and minor, copied to the beacon only when the device confirms the write.
     */
    private int major, minor;
    /**
     * Interval last accepted by writeSecureBroadcastInterval, copied to the beacon on a confirmed
     * write.
     */
    private SecureBroadcastInterval secureBroadcastInterval;
    private boolean unusedFlag = false;
    private boolean unusedOption = false;
    private boolean unusedSwitch = false;
    /**
     * Set by writeBroadcastKey when the key text is forty '0' characters. On a confirmed write it
     * makes beacon.secretEnabled false and is then cleared.
     */
    private boolean zeroBroadcastKey;
    private Beacon beacon;
    /**
     * Copied from the beacon at construction. The isA0Model, isB0Model and isC0Model checks and
     * service discovery use this copy.
     */
    private String hardwareModel;
    private String firmwareVersion;
    /**
     * Mirrors what the device last reported or confirmed. validateBaseSettings copies from it for
     * fields the caller left UNKNOWN.
     */
    private BaseSettings baseSettings;
    /**
     * Validated settings of the base write in flight; they replace baseSettings only on
     * GATT_SUCCESS.
     */
    private BaseSettings pendingBaseSettings;
    /**
     * Validated settings of the sensor write in flight; they replace sensorSettings only on
     * GATT_SUCCESS.
     */
    private SensorSettings pendingSensorSettings;
    private BeaconConnectionCallback callback;
    private Context context;

    /**
     * 若下列结果返回0，表示操作均成功。
     * 0-操作成功
     * 1-操作失败
     * 2-Setting/Data无效 （密码无效、写入参数无效）
     * 3-写入失败（没有写入权限）
     * 4-authorization failed
     * 5-connected time out
     * 6-only support MidarelBeacon
     * 7-not support
     */
    public static final int SUCCESS = 0;
    /**
     * Result codes passed as the error argument. onConnectionStateChange can also pass a raw GATT
     * status through unchanged.
     */
    public static final int FAILURE = 1;
    public static final int SETTING_DATA_INVALID = 2;
    public static final int WRITE_NOT_PERMITTED = 3;
    public static final int AUTHORIZATION_FAILED = 4;
    /**
     * Reported by TimeOutRunnable when the link has not come up 20 seconds after connect().
     */
    public static final int CONNECTED_TIME_OUT = 5;
    /**
     * Reported by connect() and writeBaseSettings when the hardware model is not A0, B0 or C0.
     */
    public static final int ERROR_BEACON_MODEL = 6;
    /**
     * Reported when the firmware test in MidarelUtils (isAbove2_3, isAbove3_0 or isAbove3_1,
     * depending on the operation) fails.
     */
    public static final int NOT_SUPPORT = 7;

    /**
     * 连接状态及各项操作的回调，结果码见上方常量。
     * onConnectedState 的 newState: 0-连接, 1-断开。
     */
    public interface BeaconConnectionCallback {
        /**
         * SUCCESS with the CONNECTED state is delivered only after the whole connect chain
         * finishes, not when the link first comes up.
         */
        void onConnectedState(Beacon beacon, int newState, int error);

        void onReloadSensorData(Beacon beacon, int error);

        void onResetAcceleratorCount(Beacon beacon, int error);

        void onResetToFactorySettings(Beacon beacon, int error);

        void onWritePassword(Beacon beacon, int error);

        void onWriteBaseSetting(Beacon beacon, int error);

        void onWirteSensorSetting(Beacon beacon, int error);

        void onWriteProximityUUID(Beacon beacon, int error);

        void onWriteMajorMinor(Beacon beacon, int error);

        /**
         * value is the 24-bit little-endian count from the accelerometer characteristic.
         */
        void onUpdateAccelerometerCount(Beacon beacon, int value);

        /**
         * d is null when the high raw byte is 0xff.
         */
        void onUpdateLightData(Beacon beacon, Double d);

        void onUpdateMovingState(Beacon beacon, Beacon.MovingState movingState);

        /**
         * value is null when the raw byte is 0xff, otherwise 0 to 254.
         */
        void onUpdateTemperatureData(Beacon beacon, Integer value);

        void onRequireWritePermission(Beacon beacon, int error);

        void onDisablePassword(Beacon beacon, int error);

        void onEnableIBeacon(Beacon beacon, int error);

        void onDisableIBeacon(Beacon beacon, int error);

        void onEnableAliBeacon(Beacon beacon, int error);

        void onDisableAliBeacon(Beacon beacon, int error);

        void onEnableBackgroundEnhancement(Beacon beacon, int error);

        void onDisableBackgroundEnhancement(Beacon beacon, int error);

        void onWriteBroadcastKey(Beacon beacon, int error);

        void onWriteSecureBroadcastInterval(Beacon beacon, int error);

        void onFlashLightWitCommand(Beacon beacon, int error);
    }

    /**
     * Creates a connection to the given beacon.
     * Throw MidarelException when a param is null.
     *
     * @param context  Context
     * @param beacon   Midarel device.
     * @param callback Callback for connection and operation results.
     * @throws MidarelException
     */
    public MidarelBeaconConnection(Context context, Beacon beacon, BeaconConnectionCallback callback) throws MidarelException {
        // All three arguments are required. Nothing is connected here; connect() must be called
        // next.
        if (context == null) {
            throw new MidarelException("Context is null");
        }
        if (beacon == null) {
            throw new MidarelException("Beacon is null");
        }
        if (callback == null) {
            throw new MidarelException("BeaconConnectionCallback is null");
        }
        this.callback = callback;
        this.context = context;
        this.beacon = beacon;
        bleHelper = new BluetoothLEHelper(context);
        baseSettings = new BaseSettings();
        sensorSettings = new SensorSettings();
        // The no-argument Handler binds to the calling thread's Looper. The constructor must
        // therefore run on a thread that has one, and the timeout runnables run on that thread.
        this.handler = new Handler();
        this.timeOutRunnable = new TimeOutRunnable();
        this.connectTimeOutRunnable = new ConnectTimeOutRunnable();
        // Model and firmware are read once here, so later changes to the Beacon object do not
        // affect the model checks.
        hardwareModel = beacon.getHardwareModelName();
        firmwareVersion = beacon.getFirmwareVersion();
    }

    /**
     * Connect to the device.
     * Call back to onConnectedState method
     */
    public void connect() {

        // Unsupported models fail before any Bluetooth work. Like every result here, this is
        // delivered through the callback, not a return value.
        if (!isA0Model() && !isB0Model() && !isC0Model()) {
            callback.onConnectedState(beacon, Beacon.CONNECTED, ERROR_BEACON_MODEL);
            return;
        }

        // Failures of initialize and of the connect request are reported synchronously on the
        // calling thread.
        if (!bleHelper.initialize()) {
            callback.onConnectedState(beacon, Beacon.CONNECTED, FAILURE);
            if (Logger.DEBUG) {
                Log.d(TAG, "connect---callback connect failure:bleHelper init failure");
            }
            return;
        }

        // Reset so the subscription chain in onDescriptorWrite starts from its first step on every
        // connect attempt.
        descriptorStage = 0;
        // gattCallback receives every later GATT event for this link.
        if (!bleHelper.connect(beacon.getMacAddress(), gattCallback)) {
            callback.onConnectedState(beacon, Beacon.CONNECTED, FAILURE);
            if (Logger.DEBUG) {
                Log.d(TAG, "connect---callback connect failure:bleHelper connect failure");
            }
            return;
        }
        // 连接超时时间为20s
        handler.postDelayed(timeOutRunnable, 20 * 1000);
        if (Logger.DEBUG) {
            Log.d(TAG, "connect timeout---start time out runnable");
        }
    }

    /**
     * Disconnect from the device. The result is called back to onConnectedState.
     */
    public void disconnect() {
        // Cancels a pending connect timeout, so it cannot report CONNECTED_TIME_OUT after the
        // caller has chosen to disconnect.
        handler.removeCallbacks(timeOutRunnable);
        // The DISCONNECTED result comes from close()'s return value. connected is cleared after
        // the callback, so isConnected() still returns true inside it.
        if (close()) {
            callback.onConnectedState(beacon, Beacon.DISCONNECTED, SUCCESS);
            connected = false;
        } else {
            callback.onConnectedState(beacon, Beacon.DISCONNECTED, FAILURE);
        }
    }

    private boolean close() {
        return bleHelper.close();
    }

    /**
     * Check gatt connection state.
     *
     * @return connection state
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * Reset the device to factory settings.
     */
    public void resetToFactorySettings() {

        // Same guard as the other write methods: a beacon whose base settings report password
        // protection needs a successful requireWritePermission first.
        if (beacon.passwordEnabled && !writePermitted) {
            callback.onResetToFactorySettings(beacon, WRITE_NOT_PERMITTED);
            return;
        }

        // The device's answer arrives in onCharacteristicWrite for the work-mode characteristic,
        // which disconnects before reporting success.
        if (!bleHelper.resetToFactorySettings()) {
            callback.onResetToFactorySettings(beacon, FAILURE);
        }
    }

    /**
     * Reset the device accelerometer count to zero.
     */
    public void resetAccelerometerCount() {

        if (beacon.passwordEnabled && !writePermitted) {
            callback.onResetAcceleratorCount(beacon, WRITE_NOT_PERMITTED);
            return;
        }

        // The outcome arrives through the write handler of the accelerator characteristic.
        if (!bleHelper.resetAccelerometerCount()) {
            callback.onResetAcceleratorCount(beacon, FAILURE);
        }
    }

    /**
     * Send new password to the device.
     *
     * @param password The new password
     */
    public void writePassword(String password) {

        if (beacon.passwordEnabled && !writePermitted) {
            callback.onWritePassword(beacon, WRITE_NOT_PERMITTED);
            return;
        }

        // Null is rejected before hashing, so the UTF-8 conversion below never sees null.
        if (password == null) {
            callback.onWritePassword(beacon, SETTING_DATA_INVALID);
            return;
        }

        // The device gets the first 16 bytes of the password's HMAC-SHA512, keyed with the fixed
        // literal below, not the password itself. requireWritePermission hashes the same way, so
        // both must stay in step for a later permission check to match.
        byte[] hmacSHA512Password = new byte[16];

        byte[] bytes_password;
        try {
            bytes_password = password.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            callback.onWritePassword(beacon, SETTING_DATA_INVALID);
            return;
        }
        byte[] hmacSHA512 = MidarelUtils.HMacSHA512(bytes_password,
                "CtKnQ8BVb3C2khd6HQv6FFBuoHzxWi");
        // HMAC-SHA512 yields 64 bytes; only bytes 0 to 15 are kept.
        System.arraycopy(hmacSHA512, 0, hmacSHA512Password, 0, 16);
        if (!bleHelper.updateWritePassword(hmacSHA512Password)) {
            callback.onWritePassword(beacon, FAILURE);
        }
        // Cleared so the next password-characteristic result is reported through onWritePassword
        // rather than onDisablePassword.
        passwordDisabling = false;
        return;
    }

    /**
     * Send new password to the device.
     *
     * @param password The new password
     */
    public void writePassword(byte[] password) {

        // Same steps as the String overload, but the given bytes are hashed directly with no UTF-8
        // conversion.
        if (beacon.passwordEnabled && !writePermitted) {
            callback.onWritePassword(beacon, WRITE_NOT_PERMITTED);
            return;
        }

        if (password == null) {
            callback.onWritePassword(beacon, SETTING_DATA_INVALID);
            return;
        }

        byte[] hmacSHA512Password = new byte[16];

        byte[] hmacSHA512 = MidarelUtils.HMacSHA512(password,
                "CtKnQ8BVb3C2khd6HQv6FFBuoHzxWi");
        System.arraycopy(hmacSHA512, 0, hmacSHA512Password, 0, 16);
        if (!bleHelper.updateWritePassword(hmacSHA512Password)) {
            callback.onWritePassword(beacon, FAILURE);
        }
        passwordDisabling = false;
        return;
    }

    /**
     * Disable the password.
     */
    public void disablePassword() {
        if (beacon.passwordEnabled && !writePermitted) {
            callback.onDisablePassword(beacon, WRITE_NOT_PERMITTED);
            return;
        }
        // Set before the write so onCharacteristicWrite routes the result to onDisablePassword. It
        // is reset on an immediate failure so that a later writePassword result goes to the right
        // callback.
        passwordDisabling = true;
        // The password characteristic receives a 16-byte array of zeros instead of a hash.
        byte[] emptyByte = new byte[16];
        if (!bleHelper.updateWritePassword(emptyByte)) {
            passwordDisabling = false;
            callback.onDisablePassword(beacon, FAILURE);
        }
        return;
    }


    /**
     * Give a password to get the write authority.
     *
     * @param password The password
     */
    public void requireWritePermission(String password) {

        // There is no passwordEnabled check, because this is the call that grants permission. The
        // password is hashed exactly as in writePassword. The answer arrives on the check-password
        // characteristic: success sets writePermitted, and GATT_WRITE_NOT_PERMITTED becomes
        // AUTHORIZATION_FAILED.
        byte[] hmacSHA512Password = new byte[16];

        byte[] bytes_password;
        try {
            bytes_password = password.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            callback.onRequireWritePermission(beacon, FAILURE);
            return;
        }

        byte[] hmacSHA512 = MidarelUtils.HMacSHA512(bytes_password,
                "CtKnQ8BVb3C2khd6HQv6FFBuoHzxWi");
        System.arraycopy(hmacSHA512, 0, hmacSHA512Password, 0, 16);
        if (!bleHelper.requireWritePermission(hmacSHA512Password)) {
            callback.onRequireWritePermission(beacon, FAILURE);
        }

    }

    /**
     * Give a password to get the write authority.
     *
     * @param password The password
     */
    public void requireWritePermission(byte[] password) {

        // Byte-array form; the bytes are hashed as given, with no encoding step.
        byte[] hmacSHA512Password = new byte[16];

        byte[] hmacSHA512 = MidarelUtils.HMacSHA512(password,
                "CtKnQ8BVb3C2khd6HQv6FFBuoHzxWi");
        System.arraycopy(hmacSHA512, 0, hmacSHA512Password, 0, 16);
        if (!bleHelper.requireWritePermission(hmacSHA512Password)) {
            callback.onRequireWritePermission(beacon, FAILURE);
        }

    }


    /**
     * Set a new base setting to a beacon.
     *
     * @param settings The new setting
     */
    public void writeBaseSettings(BaseSettings settings) {

        if (beacon.passwordEnabled && !writePermitted) { //Write Setting: Write Not Permitted.
            callback.onWriteBaseSetting(beacon, WRITE_NOT_PERMITTED);
            return;
        }

        byte[] value;
        // Payload size depends on the model: A0 sends 6 bytes, B0 and C0 send 4.
        // baseSettingsToBytes fills bytes 4 and 5 only for A0.
        if (isA0Model()) {
            value = new byte[6];
        } else if (isB0Model() || isC0Model()) {
            value = new byte[4];
        } else { //Write Base Setting: Error Beacon Model.
            callback.onWriteBaseSetting(beacon, ERROR_BEACON_MODEL);
            return;
        }

        // Validation fills UNKNOWN fields of the caller's own settings object from baseSettings
        // and records that object as pending.
        if (!validateBaseSettings(settings)) {  //Write Base Setting: Setting/Data Invalid.
            callback.onWriteBaseSetting(beacon, SETTING_DATA_INVALID);
            return;
        }
        baseSettingsToBytes(settings, value);
        // On success onCharacteristicWrite makes the pending object the current baseSettings and
        // the beacon's.
        if (!bleHelper.writeBaseSettings(value)) {  //Write Base Setting: Failure.
            callback.onWriteBaseSetting(beacon, FAILURE);
        }
    }

    /**
     * Set a new Midarel setting to a beacon.
     *
     * @param settings The new setting
     */
    public void writeSensorSettings(SensorSettings settings) {

        if (beacon.passwordEnabled && !writePermitted) { //Write Setting: Write Not Permitted.
            callback.onWirteSensorSetting(beacon, WRITE_NOT_PERMITTED);
            return;
        }

        // The sensor payload is 6 bytes for every model, and no model check is made.
        byte[] value = new byte[6];
        if (!validateSensorSettings(settings)) {  //Write Setting: Setting/Data Invalid.
            callback.onWirteSensorSetting(beacon, SETTING_DATA_INVALID);
            return;
        }
        sensorSettingsToBytes(settings, value);
        if (!bleHelper.writeSensoSettings(value)) {  //Write Setting: Failure.
            callback.onWirteSensorSetting(beacon, FAILURE);
        }

    }

    /**
     * Set a proximity UUID to a beacon.
     *
     * @param proximityUUID The UUID of many beacons.
     */
    public void writeProximityUUID(String proximityUUID) {
        // Stored before any check; only a confirmed write copies it to the beacon.
        this.proximityUuid = proximityUUID;
        if (beacon.passwordEnabled && !writePermitted) {
            callback.onWriteProximityUUID(beacon, WRITE_NOT_PERMITTED);
            return;
        }
        // 16 bytes hold the 32 hex digits. isValidUuid runs first because uuidToBytes copies
        // whatever length HexString2Bytes returns.
        byte[] proximityUUIDByte = new byte[16];
        if (!isValidUuid(proximityUUID)) {
            callback.onWriteProximityUUID(beacon, SETTING_DATA_INVALID);
            return;
        }
        if (!uuidToBytes(proximityUUID, proximityUUIDByte)) {
            callback.onWriteProximityUUID(beacon, SETTING_DATA_INVALID);
            return;
        }
        if (!bleHelper.writeProximityUUID(proximityUUIDByte)) {
            callback.onWriteProximityUUID(beacon, FAILURE);
        }
    }

    /**
     * Set a major and a minor to a beacon.
     *
     * @param major
     * @param minor
     */
    public void writeMajorMinor(int major, int minor) {
        // Stored for onCharacteristicWrite, which copies them to the beacon only on success.
        this.major = major;
        this.minor = minor;
        if (beacon.passwordEnabled && !writePermitted) {
            callback.onWriteMajorMinor(beacon, WRITE_NOT_PERMITTED);
            return;
        }
        // Each value must fit 0 to 65535 and is sent big-endian in two bytes.
        byte[] majorMinorBytes = new byte[4];
        if (!isValidMajorMinor(major, minor)) {
            callback.onWriteMajorMinor(beacon, SETTING_DATA_INVALID);
            return;
        }
        majorMinorToBytes(major, minor, majorMinorBytes);
        if (!bleHelper.writeMajorMinor(majorMinorBytes)) {
            callback.onWriteMajorMinor(beacon, FAILURE);
        }

    }

    /**
     * Reload sensor data, such as temperature and light.
     */
    public void reloadSensorData() {
        if (beacon.passwordEnabled && !writePermitted) {
            callback.onReloadSensorData(beacon, WRITE_NOT_PERMITTED);
            return;
        }

        // The result arrives through the write handler of the force-update characteristic.
        if (!bleHelper.reloadMidarelData()) {
            callback.onReloadSensorData(beacon, FAILURE);
        }
    }

    public void disableIBeacon() {

        // Allowed only when MidarelUtils.isAbove3_0 accepts the beacon.
        if (!MidarelUtils.isAbove3_0(beacon)) {
            callback.onDisableIBeacon(beacon, NOT_SUPPORT);
            return;
        }

        // Stored before the permission check so the write handler knows whether to answer
        // onEnableIBeacon or onDisableIBeacon.
        iBeaconEnabled = false;
        if (beacon.passwordEnabled && !writePermitted) { //Write Setting: Write Not Permitted.
            callback.onDisableIBeacon(beacon, WRITE_NOT_PERMITTED);
            return;
        }
        // One byte: disabling sends 0 and enableIBeacon sends 1, both through
        // bleHelper.enableIBeacon.
        byte[] value = new byte[1];
        value[0] = (byte) 0;
        if (!bleHelper.enableIBeacon(value)) {
            callback.onDisableIBeacon(beacon, FAILURE);
        }
    }

    public void enableIBeacon() {

        if (!MidarelUtils.isAbove3_0(beacon)) {
            callback.onEnableIBeacon(beacon, NOT_SUPPORT);
            return;
        }

        iBeaconEnabled = true;
        if (beacon.passwordEnabled && !writePermitted) { //Write Setting: Write Not Permitted.
            callback.onEnableIBeacon(beacon, WRITE_NOT_PERMITTED);
            return;
        }
        byte[] value = new byte[1];
        value[0] = (byte) 1;
        if (!bleHelper.enableIBeacon(value)) {
            callback.onEnableIBeacon(beacon, FAILURE);
        }
    }


    /**
     * Shares applyAliBeacon with disableAliBeacon. The flag is stored first so both that method
     * and the write handler pick the matching enable or disable callback.
     */
    public void enableAliBeacon() {
        aliBeaconEnabled = true;
        applyAliBeacon(aliBeaconEnabled);
    }

    public void disableAliBeacon() {
        aliBeaconEnabled = false;
        applyAliBeacon(aliBeaconEnabled);
    }

    /**
     * Requires isAbove3_1. Each early exit answers on the enable or disable callback that matches
     * enabled.
     */
    private void applyAliBeacon(boolean enabled) {
        if (!MidarelUtils.isAbove3_1(beacon)) {
            if (enabled) {
                callback.onEnableAliBeacon(beacon, NOT_SUPPORT);
            } else {
                callback.onDisableAliBeacon(beacon, NOT_SUPPORT);
            }
            return;
        }
        if (beacon.passwordEnabled && !writePermitted) { //Write Setting: Write Not Permitted.
            if (enabled) {
                callback.onEnableAliBeacon(beacon, WRITE_NOT_PERMITTED);
            } else {
                callback.onDisableAliBeacon(beacon, WRITE_NOT_PERMITTED);
            }
            return;
        }
        // Single-byte payload: 1 to enable, 0 to disable.
        byte[] value = new byte[1];

        if (enabled) {
            value[0] = (byte) 1;
        } else {
            value[0] = (byte) 0;
        }

        if (!bleHelper.enableAliBeacon(value)) {
            if (enabled) {
                callback.onEnableAliBeacon(beacon, FAILURE);
            } else {
                callback.onDisableAliBeacon(beacon, FAILURE);
            }
        }
    }

    /**
     * Shares applyBackgroundEnhancement with the disable method. The stored flag later selects the
     * callback in onCharacteristicWrite.
     */
    public void enableBackgroundEnhancement() {
        backgroundEnhancementEnabled = true;
        applyBackgroundEnhancement(backgroundEnhancementEnabled);
    }

    public void disableBackgroundEnhancement() {
        backgroundEnhancementEnabled = false;
        applyBackgroundEnhancement(backgroundEnhancementEnabled);
    }

    /**
     * Same checks and one-byte encoding as applyAliBeacon, sent through
     * bleHelper.enableBackgroundEnhancement.
     */
    private void applyBackgroundEnhancement(boolean enabled) {
        if (!MidarelUtils.isAbove3_1(beacon)) {
            if (enabled) {
                callback.onEnableBackgroundEnhancement(beacon, NOT_SUPPORT);
            } else {
                callback.onDisableBackgroundEnhancement(beacon, NOT_SUPPORT);
            }
            return;
        }
        if (beacon.passwordEnabled && !writePermitted) { // Write Setting: Write Not Permitted.
            if (enabled) {
                callback.onEnableBackgroundEnhancement(beacon, WRITE_NOT_PERMITTED);
            } else {
                callback.onDisableBackgroundEnhancement(beacon, WRITE_NOT_PERMITTED);
            }
            return;
        }
        byte[] value = new byte[1];

        if (enabled) {
            value[0] = (byte) 1;
        } else {
            value[0] = (byte) 0;
        }

        if (!bleHelper.enableBackgroundEnhancement(value)) {
            if (enabled) {
                callback.onEnableBackgroundEnhancement(beacon, FAILURE);
            } else {
                callback.onDisableBackgroundEnhancement(beacon, FAILURE);
            }
        }
    }

    /**
     * Write new keys to the Midarel devices.
     *
     * @param key 40 hex chars, or a 90-char encrypted key that carries an expiry time.
     */
    public void writeBroadcastKey(String key) {

        // Checks run in this order: firmware 3.0 or above, write permission, then a key length of
        // exactly 40 or 90 characters.
        if (!MidarelUtils.isAbove3_0(beacon)) {
            callback.onWriteBroadcastKey(beacon, NOT_SUPPORT);
            return;
        }

        if (beacon.passwordEnabled && !writePermitted) { //Write Setting: Write Not Permitted.
            callback.onWriteBroadcastKey(beacon, WRITE_NOT_PERMITTED);
            return;
        }

        if (key == null || key == null || ((key.length() != 40) && (key.length() != 90))) {
            callback.onWriteBroadcastKey(beacon, SETTING_DATA_INVALID);
            return;
        }
        int keyLen = key.length();
        // For a 90-character key, the first two characters are skipped and the remaining 88 are
        // decrypted. The decrypted text must hold 40 key characters followed by a hex expiry.
        if (keyLen == 90) {
            String decryptKey = MidarelUtils.decrypt_AES_256(key.substring(2, keyLen), "password");
            if(decryptKey == null){
                callback.onWriteBroadcastKey(beacon, SETTING_DATA_INVALID);
                return;
            }
            // The text after index 40 is hex seconds. For example, "64" gives 100 s, compared as
            // 100000 ms with the current time, so that key would be rejected as expired.
            Long endDate = Long.valueOf(Integer.parseInt(decryptKey.substring(40, decryptKey.length()), 16));
            if (System.currentTimeMillis() > endDate * 1000) {
                callback.onWriteBroadcastKey(beacon, SETTING_DATA_INVALID);
                return;
            }
            // Only the 40-character key continues; the expiry is never sent.
            key = decryptKey.substring(0, 40);
        }

        // Detects forty '0' characters so the success handler can set beacon.secretEnabled false
        // instead of true.
        Pattern pattern = Pattern.compile("[0]{40}");
        Matcher matcher = pattern.matcher(key);
        if (matcher.matches()) {
            zeroBroadcastKey = true;
        } else {
            zeroBroadcastKey = false;
        }
        // 40 hex digits must become exactly 20 bytes; any other result is rejected.
        byte[] secretKeyBytes = MidarelUtils.HexString2Bytes(key);
        if (secretKeyBytes == null || secretKeyBytes.length != 20) {  //Write Broadcast Key: Setting/Data Invalid.
            callback.onWriteBroadcastKey(beacon, SETTING_DATA_INVALID);
            return;
        }
        if (!bleHelper.writeBroadcastKey(secretKeyBytes)) {  //Write Failure.
            callback.onWriteBroadcastKey(beacon, FAILURE);
        }
    }

    public void writeSecureBroadcastInterval(SecureBroadcastInterval interval) {

        // Requires isAbove2_3.
        if (!MidarelUtils.isAbove2_3(beacon)) {
            callback.onWriteSecureBroadcastInterval(beacon, NOT_SUPPORT);
            return;
        }

        // DISABLED is accepted only for hardware B0 with firmware "2.3"; other devices get
        // SETTING_DATA_INVALID.
        if (interval == SecureBroadcastInterval.DISABLED) {
            if (!(beacon.hardwareModelName.equals("B0") && beacon.firmwareVersion.equals("2.3"))) {
                //Write Setting: Setting/Data Invalid.
                callback.onWriteSecureBroadcastInterval(beacon, SETTING_DATA_INVALID);
                return;
            }
        }

        // Stored before the permission check; onCharacteristicWrite copies it to the beacon on
        // success.
        secureBroadcastInterval = interval;

        if (beacon.passwordEnabled && !writePermitted) { //Write Setting: Write Not Permitted.
            callback.onWriteSecureBroadcastInterval(beacon, WRITE_NOT_PERMITTED);
            return;
        }

        // The device takes a 20-byte value. Only bytes 0 to 3 are filled and the rest stay 0.
        byte[] value = new byte[20];
        if (secureBroadcastInterval == SecureBroadcastInterval.UNKNOWN) {
            callback.onWriteSecureBroadcastInterval(beacon, SETTING_DATA_INVALID);
            return;
        }
        secureBroadcastIntervalToBytes(interval, value);
        if (!bleHelper.writeSecureBroadcastInterval(value)) {
            callback.onWriteSecureBroadcastInterval(beacon, FAILURE);
        }
    }


    /**
     * Requires isAbove3_1. It sends the 3-byte command 0, flash_radio, flash_times, and the result
     * arrives through the LED characteristic write.
     */
    public void flashLightWitCommand(byte flash_radio, byte flash_times) {

        if (!MidarelUtils.isAbove3_1(beacon)) {
            callback.onFlashLightWitCommand(beacon, NOT_SUPPORT);
            return;
        }

        if (beacon.passwordEnabled && !writePermitted) { //Write Setting: Write Not Permitted.
            callback.onFlashLightWitCommand(beacon, WRITE_NOT_PERMITTED);
            return;
        }
        byte[] ledCommand = new byte[3];

        flashCommandToBytes(flash_radio, flash_times, ledCommand);

        if (!bleHelper.flashLightWitCommand(ledCommand)) {
            callback.onFlashLightWitCommand(beacon, FAILURE);
        }
    }


    /**
     * These getters return the live field objects, not copies, so callers see later reads and
     * confirmed writes.
     */
    protected BaseSettings getBaseSettings() {
        return baseSettings;
    }

    protected SensorSettings getSensorSettings() {
        return sensorSettings;
    }

    /**
     * UNKNOWN means keep the device's current value, taken from baseSettings. Transmit power is
     * checked against model limits by enum order: A0 up to LEVEL2, B0 up to LEVEL7, and no limit
     * for C0.
     */
    private boolean validateBaseSettings(BaseSettings settings) {
        TransmitPower transmitPower = settings.getTransmitPower();
        if (TransmitPower.UNKNOWN == transmitPower) {
            settings.setTransmitPower(baseSettings.getTransmitPower());
        } else {
            if (isA0Model() && transmitPower.compareTo(TransmitPower.LEVEL2) > 0) {
                return false;
            }
            if (isB0Model() && transmitPower.compareTo(TransmitPower.LEVEL7) > 0) {
                return false;
            }
        }
        if (AdvertisingInterval.UNKNOWN == settings.getAdvertisingInterval()) {
            settings.setAdvertisingInterval(baseSettings.getAdvertisingInterval());
        }

        if (EnergySavingMode.UNKNOWN == settings.getEnergySavingMode()) {
            settings.setEnergySavingMode(baseSettings.getEnergySavingMode());
        }

        // Integer.MAX_VALUE marks measured power as unset. Any other value must fit a signed byte,
        // -128 to 127, because it is sent as one byte.
        if (Integer.MAX_VALUE == settings.getMeasuredPower()) {
            settings.setMeasuredPower(baseSettings.getMeasuredPower());
        } else if (-128 > settings.getMeasuredPower() || settings.getMeasuredPower() > 127) {
            return false;
        }
        // Recorded only after every check passes; onCharacteristicWrite promotes it on success.
        pendingBaseSettings = settings;
        return true;
    }

    private boolean validateSensorSettings(SensorSettings settings) {

        // -2 marks an interval as unset and takes the current value, and 0 is accepted as is. Any
        // other value must be 1000 to 65535 (0x00FFFF) to fit the two bytes it is sent in; for
        // example, 999 fails and 1000 passes.
        int value = settings.getTemperatureSamplingInterval();
        if (value == -2) {
            settings.setTemperatureSamplingInterval(sensorSettings.getTemperatureSamplingInterval());
        } else if (value != 0 && (1000 > value || value > 0x00FFFF)) {
            return false;
        }
        value = settings.getLightSamplingInterval();
        if (value == -2) {
            settings.setLightSamplingInterval(sensorSettings.getLightSamplingInterval());
        } else if (value != 0 && (1000 > value || value > 0x00FFFF)) {
            return false;
        }

        if (AccelerometerSensitivity.UNKNOWN == settings.getAccelerometerSensitivity()) {
            settings.setAccelerometerSensitivity(sensorSettings.getAccelerometerSensitivity());
        }
        pendingSensorSettings = settings;
        return true;
    }

    /**
     * Checks that the length is 36, that dashes sit at indexes 8, 13, 18 and 23, and that every
     * character is 0-9, a-f in either case, or '-'.
     */
    private boolean isValidUuid(String uuid) {
        if (uuid.length() != 36) {
            return false;
        }
        if (uuid.charAt(8) == '-' && uuid.charAt(13) == '-' && uuid.charAt(18) == '-' && uuid.charAt(23) == '-') {
            String low_uuid = uuid.toLowerCase();
            for (int i = 0; i < low_uuid.length(); i++) {
                if ((low_uuid.charAt(i) < 'a' || low_uuid.charAt(i) > 'f') && (low_uuid.charAt(i) > '9' || low_uuid.charAt(i) < '0') && low_uuid.charAt(i) != '-') {
                    return false;
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Each value must fit an unsigned 16-bit field.
     */
    private boolean isValidMajorMinor(int major, int minor) {
        if (major > 65535 || major < 0) {
            return false;
        }
        if (minor > 65535 || minor < 0) {
            return false;
        }
        return true;
    }

    /**
     * Enum ordinals are sent as the byte values, so reordering the TransmitPower,
     * AdvertisingInterval or EnergySavingMode constants changes what the device receives.
     */
    private void baseSettingsToBytes(BaseSettings settings, byte bytes[]) {
        bytes[0] = (byte) settings.getTransmitPower().ordinal();
        bytes[1] = (byte) settings.getAdvertisingInterval().ordinal();
        bytes[2] = (byte) settings.getEnergySavingMode().ordinal();
        // Measured power goes out as a signed byte, for example -59 as 0xC5. The MAX_VALUE branch
        // falls back to the device's current value.
        if (settings.getMeasuredPower() != Integer.MAX_VALUE) {
            bytes[3] = (byte) settings.getMeasuredPower();
        } else {
            bytes[3] = (byte) baseSettings.getMeasuredPower();
        }
        // The A0 payload has two extra bytes with the fixed values 0 and 7.
        if (isA0Model()) {
            bytes[4] = 0;
            bytes[5] = 7;
        }
    }

    /**
     * Each interval goes out little-endian, low byte first: 1000 (0x03E8) becomes E8 03. A value
     * of -2 takes the current sensorSettings value, as in validation.
     */
    private void sensorSettingsToBytes(SensorSettings settings, byte[] bytes) {
        if (settings.getTemperatureSamplingInterval() != -2) {
            bytes[0] = (byte) (settings.getTemperatureSamplingInterval() & 0xFF);
            bytes[1] = (byte) ((settings.getTemperatureSamplingInterval() >> 8) & 0xFF);
        } else {
            bytes[0] = (byte) (sensorSettings.getTemperatureSamplingInterval() & 0xFF);
            bytes[1] = (byte) ((sensorSettings.getTemperatureSamplingInterval() >> 8) & 0xFF);
        }
        if (settings.getLightSamplingInterval() != -2) {
            bytes[2] = (byte) (settings.getLightSamplingInterval() & 0xFF);
            bytes[3] = (byte) ((settings.getLightSamplingInterval() >> 8) & 0xFF);
        } else {
            bytes[2] = (byte) (sensorSettings.getLightSamplingInterval() & 0xFF);
            bytes[3] = (byte) ((sensorSettings.getLightSamplingInterval() >> 8) & 0xFF);
        }
        // Byte 4 carries the sensitivity code and byte 5 is 0. The read path decodes bytes 4 and 5
        // together as one 16-bit value.
        bytes[4] = AccelerometerSensitivity.getAccelerometerSensitivityValue(settings.getAccelerometerSensitivity());
        bytes[5] = 0;
    }

    /**
     * Byte 0 is always 0, followed by the two caller bytes unchanged.
     */
    private void flashCommandToBytes(byte flash_radio, byte flash_times, byte[] bytes) {
        bytes[0] = (byte) 0;
        bytes[1] = flash_radio;
        bytes[2] = flash_times;
    }

    /**
     * Removing the dashes leaves 32 hex digits, which is 16 bytes. A null from HexString2Bytes is
     * reported as invalid data.
     */
    private boolean uuidToBytes(String uuid, byte[] proximityUUIDByte) {
        String id = uuid.replace("-", "");
        byte[] bytes = MidarelUtils.HexString2Bytes(id);
        if (bytes == null) {
            return false;
        }
        System.arraycopy(bytes, 0, proximityUUIDByte, 0, bytes.length);
        return true;
    }

    /**
     * Big-endian, unlike the sensor and secure-interval encodings: major 4660 (0x1234) and minor 1
     * give 12 34 00 01.
     */
    private void majorMinorToBytes(int major, int minor, byte[] majorMinorBytes) {
        majorMinorBytes[0] = (byte) ((major >> 8) & 0xFF);
        majorMinorBytes[1] = (byte) (major & 0xFF);
        majorMinorBytes[2] = (byte) ((minor >> 8) & 0xFF);
        majorMinorBytes[3] = (byte) (minor & 0xFF);
    }

    /**
     * Little-endian 32-bit: an interval of 60 (0x3C) gives 3C 00 00 00, and the read path rebuilds
     * the value the same way.
     */
    private void secureBroadcastIntervalToBytes(SecureBroadcastInterval interval, byte[] value) {
        int secureBroadcastIntervalInt = MidarelUtils.getSecureBroadcastIntervalInt(interval);
        value[0] = (byte) (secureBroadcastIntervalInt & 0xFF);
        value[1] = (byte) ((secureBroadcastIntervalInt >> 8) & 0xFF);
        value[2] = (byte) ((secureBroadcastIntervalInt >> 16) & 0xFF);
        value[3] = (byte) ((secureBroadcastIntervalInt >> 24) & 0xFF);
    }

    /**
     * Plain string comparisons on the model name copied at construction.
     */
    private boolean isA0Model() {
        return hardwareModel.equals("A0");
    }

    private boolean isB0Model() {
        return hardwareModel.equals("B0");
    }

    private boolean isC0Model() {
        return hardwareModel.equals("C0");
    }

    /**
     * byte1 is the high byte. Its upper nibble (byte1 / 16, integer division) is a power-of-two
     * exponent, and its lower nibble joins the low nibble of byte2 as an 8-bit mantissa. Example:
     * byte1 0x23, byte2 0x05 gives 2^2 * (3*16 + 5) * 0.045 = 4 * 53 * 0.045 = 9.54.
     */
    static double rawToLightValue(int byte1, int byte2) {
        return Math.pow(2, byte1 / 16) * (byte1 % 16 * 16 + byte2 % 16) * 0.045;
    }

    /**
     * Null-safe minimum-length check, used before indexing any characteristic value.
     */
    private static boolean hasLength(byte[] value, int length) {
        return value != null && value.length >= length;
    }

    /**
     * Posted 20 s after connect(). If the link has not come up, it closes the connection and
     * reports CONNECTED_TIME_OUT; once the device answers, onConnectionStateChange removes it.
     */
    class TimeOutRunnable implements Runnable {
        @Override
        public void run() {
            if (!connected) {
                close();
                callback.onConnectedState(beacon, Beacon.CONNECTED, CONNECTED_TIME_OUT);
                if (Logger.DEBUG) {
                    Log.d(TAG, "TimeOutRunnable---callback connect failure:connect time out");
                }
            }
        }
    }

    /**
     * Makes the same check as TimeOutRunnable but closes without any callback.
     * onConnectionStateChange removes it together with the other timeout.
     */
    class ConnectTimeOutRunnable implements Runnable {
        @Override
        public void run() {
            if (!connected) {
                close();
                if (Logger.DEBUG) {
                    Log.d(TAG, "ConnectTimeOutRunnable---callback connect failure:connect time out");
                }
            }
        }
    }


    /**
     * Each handler identifies an event by characteristic or descriptor UUID and routes it to one
     * BeaconConnectionCallback method. Results of writes started above arrive in
     * onCharacteristicWrite.
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // If GATT failure happened, callback will call failure-callback. If not, callback will call success-callback.
            handler.removeCallbacks(timeOutRunnable);
            // Both timeouts stop at the first state change, whatever it is. From here on the
            // connect chain is driven only by GATT events.
            handler.removeCallbacks(connectTimeOutRunnable);
            if (Logger.DEBUG) {
                Log.d(TAG, "connect timeout---stop time out runnable");
            }


            // When the link is up, the chain continues with service discovery; connected stays
            // false until the chain ends.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    gatt.discoverServices();
                }
                // A disconnect with GATT_SUCCESS is reported as DISCONNECTED with SUCCESS and
                // clears connected.
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    connected = false;
                    callback.onConnectedState(beacon, Beacon.DISCONNECTED, SUCCESS);
                    if (Logger.DEBUG) {
                        Log.d(TAG, "onConnectionStateChange---callback disconnect success");
                    }

                }
            } else {
                // GATT_FAILURE reports FAILURE on the callback for whichever state was reached.
                if (status == BluetoothGatt.GATT_FAILURE) {
                    connected = false;
                    if (newState == BluetoothProfile.STATE_CONNECTED) {  //Connect Failure.
                        callback.onConnectedState(beacon, Beacon.CONNECTED, FAILURE);
                        if (Logger.DEBUG) {
                            Log.d(TAG, "onConnectionStateChange---callback connect failure");
                        }
                    }
                    if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // Disconnect Failure: Failure
                        callback.onConnectedState(beacon, Beacon.DISCONNECTED, FAILURE);
                        if (Logger.DEBUG) {
                            Log.d(TAG, "onConnectionStateChange---callback disconnect failure");
                        }
                    }

                } else if(status == 133){
                    // Status 133 is reported as a connect FAILURE whatever newState is.
                    connected = false;
                    callback.onConnectedState(beacon, Beacon.CONNECTED, FAILURE);

                } else {
                    // For any other status, a connect event passes the raw status as the error
                    // code and a disconnect event reports code 9.
                    connected = false;
                    if (newState == BluetoothProfile.STATE_CONNECTED) {  //Connect Failure.
                        callback.onConnectedState(beacon, Beacon.CONNECTED, status);
                        if (Logger.DEBUG) {
                            Log.d(TAG, "onConnectionStateChange---callback connect failure");
                        }
                    }
                    if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // Disconnect Failure: Failure
                        callback.onConnectedState(beacon, Beacon.DISCONNECTED, 9);
                        if (Logger.DEBUG) {
                            Log.d(TAG, "onConnectionStateChange---callback disconnect failure");
                        }
                    }
                }
            }


            super.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Discovery must succeed and checkGattServices must accept the services for this model
            // and firmware. The base-settings read then starts, and its result comes to
            // onCharacteristicRead.
            if (BluetoothGatt.GATT_SUCCESS == status) {
                List<BluetoothGattService> services = gatt.getServices();
                if (bleHelper.checkGattServices(hardwareModel, firmwareVersion, services)) {
                    //无法读取基础设置则连接失败
                    if (!bleHelper.getBaseSettings()) {
                        callback.onConnectedState(beacon, Beacon.CONNECTED, FAILURE);
                        // Each connect failure after the link is up closes the gatt object
                        // directly and does not go through disconnect().
                        gatt.close();
                        if (Logger.DEBUG) {
                            Log.d(TAG, "onServicesDiscovered---callback connect failure:no baseSetting char");
                        }
                    }
                } else {
                    callback.onConnectedState(beacon, Beacon.CONNECTED, FAILURE);
                    gatt.close();
                    if (Logger.DEBUG) {
                        Log.d(TAG, "onServicesDiscovered---callback connect failure:no baseSetting or sensorSetting service");
                    }
                }
            } else {
                callback.onConnectedState(beacon, Beacon.CONNECTED, FAILURE);
                gatt.close();
                if (Logger.DEBUG) {
                    Log.d(TAG, "onServicesDiscovered---callback connect failure:get beacon service failure");
                }
            }
            super.onServicesDiscovered(gatt, status);
        }


        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            if (Logger.DEBUG) {
                Log.d(TAG, "onCharacteristicRead---status =" + status);
            }

            // Base settings layout: byte 0 transmit power, 1 advertising interval, 2 energy-saving
            // mode, 3 measured power, 4 password flag. At least 5 bytes are required.
            if (characteristic.getUuid().equals(BluetoothLEHelper.GattInfo.BASE_PARAMS_SETTINGS_UUID)) {
                if (Logger.DEBUG) {
                    Log.d(TAG, "onCharacteristicRead---char is baseSetting");
                }
                byte[] value = characteristic.getValue();
                if (BluetoothGatt.GATT_SUCCESS == status && hasLength(value, 5)) {

                    TransmitPower transmitPower = TransmitPower.getTransmitPower(value[0] & 0xff);
                    baseSettings.setTransmitPower(transmitPower);
                    beacon.transmitPower = transmitPower;
                    AdvertisingInterval advertisingInterval = AdvertisingInterval.getAdvertisingInterval(value[1] & 0xff);
                    baseSettings.setAdvertisingInterval(advertisingInterval);
                    beacon.advertisingInterval = advertisingInterval;

                    baseSettings.setEnergySavingMode(EnergySavingMode.getEnergySavingMode(value[2] & 0xff));
                    // The cast to byte makes the value signed; for example, 0xC5 gives -59.
                    int measuredPower = (byte) (value[3] & 0xff);
                    baseSettings.setMeasuredPower(measuredPower > 127 ? (measuredPower - 256) : measuredPower);
                    // Any nonzero byte 4 marks the beacon as password protected, which turns on
                    // the write guards.
                    beacon.passwordEnabled = value[4] == 0 ? false : true;
                    beacon.baseSettings = baseSettings;
                    // 无传感器设置可读时直接回调连接成功
                    if (!bleHelper.getMidarelSettings()) {
                        // If getMidarelSettings starts a sensor-settings read, connection success
                        // is reported later, from the subscription chain, instead of here.
                        connected = true;
                        callback.onConnectedState(beacon, Beacon.CONNECTED, SUCCESS);
                    }

                } else {
                    callback.onConnectedState(beacon, Beacon.CONNECTED, FAILURE);
                    gatt.close();
                    if (Logger.DEBUG) {
                        Log.d(TAG, "onCharacteristicRead---callback connect failure:get baseSetting failure");
                    }
                }
            } else if (characteristic.getUuid().equals(BluetoothLEHelper.GattInfo.BASE_SECURE_BROADCAST_UUID)) {
                if (Logger.DEBUG) {
                    Log.d(TAG, "onCharacteristicRead---char is dynamic mm");
                }
                byte[] value = characteristic.getValue();
                // This read happens only when getSecureBroadcastRotation starts it at the end of
                // the chain, and its reply completes the connect.
                if (BluetoothGatt.GATT_SUCCESS == status && hasLength(value, 4)) {
                    int byte1 = value[0] & 0xff;    //CAUTION: a byte >= 0x80 is negative, so mask it with 0xff.
                    int byte2 = value[1] & 0xff;
                    int byte3 = value[2] & 0xff;
                    int byte4 = value[3] & 0xff;
                    // Little-endian 32-bit value, so 3C 00 00 00 gives 60, which MidarelUtils maps
                    // to an enum.
                    int broadcastRotation = byte1 + (byte2 << 8) + (byte3 << 16) + (byte4 << 24);
                    beacon.secureBroadcastInterval = MidarelUtils.getSecureBroadcastInterval(broadcastRotation);
                    // connected was already set true in onDescriptorWrite; this is only the final
                    // success report.
                    callback.onConnectedState(beacon, Beacon.CONNECTED, SUCCESS);
                } else {
                    callback.onConnectedState(beacon, Beacon.CONNECTED, FAILURE);
                    gatt.close();
                    if (Logger.DEBUG) {
                        Log.d(TAG, "onCharacteristicRead---callback connect failure:get dynamic mm failure");
                    }
                }
            } else if (characteristic.getUuid().equals(BluetoothLEHelper.GattInfo.SENSO_PARAMS_SETTINGS_UUID)) {
                if (Logger.DEBUG) {
                    Log.d(TAG, "onCharacteristicRead---char is sensorSetting");
                }
                byte[] value = characteristic.getValue();
                // Sensor settings layout: bytes 0-1 temperature interval and 2-3 light interval,
                // both little-endian, then 4-5 accelerometer sensitivity. For example, E8 03 gives
                // 1000.
                if (BluetoothGatt.GATT_SUCCESS == status && hasLength(value, 6)) {
                    sensorSettings.setTemperatureSamplingInterval((value[0] & 0xff) + ((value[1] & 0xff) << 8)); // set temperatureSamplingInterval
                    sensorSettings.setLightSamplingInterval((value[2] & 0xff) + ((value[3] & 0xff) << 8));      // set lightSamplingInterval
                    sensorSettings.setAccelerometerSensitivity(AccelerometerSensitivity.getAccleromerterSensitivity((value[4] & 0xff) + ((value[5] & 0xff) << 8)));
                    beacon.sensorSettings = sensorSettings;
                    // Starts the subscription chain; the temperature descriptor write leads to
                    // onDescriptorWrite at stage 0.
                    bleHelper.listenTemperatureChar();
                } else {
                    callback.onConnectedState(beacon, Beacon.CONNECTED, FAILURE);
                    gatt.close();
                    if (Logger.DEBUG) {
                        Log.d(TAG, "onCharacteristicRead---callback connect failure:get sensoSetting failure");
                    }
                }

            }
            super.onCharacteristicRead(gatt, characteristic, status);
        }


        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            // Each branch matches the characteristic written by one public method and answers that
            // method's callback. Pending values reach the beacon only on GATT_SUCCESS.
            if (characteristic.getUuid().equals(BluetoothLEHelper.GattInfo.SENSO_ACCELERATOR_UUID)) {
                if (BluetoothGatt.GATT_SUCCESS == status) {
                    callback.onResetAcceleratorCount(beacon, SUCCESS);
                } else {
                    callback.onResetAcceleratorCount(beacon, FAILURE);
                }
            } else if (characteristic.getUuid().equals(BluetoothLEHelper.GattInfo.BASE_CHANGE_PWD_UUID)) {

                if (BluetoothGatt.GATT_SUCCESS == status) { //Write Password: Success.
                    // writePassword and disablePassword both write this characteristic.
                    // passwordDisabling decides which callback answers and is cleared either way.
                    if (passwordDisabling) {
                        passwordDisabling = false;
                        callback.onDisablePassword(beacon, SUCCESS);
                    } else {
                        callback.onWritePassword(beacon, SUCCESS);
                    }
                } else {
                    if (passwordDisabling) {
                        passwordDisabling = false;
                        callback.onDisablePassword(beacon, FAILURE);
                    } else {
                        callback.onWritePassword(beacon, FAILURE);
                    }
                }
            } else if (characteristic.getUuid().equals(BluetoothLEHelper.GattInfo.BASE_CHECK_PWD_UUID)) {
                if (BluetoothGatt.GATT_SUCCESS == status) {
                    // The only place write permission is granted.
                    writePermitted = true;
                    callback.onRequireWritePermission(beacon, SUCCESS);
                } else if (status == BluetoothGatt.GATT_WRITE_NOT_PERMITTED) {
                    callback.onRequireWritePermission(beacon, AUTHORIZATION_FAILED);
                } else {
                    callback.onRequireWritePermission(beacon, FAILURE);
                }

            } else if (characteristic.getUuid().equals(BluetoothLEHelper.GattInfo.BASE_PARAMS_SETTINGS_UUID)) {

                if (BluetoothGatt.GATT_SUCCESS == status) {
                    // The pending object validated in writeBaseSettings becomes the current one.
                    baseSettings = pendingBaseSettings;
                    beacon.baseSettings = pendingBaseSettings;
                    callback.onWriteBaseSetting(beacon, SUCCESS);
                } else {
                    callback.onWriteBaseSetting(beacon, FAILURE);
                }
            } else if (characteristic.getUuid().equals(BluetoothLEHelper.GattInfo.SENSO_PARAMS_SETTINGS_UUID)) {
                if (BluetoothGatt.GATT_SUCCESS == status) {
                    sensorSettings = pendingSensorSettings;
                    beacon.sensorSettings = pendingSensorSettings;
                    callback.onWirteSensorSetting(beacon, SUCCESS);
                } else {
                    callback.onWirteSensorSetting(beacon, FAILURE);
                }
            } else if (characteristic.getUuid().equals(BluetoothLEHelper.GattInfo.BASE_UUID_UUID)) {
                if (BluetoothGatt.GATT_SUCCESS == status) {
                    beacon.proximityUUID = proximityUuid;
                    callback.onWriteProximityUUID(beacon, SUCCESS);
                } else {
                    callback.onWriteProximityUUID(beacon, FAILURE);
                }
            } else if (characteristic.getUuid().equals(BluetoothLEHelper.GattInfo.BASE_MAJOR_MINOR_UUID)) {
                if (BluetoothGatt.GATT_SUCCESS == status) {
                    beacon.major = major;
                    beacon.minor = minor;
                    callback.onWriteMajorMinor(beacon, SUCCESS);
                } else {
                    callback.onWriteMajorMinor(beacon, FAILURE);
                }
            } else if (characteristic.getUuid().equals(BluetoothLEHelper.GattInfo.SENSO_FORCE_UPDATE_UUID)) {
                if (BluetoothGatt.GATT_SUCCESS == status) {
                    callback.onReloadSensorData(beacon, SUCCESS);
                } else {
                    callback.onReloadSensorData(beacon, FAILURE);
                }
            } else if (characteristic.getUuid().equals(BluetoothLEHelper.GattInfo.BASE_WORK_MODE_UUID)) {
                if (BluetoothGatt.GATT_SUCCESS == status) {
                    // disconnect() runs first, so the caller sees onConnectedState(DISCONNECTED)
                    // before onResetToFactorySettings(SUCCESS).
                    disconnect();
                    callback.onResetToFactorySettings(beacon, SUCCESS);
                } else {
                    callback.onResetToFactorySettings(beacon, FAILURE);
                }
            } else if (characteristic.getUuid().equals(BluetoothLEHelper.GattInfo.BASE_SECURE_BROADCAST_UUID)) {
                if (BluetoothGatt.GATT_SUCCESS == status) {
                    beacon.secureBroadcastInterval = secureBroadcastInterval;
                    callback.onWriteSecureBroadcastInterval(beacon, SUCCESS);
                } else {
                    callback.onWriteSecureBroadcastInterval(beacon, FAILURE);
                }
            } else if (characteristic.getUuid().equals(BluetoothLEHelper.GattInfo.BASE_ENABLE_IBEACON_UUID)) {
                if (BluetoothGatt.GATT_SUCCESS == status) {
                    // The state recorded by the last enable or disable call decides both the
                    // beacon field and which callback answers.
                    beacon.iBeaconEnabled = iBeaconEnabled;
                    if (iBeaconEnabled) {
                        callback.onEnableIBeacon(beacon, SUCCESS);
                    } else {
                        callback.onDisableIBeacon(beacon, SUCCESS);
                    }
                } else {
                    if (iBeaconEnabled) {
                        callback.onEnableIBeacon(beacon, FAILURE);
                    } else {
                        callback.onDisableIBeacon(beacon, FAILURE);
                    }
                }
            } else if (characteristic.getUuid().equals(BluetoothLEHelper.GattInfo.BASE_ENABLE_ALIBEACON_UUID)) {
                if (BluetoothGatt.GATT_SUCCESS == status) {
                    beacon.aliBeaconEnabled = aliBeaconEnabled;
                    if (aliBeaconEnabled) {
                        callback.onEnableAliBeacon(beacon, SUCCESS);
                    } else {
                        callback.onDisableAliBeacon(beacon, SUCCESS);
                    }
                } else {
                    if (aliBeaconEnabled) {
                        callback.onEnableAliBeacon(beacon, FAILURE);
                    } else {
                        callback.onDisableAliBeacon(beacon, FAILURE);
                    }
                }
            } else if (characteristic.getUuid().equals(BluetoothLEHelper.GattInfo.BASE_ENABLE_BACKGROUND_ENHANCEMENT_UUID)) {
                if (BluetoothGatt.GATT_SUCCESS == status) {
                    beacon.backgroundEnhancementEnabled = backgroundEnhancementEnabled;
                    if (backgroundEnhancementEnabled) {
                        callback.onEnableBackgroundEnhancement(beacon, SUCCESS);
                    } else {
                        callback.onDisableBackgroundEnhancement(beacon, SUCCESS);
                    }
                } else {
                    if (backgroundEnhancementEnabled) {
                        callback.onEnableBackgroundEnhancement(beacon, FAILURE);
                    } else {
                        callback.onDisableBackgroundEnhancement(beacon, FAILURE);
                    }
                }
            } else if (characteristic.getUuid().equals(BluetoothLEHelper.GattInfo.BASE_BROADCAST_KEY_UUID)) {
                if (BluetoothGatt.GATT_SUCCESS == status) {
                    // zeroBroadcastKey, set in writeBroadcastKey, decides secretEnabled: false
                    // after a forty-'0' key, true otherwise.
                    if (zeroBroadcastKey) {
                        beacon.secretEnabled = false;
                        zeroBroadcastKey = false;
                    } else {
                        beacon.secretEnabled = true;
                    }
                    callback.onWriteBroadcastKey(beacon, SUCCESS);
                } else {
                    callback.onWriteBroadcastKey(beacon, FAILURE);
                }
            } else if (characteristic.getUuid().equals(BluetoothLEHelper.GattInfo.SENSO_LED_UUID)) {
                if (BluetoothGatt.GATT_SUCCESS == status) {
                    callback.onFlashLightWitCommand(beacon, SUCCESS);
                } else {
                    callback.onFlashLightWitCommand(beacon, FAILURE);
                }
            }

            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // Handles notifications enabled during connect. Each one updates a beacon field and
            // then reports it, and values shorter than required are ignored.
            if (characteristic.getUuid().equals(BluetoothLEHelper.GattInfo.SENSO_TEMPERATURE_UUID)) {
                byte[] value = characteristic.getValue();
                if (hasLength(value, 1)) {
                    //CAUTION: a byte >= 0x80 is negative, so mask it with 0xff.
                    int temperature = value[0] & 0xff;
                    // 0xff is reported as null; any other byte is passed on as 0 to 254.
                    if (temperature == 0xff) {
                        beacon.temperature = null;
                    } else {
                        beacon.temperature = temperature;
                    }

                    callback.onUpdateTemperatureData(beacon, beacon.temperature);
                }

            } else if (characteristic.getUuid().equals(BluetoothLEHelper.GattInfo.SENSO_BRIGHT_UUID)) {
                byte[] value = characteristic.getValue();
                if (hasLength(value, 2)) {
                    int byte1 = value[0] & 0xff;
                    int byte2 = value[1] & 0xff;
                    // The second byte is the high byte and is passed first to rawToLightValue;
                    // 0xff there is reported as null.
                    if (byte2 == 0xff) {
                        beacon.light = null;
                    } else {
                        beacon.light = rawToLightValue(byte2, byte1);
                    }
                    callback.onUpdateLightData(beacon, beacon.light);
                }
            } else if (characteristic.getUuid().equals(BluetoothLEHelper.GattInfo.SENSO_IS_MOVING_UUID)) {
                byte[] value = characteristic.getValue();

                if (hasLength(value, 1)) {
                    beacon.movingState = Beacon.MovingState.fromCode(value[0] & 0xff);
                    callback.onUpdateMovingState(beacon, beacon.movingState);
                }
            } else if (characteristic.getUuid().equals(BluetoothLEHelper.GattInfo.SENSO_ACCELERATOR_UUID)) {
                byte[] value = characteristic.getValue();
                if (hasLength(value, 3)) {
                    // Three bytes, little-endian: 10 27 00 gives 16 + 39*256 = 10000.
                    int accelerometerCount = (value[0] & 0xff) + ((value[1] & 0xff) << 8) + ((value[2] & 0xff) << 16);
                    beacon.accelerometerCount = accelerometerCount;
                    callback.onUpdateAccelerometerCount(beacon, accelerometerCount);
                }
            }

            super.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            // Only a successful write of the client configuration descriptor advances the stage.
            // Each step enables the next notification, so only one descriptor write is in flight
            // at a time.
            if (descriptor.getUuid().equals(
                    BluetoothLEHelper.GattInfo.CLIENT_CHARACTERISTIC_CONFIG) &&
                    BluetoothGatt.GATT_SUCCESS == status) {
                if (descriptorStage == 0) {
                    descriptorStage = 1;
                    bleHelper.listenBrightnessChar();
                } else if (descriptorStage == 1) {
                    descriptorStage = 2;
                    bleHelper.listenAcceleratorCountChar();
                } else if (descriptorStage == 2) {
                    descriptorStage = 3;
                    bleHelper.listenAcceleratorMovingChar();
                } else if (descriptorStage == 3) {
                    // After the fourth subscription the link counts as connected. If the
                    // secure-broadcast read starts, success is reported from its read result
                    // instead of here.
                    connected = true;
                    if (!bleHelper.getSecureBroadcastRotation()) {
                        callback.onConnectedState(beacon, Beacon.CONNECTED, SUCCESS);
                    }

                    if (Logger.DEBUG) {
                        Log.d(TAG, "onDescriptorWrite---callback connect success");
                    }
                }

            }
            super.onDescriptorWrite(gatt, descriptor, status);
        }
    };

    /**
     * Thrown by the constructor for a null argument. Because it is a non-static inner class,
     * creating one needs an enclosing instance.
     */
    public class MidarelException extends Exception {
        public MidarelException() {
            super();
        }

        public MidarelException(String detailMessage) {
            super(detailMessage);
        }
    }

}
