/*
 * Holds everything known about one beacon: identity (serial number, MAC address, iBeacon and
 * Eddystone identifiers), live readings (RSSI, distance, proximity, battery, temperature, light,
 * motion), device settings, and six flags telling which kinds of broadcast data the latest parse
 * carried. The constructor is protected, so instances come from this package or subclasses, and
 * fields are filled by direct package access. writeToParcel flattens every field into a Parcel,
 * and the private Parcel constructor rebuilds it, reading each field in exactly the order written.
 * Two beacons are equal when their MAC addresses are equal, and clone gives the shallow copy
 * BeaconService sends out as a snapshot.
 */
package com.midarel.beacon.kit;

import android.os.Parcel;
import android.os.Parcelable;

import com.midarel.beacon.kit.constants.AdvertisingInterval;
import com.midarel.beacon.kit.constants.EddystoneTLMInterval;
import com.midarel.beacon.kit.constants.EnergySavingMode;
import com.midarel.beacon.kit.constants.SecureBroadcastInterval;
import com.midarel.beacon.kit.constants.TransmitPower;

import java.io.Serializable;

/**
 * Class holding all properties of the MIDAREL beacon
 *
 */
public class Beacon implements Parcelable,Cloneable {

    /**
     * Firmware version labels, kept as plain strings in major.minor form.
     */
    public static final String FV_10 = "1.0";
    public static final String FV_20 = "2.0";
    public static final String FV_21 = "2.1";
    public static final String FV_22 = "2.2";
    public static final String FV_23 = "2.3";
    public static final String FV_30 = "3.0";
    public static final String FV_31 = "3.1";
    public static final String FV_40 = "4.0";
    public static final String FV_41 = "4.1";

    /**
     * Hardware model labels, kept as plain strings.
     */
    public static final String HW_A0 = "A0";
    public static final String HW_B0 = "B0";
    public static final String HW_C0 = "C0";
    public static final String HW_C1 = "C1";

    /**
     * Description of the moving states of MIDAREL beacon
     *
     */
    public enum MovingState {
        MOVING,

        STILL,

        DISABLED,

        UNKNOWN;

        /**
         * Translates the raw moving code into a state: 0 gives STILL, 1 gives MOVING, 255 gives
         * DISABLED, and any other value, such as 2 or -1, gives UNKNOWN. The codes differ from the
         * ordinals: MOVING is declared first, so its ordinal is 0 while its code is 1. Parcels
         * store ordinals, so a parcelled value must not be decoded with this method.
         */
        static MovingState fromCode(int value) {
            switch (value) {
                case 0:
                    return STILL;
                case 1:
                    return MOVING;
                case 255:
                    return DISABLED;
                default:
                    return UNKNOWN;
            }
        }
    }

    /**
     * Connection states
     */
    public static final int CONNECTED = 0;
    /**
     * Connection state values, CONNECTED as 0 and DISCONNECTED as 1, held as plain ints rather
     * than an enum.
     */
    public static final int DISCONNECTED = 1;

    /**
     * Unique beacon serial number
     */
    String serialNumber = null;

    /**
     * Major number of the beacon's instance, applies to iBeacon mode only
     */
    Integer major = null;

    /**
     * Minor number of the beacon's instance, applies to iBeacon mode only
     */
    Integer minor = null;

    /**
     * iBeacon proximityUUID, applies to iBeacon mode only
     */
    String proximityUUID = null;

    /**
     * MAC-address of the beacon's instance
     */
    String macAddress;

    /**
     * Current RSSI value
     */
    int rssi;

    /**
     * Battery level
     */
    int batteryLevel;

    /**
     * Remaining lifetime
     */
    int remainingLifetime;

    /**
     * Hardware version of the beacon's instance
     */
    String hardwareModelName;

    /**
     * Firmware version of the beacon's instance
     */
    String firmwareVersion;

    /**
     * Current beacon temperature
     */
    Integer temperature = null;

    /**
     * Current beacon light
     */
    Double light = null;

    /**
     * Accelerometer step count for beacon's instance
     */
    int accelerometerCount;

    /**
     * Measured distance to a beacon
     */
    double accuracy;

    /**
     * Beacon proximity
     */
    Proximity proximity = Proximity.PROXIMITY_UNKNOWN;

    /**
     * Measured power (see iBeacon definition for details), applies to iBeacon mode only
     */
    int measuredPower;

    /**
     * Beacon's moving status
     */
    MovingState movingState = MovingState.UNKNOWN;

    /**
     * Running average of the RSSI value
     */
    double runningAverageRssi;

    /**
     * Basic settings for this instance
     */
    BaseSettings baseSettings = null;

