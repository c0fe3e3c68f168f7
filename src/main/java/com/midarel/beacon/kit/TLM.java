/*
 * Parcelable holder for four telemetry values (battery, temperature, advertising count and start
 * time) that package code fills directly and callers read through getters.
 */
package com.midarel.beacon.kit;

import android.os.Parcel;
import android.os.Parcelable;

public class TLM implements Parcelable {
	int battery = 0;
	float temperature = 0;
	int advCount = 0;
	int startTime = 0;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match the read order in the Parcel constructor, because a Parcel is
		// read back sequentially.
		dest.writeInt(battery);
		dest.writeFloat(temperature);
		dest.writeInt(advCount);
		dest.writeInt(startTime);
	}

	/**
	 * createFromParcel rebuilds the object through the private Parcel constructor, and newArray
	 * returns a typed TLM array.
	 */
	public static final Creator<TLM> CREATOR = new Creator() {

		@Override
		public Object createFromParcel(Parcel source) {
			return parseParcel(source);
		}

		@Override
		public Object[] newArray(int size) {
			return createArray(size);
		}

		public TLM parseParcel(Parcel source) {
			return new TLM(source);
		}

		public TLM[] createArray(int size) {
			return new TLM[size];
		}
	};

	private TLM(Parcel source) {
		battery = source.readInt();
		temperature = source.readFloat();
		advCount = source.readInt();
		startTime = source.readInt();
	}

	public TLM() {

	}
	public int getBattery() {
		return battery;
	}
	public float getTemperature() {
		return temperature;
	}
	public int getAdvCount() {
		return advCount;
	}
	public int getStartTime() {
		return startTime;
	}
	@Override
	public String toString() {
		return "TLM{" +
				"battery=" + battery +
				", temperature=" + temperature +
				", advCount=" + advCount +
				", startTime=" + startTime +
				'}';
	}
}
