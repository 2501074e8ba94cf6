/*
 * Entry describing a wallet application, built either from a binary record by fromBytes or from a
 * Parcel. fromBytes reads flagged strings and maps three of them to enums through their fromString
 * lookups. It then reads an int qualifier and a length-prefixed block that it hands to
 * WalletMetadata.fromBytes. The Parcel form has its own field order, which the private Parcel
 * constructor and writeToParcel keep identical.
 */
package wallet.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;

public class RawCertEntry implements Serializable, Parcelable {
	private String walletAppId;
	private String parentId;
	private AppStatus appStatus;
	private String metadataVersion;
	private WalletMetadata metadata;
	private TechnologyType technologyType;
	private SeType seType;
	private int qualifier;

	private RawCertEntry(){};

	/**
	 * Must read fields in exactly the order writeToParcel writes them. Here appStatus comes before
	 * metadataVersion, unlike in the binary form.
	 */
	private RawCertEntry(Parcel in){

		this.walletAppId =   in.readString();
		this.parentId =   in.readString();
		this.appStatus =   in.readParcelable(AppStatus.class.getClassLoader());
		this.metadataVersion = in.readString();
		this.metadata = in.readParcelable(WalletMetadata.class.getClassLoader());
		this.technologyType = in.readParcelable(TechnologyType.class.getClassLoader());
		this.seType = in.readParcelable(SeType.class.getClassLoader());
		this.qualifier = in.readInt();
	}

	/**
	 * The record order is walletAppId, parentId, metadataVersion, status name, technology name, SE
	 * type name, qualifier, then a 4-byte length and that many metadata bytes. Names that match no
	 * constant become null. IOExceptions from the reads propagate after both streams are closed.
	 */
	public static RawCertEntry fromBytes(final byte [] data) throws IOException{
		RawCertEntry entry = new RawCertEntry();
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);
		try{
			entry.walletAppId = readNullableString(dis);
			entry.parentId = readNullableString(dis);
			entry.metadataVersion = readNullableString(dis);
			String tempAppStatus = readNullableString(dis);
			entry.appStatus = AppStatus.fromString(tempAppStatus);
			String tempTechName = readNullableString(dis);
			entry.technologyType = TechnologyType.fromString(tempTechName);
			String tempSeType = readNullableString(dis);
			entry.seType = SeType.fromString(tempSeType);
			entry.qualifier = dis.readInt();
			int len = dis.readInt();
			byte [] temp = new byte[len];
			dis.read(temp, 0, len);
			entry.metadata = WalletMetadata.fromBytes(temp); 
		}finally{
			try { dis.close(); } catch (IOException e1) {}
			try { bais.close(); } catch (IOException e1) {}
		}
		return entry;
	}


	/**
	 * Each string is preceded by a 4-byte flag. Zero means null with nothing following; any other
	 * value means a readUTF string follows.
	 */
	private static String readNullableString(DataInputStream dis) throws IOException {
		int type = dis.readInt();
		return type != 0 ? dis.readUTF() : null;
	}


	@Override
	public String toString() {
		return "WalletApplication [walletAppId=" + walletAppId + ", parentId="
				+ parentId + ", appStatus=" + appStatus
				+ ", metadataVersion=" + metadataVersion + ", metadata="
				+ metadata + ", technologyName=" + technologyType
				+ ", seType=" + seType + ", qualifier=" + qualifier + "]";
	}

	/**
	 * Requires a non-null walletAppId. It must split on '#' into exactly three parts with a
	 * non-empty middle: "a#b#c" passes, "a##c" fails on the empty middle, and "a#b#" fails because
	 * split drops the trailing empty part, leaving two parts.
	 */
	public boolean isWellFormed() {
		String [] split = this.walletAppId.split("#");
		if(split.length != 3)
			return false;
		if(split[1].length() <=0)
			return false;
		else
			return true;
	}

	public String getMetadataVersion() {
		return this.metadataVersion;
	}

	public WalletMetadata getMetadata() {
		return this.metadata;
	}

	public String getParentId() {
		return this.parentId;
	}

	public String getWalletAppId() {
		return this.walletAppId;
	}

	public int getQualifier() {
		return this.qualifier;
	}

	public AppStatus getAppStatus(){
		return this.appStatus;
	}

	public static final Creator<RawCertEntry> CREATOR = new Creator<RawCertEntry>() {

		@Override
		public RawCertEntry[] newArray(int size) {
			return new RawCertEntry[size];
		}

		@Override
		public RawCertEntry createFromParcel(Parcel in) {
			return new RawCertEntry(in);
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The enums go through writeParcelable, which stores their ordinals, so the reading side must
	 * share the same constant order.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.walletAppId);
		dest.writeString(this.parentId);
		dest.writeParcelable(this.appStatus, flags);
		dest.writeString(this.metadataVersion);
		dest.writeParcelable(this.metadata, flags);
		dest.writeParcelable(this.technologyType, flags);
		dest.writeParcelable(this.seType, flags);
		dest.writeInt(this.qualifier);
	}
}