    /**
     * Sensor settings for this instance
     */
    SensorSettings sensorSettings = null;

    /**
     * Secure broadcast mode for this instance
     */
    SecureBroadcastInterval secureBroadcastInterval = SecureBroadcastInterval.UNKNOWN;

    /**
     * iBeacon mode enabled flag
     */
    boolean iBeaconEnabled = true;

    /**
     * AliBeacon mode enabled flag
     */
    boolean aliBeaconEnabled = false;

    /**
     * Background enhancement enabled flag
     */
    boolean backgroundEnhancementEnabled = false;

    /**
     * Secret enabled flag
     */
    boolean secretEnabled = false;

    /**
     * Password enabled flag
     */
    boolean passwordEnabled = false;

    /**
     * Energy saving enabled flag
     */
    boolean energySavingEnabled = false;

    /**
     * Transmit power for this instance
     */
    TransmitPower transmitPower = TransmitPower.UNKNOWN;

    /**
     * Advertising interval for this instance
     */
    AdvertisingInterval advertisingInterval = AdvertisingInterval.UNKNOWN;

    /**
     * Energy saving mode for this instance
     */
    EnergySavingMode energySavingMode = EnergySavingMode.UNKNOWN;

    /**
     * EddyStone mode enabled flag
     */
    boolean eddystoneEnabled = false;

    /**
     * EddyStone UID enabled flag
     */
    boolean eddystoneUIDEnabled = false;

    /**
     * EddyStone URL enabled flag
     */
    boolean eddystoneURLEnabled = false;

    /**
     * EddyStone TLM enabled flag
     */
    boolean eddystoneTLMEnabled = false;

    /**
     * EddyStone UID data, applies to EddyStone UID mode only
     */
    String eddystoneUID = null;

    /**
     * EddyStone URL data, applies to EddyStone URL mode only
     */
    String eddystoneURL = null;

    /**
     * EddyStone TLM data, applies to EddyStone TLM mode only
     */
    TLM eddystoneTLM = null;

    /**
     * EddyStone TLM mode generation interval, applies to EddyStone TLM mode only
     */
    EddystoneTLMInterval eddystoneTLMInterval = EddystoneTLMInterval.UNKNOWN;

    /**
     * Shaking enabled flag
     */
    boolean shakingEnabled = false;

    /**
     * Time, when this beacon's instance was seen the last time
     */
    long lastSeenTime = System.currentTimeMillis();

    /**
     * SENSOR data broadcast flag
     */
    boolean sensorDataFlag = false;

    /**
     * SETTINGS data broadcast flag
     */
    boolean settingsDataFlag = false;

    /**
     * IBEACON data broadcast flag
     */
    boolean iBeaconDataFlag = false;

    /**
     * UID data broadcast flag
     */
    boolean uidDataFlag = false;

    /**
     * URL data broadcast flag
     */
    boolean urlDataFlag = false;

    /**
     * TLM data broadcast flag
     */
    boolean tlmDataFlag = false;

    /**
     * Protected constructor with default values.
     */
    protected Beacon() {
    }

