/*
 * Singleton entry point that configures scanning and connects an app to BeaconService through
 * Android service binding. startService checks BLE support and whether Bluetooth is on, then
 * binds. When the connection arrives, the stored broadcast key map and background mode are pushed
 * into the service, and later changes to either are forwarded directly while it stays bound.
 * Broadcast keys arrive as hex strings, optionally wrapped with an expiry, and are stored as byte
 * arrays keyed by a short id. Scan timings live in static volatile fields shared across the
 * package.
 */
package com.midarel.beacon.kit;

import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.util.Log;

import java.util.HashMap;

public class MidarelBeaconManager {
    public static final String SDK_VERSION = "4.1.0";
    private static final String TAG = MidarelBeaconManager.class.getSimpleName();

    private static MidarelBeaconManager instance = null;
    Context context = null;
    BeaconService beaconService = null;
    /**
     * 0 means unbound, 1 binding requested and 2 bound; bindBeaconService and unbindBeaconService
     * use it to skip repeated or unneeded calls.
     */
    private int connectionState = 0;

    /**
     * The setters below write these static fields, so values are shared by every reader rather
     * than held per instance.
     */
    static volatile long foregroundScanPeriod = 1100L;
    static volatile long foregroundBetweenScanPeriod = 0L;
    static volatile long backgroundScanPeriod = 1100L;
    static volatile long backgroundBetweenScanPeriod = 10000L;
    static volatile long updateBeaconPeriod = 1000L;
    static volatile long beaconExpireTime = 8000L;

