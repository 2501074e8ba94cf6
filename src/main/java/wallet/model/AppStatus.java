/*
 * Application lifecycle states, each with a camel-case wire name used when parsing text. Across a
 * Parcel a state travels as its ordinal.
 */
package wallet.model;

import android.os.Parcel;
import android.os.Parcelable;

public enum AppStatus implements Parcelable{
	DEPLOYED("deployed"),
	AVAILABLE("available"),
	REMOVED("removed"),
	DEPLOY_IN_PROGRESS("deployInProgress"),
	REMOVE_IN_PROGRESS("removeInProgress"),
	REJECTED("rejected"),
	REQUEST_ADD("requestAdd"),
	REQUEST_REMOVE("requestRemove");

	private String appStatus;
	
	AppStatus(String appStatus){
		this.appStatus = appStatus;
	}
	
	/**
	 * Matches the wire name ignoring case, so "DEPLOYINPROGRESS" gives DEPLOY_IN_PROGRESS. Null or
	 * an unknown name returns null.
	 */
	public static AppStatus fromString(String statusStr){
		if(statusStr == null)
			return null;
		for(AppStatus status : values()) {
			if(statusStr.equalsIgnoreCase(status.appStatus))
				return status;
		}
		return null;
	}
	
	
	public static final Parcelable.Creator<AppStatus> CREATOR =new Parcelable.Creator<AppStatus>(){
		@Override
		public AppStatus createFromParcel(Parcel source) {
			// Indexes values() with the ordinal that writeToParcel wrote, so reordering the
			// constants changes what parceled values decode to.
			return AppStatus.values()[source.readInt()];
		}
		@Override
		public AppStatus[] newArray(int size) {
			return new AppStatus[size];
		}
	};
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	public String getName() {
		return appStatus;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(ordinal());
	}
}