    /**
     * Internal parcelable initialization.
     */
    private Beacon(Parcel in) {
        /**
         * Initializing main beacon properties
         */
        this.serialNumber = in.readString();
        // Reading must follow writeToParcel field for field. The boxed major, minor, temperature
        // and light go through readSerializable because they were written with writeSerializable,
        // which keeps a null value as null instead of forcing a number.
        if (in != null)
            this.major = (Integer) in.readSerializable();
        else
            this.major = null;
        if (in != null)
            this.minor = (Integer) in.readSerializable();
        else
            this.minor = null;
        this.proximityUUID = in.readString();
        this.macAddress = in.readString();
        // Primitive fields are read back positionally, so a mismatch in order here silently shifts
        // every later value rather than failing.
        this.rssi = in.readInt();
        this.batteryLevel = in.readInt();
        this.remainingLifetime = in.readInt();
        this.hardwareModelName = in.readString();
        this.firmwareVersion = in.readString();
        if (in != null)
            this.temperature = (Integer) in.readSerializable();
        else
            this.temperature = null;
        if (in != null)
            this.light = (Double) in.readSerializable();
        else
            this.light = null;
        this.accelerometerCount = in.readInt();
        this.accuracy = in.readDouble();
        // Proximity and moving state travel as ordinals. Reordering either enum's constants
        // changes how existing parcels decode, and an out-of-range ordinal throws
        // ArrayIndexOutOfBoundsException.
        this.proximity = Beacon.Proximity.values()[in.readInt()];
        this.measuredPower = in.readInt();
        if (in != null)
            this.movingState = Beacon.MovingState.values()[in.readInt()];
        else
            this.movingState = Beacon.MovingState.UNKNOWN;
        this.runningAverageRssi = in.readDouble();

        /**
         * Initializing basic settings properties
         */
        this.baseSettings = in.readParcelable(BaseSettings.class.getClassLoader());

        /**
         * Initializing sensor settings properties
         */
        this.sensorSettings = in.readParcelable(SensorSettings.class.getClassLoader());

        /**
         * Initializing additional settings properties
         */
        this.secureBroadcastInterval = SecureBroadcastInterval.values()[in.readInt()];
        // Each boolean was written as one byte, 1 or 0; any nonzero byte reads back as true.
        this.iBeaconEnabled = in.readByte() != 0;
        this.aliBeaconEnabled = in.readByte() != 0;
        this.backgroundEnhancementEnabled = in.readByte() != 0;
        this.secretEnabled = in.readByte() != 0;
        this.passwordEnabled = in.readByte() != 0;
        this.energySavingEnabled = in.readByte() != 0;
        // These three settings enums are held at the top level, separately from the copies inside
        // baseSettings, and each is restored by ordinal.
        this.transmitPower = TransmitPower.values()[in.readInt()];
        this.advertisingInterval = AdvertisingInterval.values()[in.readInt()];
        this.energySavingMode = EnergySavingMode.values()[in.readInt()];
        this.eddystoneEnabled = in.readByte() != 0;
        this.eddystoneUIDEnabled = in.readByte() != 0;
        this.eddystoneURLEnabled = in.readByte() != 0;
        this.eddystoneTLMEnabled = in.readByte() != 0;
        this.eddystoneUID = in.readString();
        this.eddystoneURL = in.readString();
        // Eddystone TLM data is a nested Parcelable rebuilt with TLM's own class loader; a null
        // written by writeParcelable comes back as null.
        this.eddystoneTLM = in.readParcelable(TLM.class.getClassLoader());
        this.eddystoneTLMInterval= EddystoneTLMInterval.values()[in.readInt()];
        this.shakingEnabled = in.readByte() != 0;
        // Overwrites the currentTimeMillis set by the field initializer, so a rebuilt copy keeps
        // the original sighting time; without this line a parcelled beacon would look freshly seen
        // and would not expire on time.
        this.lastSeenTime = in.readLong();
        // The six frame flags come last, so a rebuilt copy still tells which kinds of data its
        // latest parse carried.
        this.sensorDataFlag = in.readByte() != 0;
        this.settingsDataFlag = in.readByte() != 0;
        this.iBeaconDataFlag = in.readByte() != 0;
        this.uidDataFlag = in.readByte() != 0;
        this.urlDataFlag = in.readByte() != 0;
        this.tlmDataFlag = in.readByte() != 0;
    }

