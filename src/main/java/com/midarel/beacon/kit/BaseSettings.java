/*
 * Bundles four device settings (transmit power, advertising interval, energy saving mode and
 * measured power) behind plain getters and setters, and makes them Parcelable. writeToParcel
 * flattens the three enums to their ordinals, followed by the raw measured power. The private
 * Parcel constructor, reached through CREATOR, reads the four ints back in that same order. A new
 * instance starts with every enum at UNKNOWN and measured power at Integer.MAX_VALUE.
 */
package com.midarel.beacon.kit;

import android.os.Parcel;
import android.os.Parcelable;

import com.midarel.beacon.kit.constants.AdvertisingInterval;
import com.midarel.beacon.kit.constants.EnergySavingMode;
import com.midarel.beacon.kit.constants.TransmitPower;

/**
 * Base settings class
 *
 */
public class BaseSettings implements Parcelable {

    /**
     * Transmit power for this instance
     */
    TransmitPower transmitPower = TransmitPower.UNKNOWN;

    /**
     * Advertising interval for this instance
     */
    AdvertisingInterval advertisingInterval = AdvertisingInterval.UNKNOWN;

    /**
     * Energy saving type for this instance
     */
    EnergySavingMode energySavingMode = EnergySavingMode.UNKNOWN;

    /**
     * Measured power for this instance
     */
    int measuredPower = Integer.MAX_VALUE;

    @Override
    public String toString() {
        return "BaseSettings{" +
                "transmitPower=" + transmitPower +
                ", advertisingInterval=" + advertisingInterval +
                ", energySavingMode=" + energySavingMode +
                ", measuredPower=" + measuredPower +
                '}';
    }

    /**
     * No null check is made here, but writeToParcel calls ordinal() on this field, so storing null
     * makes a later parcel write throw NullPointerException; the same holds for the other two enum
     * setters.
     */
    public void setTransmitPower(TransmitPower transmitPower) {
        this.transmitPower = transmitPower;
    }

    public TransmitPower getTransmitPower() {
        return transmitPower;
    }

    public void setAdvertisingInterval(AdvertisingInterval advertisingInterval) {
        this.advertisingInterval = advertisingInterval;
    }

    public AdvertisingInterval getAdvertisingInterval() {
        return advertisingInterval;
    }

    public void setEnergySavingMode(EnergySavingMode energySavingMode) {
        this.energySavingMode = energySavingMode;
    }

    public EnergySavingMode getEnergySavingMode() {
        return energySavingMode;
    }

    public void setMeasuredPower(int measuredPower) {
        this.measuredPower = measuredPower;
    }

    public int getMeasuredPower() {
        return measuredPower;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes three enum ordinals and then the int, and the Parcel constructor must read them in
     * the identical order. Because ordinals are stored rather than names, reordering the constants
     * of any of these enums changes what an already written parcel decodes to.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.transmitPower.ordinal());
        dest.writeInt(this.advertisingInterval.ordinal());
        dest.writeInt(this.energySavingMode.ordinal());
        dest.writeInt(this.measuredPower);
    }

    /**
     * Android looks up this static CREATOR field to rebuild the object, for example when Beacon
     * restores its baseSettings with readParcelable.
     */
    public static final Parcelable.Creator<BaseSettings> CREATOR = new Parcelable.Creator<BaseSettings>() {
        public BaseSettings createFromParcel(Parcel source) {
            return new BaseSettings(source);
        }

        public BaseSettings[] newArray(int size) {
            return new BaseSettings[size];
        }
    };

    private BaseSettings(Parcel in) {
        // values()[index] throws ArrayIndexOutOfBoundsException if the parcel holds an index
        // outside the enum's constant list.
        this.transmitPower = TransmitPower.values()[in.readInt()];
        this.advertisingInterval = AdvertisingInterval.values()[in.readInt()];
        this.energySavingMode = EnergySavingMode.values()[in.readInt()];
        this.measuredPower = in.readInt();
    }

    /**
     * Public no-argument constructor that keeps the field defaults; it is needed because the
     * Parcel constructor is private.
     */
    public BaseSettings() {
    }

}
