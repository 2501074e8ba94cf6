/*
 * Technology types with camel-case wire names, parsed case-insensitively from text and carried as
 * ordinals across a Parcel.
 */
package wallet.model;

import android.os.Parcel;
import android.os.Parcelable;

public enum TechnologyType implements Parcelable{
	ADVANT("advant"),
	MIFARE_CLASSIC("mifareClassic"),
	/**
	 * The wire string for this constant is mifareDesfire, and fromString matches on that string,
	 * not on the constant name.
	 */
	MIFARE_DESIRE("mifareDesfire"),
	BLE("ble");

	private String name;

	TechnologyType(String name){
		this.name= name;
	}

	/**
	 * "BLE" and "ble" both give BLE; null or an unknown name returns null.
	 */
	public static TechnologyType fromString(String techNameStr){
		if(techNameStr == null)
			return null;
		for(TechnologyType techName : values()) {
			if(techNameStr.equalsIgnoreCase(techName.name))
				return techName;
		}
		return null;
	}

	public static final Parcelable.Creator<TechnologyType> CREATOR =new Parcelable.Creator<TechnologyType>(){

		@Override
		public TechnologyType createFromParcel(Parcel source) {
			return TechnologyType.values()[source.readInt()];
		}

		@Override
		public TechnologyType[] newArray(int size) {
			return new TechnologyType[size];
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
		dest.writeInt(ordinal());

	}

}