    /**
     * Description of this class
     */
    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    /**
     * Implementing function for parcelable data
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes every field in the exact order the Parcel constructor reads them. Adding,
        // removing or moving a write without the matching read corrupts every later field: for
        // example, an extra int written after rssi would be read back as batteryLevel.
        dest.writeString(this.serialNumber);
        dest.writeSerializable(this.major);
        dest.writeSerializable(this.minor);
        dest.writeString(this.proximityUUID);
        dest.writeString(this.macAddress);
        dest.writeInt(this.rssi);
        dest.writeInt(this.batteryLevel);
        dest.writeInt(this.remainingLifetime);
        dest.writeString(this.hardwareModelName);
        dest.writeString(this.firmwareVersion);
        // writeSerializable keeps null for these boxed readings, which start as null.
        dest.writeSerializable(this.temperature);
        dest.writeSerializable(this.light);
        dest.writeInt(this.accelerometerCount);
        dest.writeDouble(this.accuracy);
        // ordinal() needs a non-null enum. proximity and movingState start as PROXIMITY_UNKNOWN
        // and UNKNOWN, so null appears here only if code assigns it.
        dest.writeInt(this.proximity.ordinal());
        dest.writeInt(this.measuredPower);
        dest.writeInt(this.movingState.ordinal());
        dest.writeDouble(this.runningAverageRssi);
        // The nested settings objects are written with their own writeToParcel. Both start as
        // null, which writeParcelable records so that readParcelable returns null.
        dest.writeParcelable(this.baseSettings, flags);
        dest.writeParcelable(this.sensorSettings, flags);
        // As with every enum field written here, ordinal() is called on the secure broadcast
        // interval, so it must be non-null.
        dest.writeInt(this.secureBroadcastInterval.ordinal());
        dest.writeByte((byte) (this.iBeaconEnabled ? 1 : 0));
        dest.writeByte((byte) (this.aliBeaconEnabled ? 1 : 0));
        dest.writeByte((byte) (this.backgroundEnhancementEnabled ? 1 : 0));
        dest.writeByte((byte) (this.secretEnabled ? 1 : 0));
        dest.writeByte((byte) (this.passwordEnabled ? 1 : 0));
        dest.writeByte((byte) (this.energySavingEnabled ? 1 : 0));
        dest.writeInt(this.transmitPower.ordinal());
        dest.writeInt(this.advertisingInterval.ordinal());
        dest.writeInt(this.energySavingMode.ordinal());
        dest.writeByte((byte) (this.eddystoneEnabled ? 1 : 0));
        dest.writeByte((byte) (this.eddystoneUIDEnabled ? 1 : 0));
        dest.writeByte((byte) (this.eddystoneURLEnabled ? 1 : 0));
        dest.writeByte((byte) (this.eddystoneTLMEnabled ? 1 : 0));
        dest.writeString(this.eddystoneUID);
        dest.writeString(this.eddystoneURL);
        dest.writeParcelable(this.eddystoneTLM, flags);
        dest.writeInt(this.eddystoneTLMInterval.ordinal());
        dest.writeByte((byte) (this.shakingEnabled ? 1 : 0));
        // Sighting time in epoch milliseconds, as produced by System.currentTimeMillis.
        dest.writeLong(this.lastSeenTime);
        dest.writeByte((byte) (this.sensorDataFlag ? 1 : 0));
        dest.writeByte((byte) (this.settingsDataFlag ? 1 : 0));
        dest.writeByte((byte) (this.iBeaconDataFlag ? 1 : 0));
        dest.writeByte((byte) (this.uidDataFlag ? 1 : 0));
        dest.writeByte((byte) (this.urlDataFlag ? 1 : 0));
        dest.writeByte((byte) (this.tlmDataFlag ? 1 : 0));
    }

    /**
     * Parcelable CREATOR
     */
    public static final Creator<Beacon> CREATOR = new Creator<Beacon>() {
        // Called by Android when unparcelling, for example when MonitoredBeacon reads back its
        // beacon.
        public Beacon createFromParcel(Parcel source) {
            return new Beacon(source);
        }

        public Beacon[] newArray(int size) {
            return new Beacon[size];
        }
    };

