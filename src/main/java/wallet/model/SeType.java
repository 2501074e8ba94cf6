/*
 * Secure element types whose wire names equal the constant names. Parsing is case-insensitive, and
 * a Parcel carries the ordinal.
 */
package wallet.model;

import android.os.Parcel;
import android.os.Parcelable;

public enum SeType implements Parcelable{
	SDCARD("SDCARD"),
	BLE("BLE"),
	USIM("USIM");

	String name;

	SeType(String name){
		this.name = name;
	}

	/**
	 * "usim" returns USIM; null or an unmatched string returns null.
	 */
	public static SeType fromString(String seTypeStr){
		if(seTypeStr == null)
			return null;
		for(SeType seType : SeType.values()) {
			if(seTypeStr.equalsIgnoreCase(seType.name))
				return seType;
		}
		return null;
	}
	public static final Parcelable.Creator<SeType> CREATOR =new Parcelable.Creator<SeType>(){

		@Override
		public SeType createFromParcel(Parcel source) {
			return SeType.values()[source.readInt()];
		}

		@Override
		public SeType[] newArray(int size) {
			return new SeType[size];
		}

	};

	@Override
	public int describeContents() {
		return 0;
	}

	public String getName(){
		return name;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// createFromParcel indexes values() with this ordinal, so the constant order must stay
		// fixed for parceled data to decode.
		dest.writeInt(ordinal());

	}

}
