/*
 * Holds the temperature and light sampling intervals and the accelerometer sensitivity, and
 * carries them across processes as a Parcelable. writeToParcel writes three ints in a fixed order.
 * The private Parcel constructor, reached through CREATOR, reads them back in that same order, so
 * the two must change together.
 */
package com.midarel.beacon.kit;

import android.os.Parcel;
import android.os.Parcelable;

import com.midarel.beacon.kit.constants.AccelerometerSensitivity;

/**
 * Sensor settings class. A sampling interval of -2 keeps the beacon's current value when written.
 */
public class SensorSettings implements Parcelable {

    /**
     * Temperature sampling interval in ms
     */
    int temperatureSamplingInterval = -2;

    /**
     * Light sampling interval in ms
     */
    int lightSamplingInterval = -2;

    /**
     * Accelerometer sensitivity for this instance
     */
    AccelerometerSensitivity accelerometerSensitivity = AccelerometerSensitivity.UNKNOWN;

    @Override
    public String toString() {
        return "SensorSettings{" +
                "temperatureSamplingInterval=" + temperatureSamplingInterval +
                ", lightSamplingInterval=" + lightSamplingInterval +
                ", accelerometerSensitivity=" + accelerometerSensitivity +
                '}';
    }

    public void setTemperatureSamplingInterval(int temperatureSamplingInterval) {
        this.temperatureSamplingInterval = temperatureSamplingInterval;
    }

    public int getTemperatureSamplingInterval() {
        return temperatureSamplingInterval;
    }

    public void setLightSamplingInterval(int lightSamplingInterval) {
        this.lightSamplingInterval = lightSamplingInterval;
    }

    public int getLightSamplingInterval() {
        return lightSamplingInterval;
    }

    public void setAccelerometerSensitivity(AccelerometerSensitivity accelerometerSensitivity) {
        this.accelerometerSensitivity = accelerometerSensitivity;
    }

    public AccelerometerSensitivity getAccelerometerSensitivity() {
        return accelerometerSensitivity;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.temperatureSamplingInterval);
        dest.writeInt(this.lightSamplingInterval);
        // The sensitivity travels as its ordinal and must be non-null here. The reader indexes
        // values() with that number, so both sides need the same enum order, and an out-of-range
        // number throws ArrayIndexOutOfBoundsException.
        dest.writeInt(this.accelerometerSensitivity.ordinal());
    }

    /**
     * Android looks up this public static CREATOR field by name to rebuild instances from a
     * parcel.
     */
    public static final Parcelable.Creator<SensorSettings> CREATOR = new Parcelable.Creator<SensorSettings>() {
        public SensorSettings createFromParcel(Parcel source) {
            return new SensorSettings(source);
        }

        public SensorSettings[] newArray(int size) {
            return new SensorSettings[size];
        }
    };

    private SensorSettings(Parcel in) {
        this.temperatureSamplingInterval = in.readInt();
        this.lightSamplingInterval = in.readInt();
        this.accelerometerSensitivity = AccelerometerSensitivity.values()[in.readInt()];
    }

    /**
     * A new instance starts with both intervals at -2 and sensitivity UNKNOWN.
     */
    public SensorSettings() {
    }

}