    private BeaconServiceBoundListener beaconServiceBoundListener;
    private BeaconManagerListener beaconManagerListener;
    private boolean backgroundMode;
    private boolean bluetoothEnabled;
    private HashMap<String, byte[]> broadcastKeyMap;
    private static final char[] hexDigits = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    /**
     * hexValues[i] equals i, so looking up a digit's index here returns that index unchanged.
     */
    private static final byte[] hexValues = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};

    private interface BeaconServiceBoundListener {
        void onSuccess();

        void onFailure(Object msg);
    }

    private MidarelBeaconManager(Context context) {
        this.context = context;
        broadcastKeyMap = new HashMap<String, byte[]>();
        // The listener starts as a no-op, so bind success or failure has no visible effect through
        // it.
        beaconServiceBoundListener = new BeaconServiceBoundListener() {

            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(Object msg) {
            }
        };
    }

    /**
     * Only the first non-null context is kept; later calls return the same instance and ignore
     * their argument, and a null context returns null without creating anything.
     */
    public static MidarelBeaconManager getInstance(Context context) {
        if (null == context) {
            return null;
        } else if (null == instance) instance = new MidarelBeaconManager(context);
        return instance;
    }

    public boolean addBroadcastKey(String in) {
        if (null == in) return false;
        int length = in.length();
        // A 40-character string is a bare key. A 90-character string has its first two characters
        // dropped, the remaining 88 decrypted, and the result split into a 40-character key and
        // trailing hex digits read as an expiry in seconds.
        if (40 == length) {
            // key
            storeBroadcastKey(in);
            return true;
        } else if (90 == length) {
            // key + timestamp
            String broadcastKey = null;
            long expiryDate = 0;

            String temp = in.substring(2, length);
            temp = MidarelUtils.decrypt_AES_256(temp, "password");
            // A failed decryption rejects the key without storing anything.
            if (null == temp) return false;

            broadcastKey = temp.substring(0, 40);
            String tempStr = temp.substring(40, temp.length());
            // The hex digits are parsed as an int, e.g. "3c" gives 60 seconds, or 60000 after
            // scaling to milliseconds, which is earlier than the current clock, so such a key is
            // rejected.
            expiryDate = Long.valueOf(Integer.parseInt(tempStr, 16));

            if (System.currentTimeMillis() > expiryDate * 1000L) {
                return false;
            } else {

                storeBroadcastKey(broadcastKey);
                return true;
            }
        } else {
            return false;
        }
    }

    private void storeBroadcastKey(String broadcastKey) {
        synchronized (broadcastKeyMap) {
            // The first 28 hex characters become a 14-byte key and characters 28 to 31 the map id;
            // a second key with the same id replaces the first.
            byte[] key = hexToBytes(broadcastKey.substring(0, 28));
            String keyId = broadcastKey.substring(28, 32);
            if (null != broadcastKeyMap) broadcastKeyMap.put(keyId, key);
            // A bound service receives the updated map at once; otherwise onServiceConnected hands
            // it over later.
            if (null != beaconService) beaconService.setBroadcastKeyMap(broadcastKeyMap);
        }
    }

    /**
     * Each pair of characters becomes one byte, high digit first: "a3" gives 10 << 4 | 3 = 0xA3.
     * Null or empty input returns null, and an odd length throws.
     */
    private byte[] hexToBytes(String hex) {
        if (null == hex || 0 == hex.length()) return null;
        if (hex.length() % 2 != 0) throw new RuntimeException();
        byte[] bytes = new byte[hex.length() / 2];
        char[] hexChars = hex.toCharArray();
        for (int i = 0; i < hex.length(); i += 2) {
            bytes[i / 2] = (byte) ((hexValues[getHexCharValue(hexChars[i])] << 4) | (hexValues[getHexCharValue(hexChars[i + 1])]));
        }

        return bytes;
    }

    /**
     * Returns the case-insensitive position of c among the hex digits; any other character maps to
     * 0, so "zz" decodes as 0x00.
     */
    private int getHexCharValue(char c) {
        int i = 0;
        for (char tempChar : hexDigits) {
            if (Character.toLowerCase(c) == tempChar) {
                return i;
            }
            i++;
        }

        return 0;
    }

    public void setBeaconManagerListener(BeaconManagerListener beaconManagerListener) {
        this.beaconManagerListener = beaconManagerListener;
    }

    protected BeaconManagerListener getBeaconManagerListener() {
        return beaconManagerListener;
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Called when the connection with the service disconnects unexpectedly
        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, "unbound from BeaconService");
            MidarelBeaconManager.this.connectionState = 0; // Disconnected.
        }

        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG, "bound to BeaconService");
            MidarelBeaconManager.this.connectionState = 2; // Connected.
            MidarelBeaconManager.this.beaconServiceBoundListener.onSuccess();

            // Pushing the map and background mode here makes settings made before binding take
            // effect in the service.
            BeaconService.BeaconServiceV4Binder binder = (BeaconService.BeaconServiceV4Binder) service;
            beaconService = binder.getService();
            if (beaconService != null) {
                beaconService.setBroadcastKeyMap(broadcastKeyMap);
                beaconService.setBackgroundMode(backgroundMode);
            }
        }
    };

    public void setBackgroundMode(boolean enable) {
        backgroundMode = enable;
        if (beaconService != null) {
            beaconService.setBackgroundMode(enable);
        }
    }

    /**
     * Depends on bluetoothEnabled, which only startService() updates, so before that call this
     * throws.
     */
    protected void startService(Intent intent) throws Exception {
        if (!bluetoothEnabled) {
            throw new Exception("BluetoothIsNotEnabled");
        } else if (null != context) {
            context.startService(intent);
        }
    }

    public void startService() throws Exception {
        if (Logger.DEBUG) Log.d(TAG, "startService");

        if (!isBLESuppotred()) {
            throw new Exception("BluetoothIsNotSupport");
        }
        // The result is cached for bindBeaconService and startService(Intent).
        bluetoothEnabled = isBluetoothEnabled();
        if (!bluetoothEnabled) {
            throw new Exception("BluetoothIsNotEnabled");
        }
        bindBeaconService(beaconServiceBoundListener);
    }

    public void stopService() {
        if (Logger.DEBUG) Log.d(TAG, "stopService");
        unbindBeaconService();
    }

    protected void setUpdateBeaconPeriod(long updateBeaconPeriod) {
        this.updateBeaconPeriod = updateBeaconPeriod;
    }

    public void setForegroundScanPeriod(long foregroundScanPeriod) {
        this.foregroundScanPeriod = foregroundScanPeriod;
    }

    public void setForegroundBetweenScanPeriod(long foregroundBetweenScanPeriod) {
        this.foregroundBetweenScanPeriod = foregroundBetweenScanPeriod;
    }

    public void setBackgroundScanPeriod(long backgroundScanPeriod) {
        this.backgroundScanPeriod = backgroundScanPeriod;
    }

    public void setBackgroundBetweenScanPeriod(long backgroundBetweenScanPeriod) {
        this.backgroundBetweenScanPeriod = backgroundBetweenScanPeriod;
    }

    public boolean isBluetoothEnabled() {
        if (null != context) {
            BluetoothManager bluetooth = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (!bluetooth.getAdapter().isEnabled()) return false;
            else return true;
        } else return false;
    }

    public boolean isBLESuppotred() {
        if (null != context) {
            if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
                return false;
            else return true;
        } else return false;
    }

    private void bindBeaconService(BeaconServiceBoundListener beaconServiceBoundListener) {
        Log.d(TAG, "bind service");
        MidarelUtils.checkNotNull(beaconServiceBoundListener, "beaconServiceBoundListener is null");
        this.beaconServiceBoundListener = beaconServiceBoundListener;
        // A second start while binding or already bound does nothing.
        if (this.connectionState == 1 || this.connectionState == 2) {
            Log.d(TAG, "service is binding or already bound");
        } else if (!bluetoothEnabled) {
            this.beaconServiceBoundListener.onFailure("bluetooth is not enabled");
            Log.d(TAG, "bluetooth is not enabled,start failure");
        } else {
            this.connectionState = 1; // Binding.

            Intent intent = new Intent();
            intent.setClass(context, BeaconService.class);
            // The key map reaches the service both as this intent extra and, once connected,
            // through setBroadcastKeyMap.
            intent.putExtra("KEY_MAP", broadcastKeyMap);
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            Log.d(TAG, "binding to service");

        }
    }

    private void unbindBeaconService() {
        Log.d(TAG, "unbind service");
        // Only a completed binding is undone; while the state is 1 (binding) nothing happens and
        // the pending connection remains.
        if (this.connectionState == 2) {
            context.unbindService(serviceConnection);
            this.connectionState = 0;
            beaconService = null;
        }
    }
}