    /**
     * Shallow copy through Object.clone: primitives and references are copied, so baseSettings,
     * sensorSettings and eddystoneTLM stay shared with the original, and changes to them show
     * through both. Since the class implements Cloneable, super.clone does not throw here and the
     * result is not null. The throws clause still makes callers catch the checked exception.
     */
    @Override
    public Beacon clone() throws CloneNotSupportedException {
        Beacon beacon = null;
        try {
            beacon = (Beacon) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return beacon;
    }

    /**
     * Getter functions
     */
    public String getSerialNumber() { return serialNumber; }

    public MovingState getMovingState() { return movingState; }

    public int getBatteryLevel() { return batteryLevel; }

    /**
     * Remaining lifetime and running average RSSI have protected getters, so only this package and
     * subclasses can read them.
     */
    protected int getRemainingLifetime() { return remainingLifetime; }

    public String getHardwareModelName() { return hardwareModelName; }

    public String getFirmwareVersion() { return firmwareVersion; }

    /**
     * Temperature and light are boxed and start as null, so callers must check for null before
     * unboxing.
     */
    public Integer getTemperature() { return temperature; }

    public Double getLight() { return light; }

    public int getAccelerometerCount() { return accelerometerCount; }

    protected double getRunningAverageRssi() { return runningAverageRssi; }

    public double getAccuracy() {
        return accuracy;
    }

    public Proximity getProximity() {
        return proximity;
    }

    public int getRssi() {
        return rssi;
    }

    public int getMeasuredPower() {
        return measuredPower;
    }

    /**
     * major and minor are boxed and stay null when never set; unboxing them straight into an int
     * throws NullPointerException.
     */
    public Integer getMajor() {
        return major;
    }

    public Integer getMinor() {
        return minor;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getProximityUUID() {
        return proximityUUID;
    }

    /**
     * Returns the stored settings object itself, which is null until set, so changes made through
     * it affect this beacon.
     */
    public BaseSettings getBaseSettings() { return baseSettings; }

    public SecureBroadcastInterval getSecureBroadcastInterval() { return secureBroadcastInterval; }

    public AdvertisingInterval getAdvertisingInterval() { return advertisingInterval; }

    public TransmitPower getTransmitPower() { return transmitPower; }

    public boolean isIBeaconEnabled() { return iBeaconEnabled; }

    public boolean isAliBeaconEnabled() { return aliBeaconEnabled; }

    public boolean isBackgroundEnhancementEnabled() { return backgroundEnhancementEnabled; }

    public boolean isSecretEnabled() { return secretEnabled; }

    public boolean isPasswordEnabled() { return passwordEnabled; }

    public boolean isEnergySavingEnabled() { return energySavingEnabled; }

    public SensorSettings getSensorSettings() { return sensorSettings; }

    public boolean isEddystoneEnabled() { return eddystoneEnabled; }

    public boolean isEddystoneUIDEnabled() { return eddystoneUIDEnabled; }

    public boolean isEddystoneURLEnabled() { return eddystoneURLEnabled; }

    public boolean isEddystoneTLMEnabled() { return eddystoneTLMEnabled; }

    public String getEddystoneUID() { return eddystoneUID; }

    public String getEddystoneURL() { return eddystoneURL; }

    public TLM getEddystoneTLM() { return eddystoneTLM; }

    public EddystoneTLMInterval getEddystoneTLMInterval() { return eddystoneTLMInterval; }

    public boolean isShakingEnabled() { return shakingEnabled; }

    /**
     * Checks, if Beacon object equals another Beacon object.
     */
    @Override
    public boolean equals(Object object) {
        // Identity is the MAC address alone: two beacons with equal MACs are equal whatever their
        // other fields, so collections treat an updated copy as the same beacon. A null argument
        // also returns false, because instanceof fails on null.
        if(!(object instanceof Beacon)) {
            return false;
        }
        Beacon other = (Beacon) object;
        // Throws NullPointerException if the other beacon's macAddress is null.
        return other.macAddress.equals(macAddress);
    }

    @Override
    public int hashCode() {
        // Hashes only the MAC address, matching equals; a null macAddress throws here.
        return macAddress.hashCode();
    }

    /**
     * Description of this class
     */
    @Override
    public String toString() {
        // Text for logs. remainingLifetime, runningAverageRssi, secureBroadcastInterval,
        // lastSeenTime and the six frame flags are left out.
        return "Beacon{" +
                "serialNumber='" + serialNumber + '\'' +
                ", major=" + major +
                ", minor=" + minor +
                ", proximityUUID='" + proximityUUID + '\'' +
                ", macAddress='" + macAddress + '\'' +
                ", rssi=" + rssi +
                ", batteryLevel=" + batteryLevel +
                ", hardwareModelName='" + hardwareModelName + '\'' +
                ", firmwareVersion='" + firmwareVersion + '\'' +
                ", temperature=" + temperature +
                ", light=" + light +
                ", accelerometerCount=" + accelerometerCount +
                ", accuracy=" + accuracy +
                ", proximity=" + proximity +
                ", measuredPower=" + measuredPower +
                ", movingState=" + movingState +
                ", baseSettings=" + baseSettings +
                ", sensorSettings=" + sensorSettings +
                ", isIBeaconEnabled=" + iBeaconEnabled +
                ", isAliBeaconEnabled=" + aliBeaconEnabled +
                ", isBackgroundEnhancementEnabled=" + backgroundEnhancementEnabled +
                ", isSecretEnabled=" + secretEnabled +
                ", isPasswordEnabled=" + passwordEnabled +
                ", isEnergySavingEnabled=" + energySavingEnabled +
                ", transmitPower=" + transmitPower +
                ", advertisingInterval=" + advertisingInterval +
                ", energySavingMode=" + energySavingMode +
                ", isEddystoneEnabled=" + eddystoneEnabled +
                ", isEddystoneUIDEnabled=" + eddystoneUIDEnabled +
                ", isEddystoneURLEnabled=" + eddystoneURLEnabled +
                ", isEddystoneTLMEnabled=" + eddystoneTLMEnabled +
                ", eddystoneUID='" + eddystoneUID + '\'' +
                ", eddystoneURL='" + eddystoneURL + '\'' +
                ", eddystoneTLM=" + eddystoneTLM +
                ", eddystoneTLMInterval=" + eddystoneTLMInterval +
                ", isShakingEnabled=" + shakingEnabled +
                '}';
    }

    /**
     * Description of the beacon proximity states
     */
    public enum Proximity implements Serializable {
        /**
         * Proximity travels through parcels as its ordinal, so the order of these four constants
         * is part of the parcel layout.
         */
        PROXIMITY_IMMEDIATE,

        PROXIMITY_NEAR,

        PROXIMITY_FAR,

        PROXIMITY_UNKNOWN
    }

}
