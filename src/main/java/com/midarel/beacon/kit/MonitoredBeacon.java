/*
 * Pairs a beacon snapshot with an entered flag and makes the pair Parcelable so it can travel as
 * an Intent extra. BeaconService sets the flag to true when it first registers a beacon and to
 * false when the beacon expires.
 */
package com.midarel.beacon.kit;

import android.os.Parcel;
import android.os.Parcelable;

class MonitoredBeacon implements Parcelable {
    Beacon beacon;
    boolean entered = false;

    public MonitoredBeacon(Beacon beacon, boolean entered) {
        this.beacon = beacon;
        this.entered = entered;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.beacon, flags);
        dest.writeByte((byte) (this.entered ? 1 : 0));
    }

    private MonitoredBeacon(Parcel in) {
        // The read order mirrors writeToParcel, beacon first and then the flag; only a byte of
        // exactly 1 reads as true.
        this.beacon = in.readParcelable(getClass().getClassLoader());
        this.entered = (1==in.readByte());
    }

    public static final Creator<MonitoredBeacon> CREATOR = new Creator<MonitoredBeacon>() {
        public MonitoredBeacon createFromParcel(Parcel source) {
            return new MonitoredBeacon(source);
        }

        public MonitoredBeacon[] newArray(int size) {
            return new MonitoredBeacon[size];
        }
    };
}
