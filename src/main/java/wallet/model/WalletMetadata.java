/*
 * Descriptive metadata for a wallet application: text fields, a list of image paths and a map of
 * custom parameters. fromBytes decodes a binary record in one of two formats, picked by an
 * optional leading tag. Format TWO stores strings as length-prefixed UTF-8, and format ONE stores
 * them as untagged readUTF strings. Across a Parcel the text fields and image list are written
 * directly, while the custom map is Java-serialized into a length-prefixed byte array and read
 * back through a class allow-list.
 */
package wallet.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WalletMetadata implements Serializable, Parcelable{

	/**
	 * Fields start as empty strings and empty collections, so text is null only when a record
	 * marks it so.
	 */
	private String name = "";
	private String companyName = "";
	private String icon = "";
	private String validFrom = "";
	private String validTo = "";
	private String description = "";
	private String category = "";
	private List<String> images = new ArrayList<String>();
	private String remarks = "";
	private String creatorUsername = "";
	private String creatorTimestamp = "";
	private String modifierUsername = "";
	private String modifierTimestamp = "";
	private Map<String,Object> customParameters = new HashMap<String, Object>();

	/**
	 * Class names the Parcel reader will resolve; the last entry is the JVM name of Object[].
	 * Number is listed because deserializing a Long, Integer or Double also resolves its
	 * superclass descriptor.
	 */
	private static final List<String> PARAMETER_CLASSES = Arrays.asList(
			"java.util.HashMap", "java.lang.String", "java.lang.Number", "java.lang.Long",
			"java.lang.Integer", "java.lang.Boolean", "java.lang.Double", "[Ljava.lang.Object;");

	public WalletMetadata(){}

	/**
	 * Must mirror writeToParcel's order exactly, including the position of images between category
	 * and remarks.
	 */
	private WalletMetadata(Parcel src){
		this.name = src.readString();
		this.companyName = src.readString();
		this.icon = src.readString();
		this.validFrom = src.readString();
		this.validTo = src.readString();
		this.description = src.readString();
		this.category = src.readString();

		this.images = new ArrayList<String>();
		src.readStringList(this.images);
		this.remarks = src.readString();
		this.creatorUsername = src.readString();
		this.creatorTimestamp = src.readString();
		this.modifierUsername = src.readString();
		this.modifierTimestamp = src.readString();

		// The separate length lets the reader allocate an array of exactly the written size, which
		// readByteArray requires to match.
		int readSize = src.readInt();
		byte [] data = new byte[readSize];
		src.readByteArray(data);
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		try{
			@SuppressWarnings("unchecked")
			Map<String,Object> mapData = (Map<String, Object>) new ObjectInputStream(bais) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					if (!PARAMETER_CLASSES.contains(desc.getName()))
						throw new InvalidClassException(desc.getName(), "Unexpected class");
					return super.resolveClass(desc);
				}
			}.readObject();
			// On IOException or ClassNotFoundException this assignment is skipped, and
			// customParameters keeps its initial empty HashMap.
			customParameters = mapData;
		}catch (IOException e) {
		} catch (ClassNotFoundException e) {
		}
	}	

	/**
	 * The record body is twelve versioned strings, an image count with that many paths, then a
	 * parameter count with that many name/value pairs. In format TWO this body follows a readUTF
	 * tag.
	 */
	public static WalletMetadata fromBytes(final byte [] data) throws IOException{
		WalletMetadata meta = new WalletMetadata();
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);
		try{

			// Format ONE carries no version tag, so rewind to the start for it.
			dis.mark(Integer.MAX_VALUE);
			// Any text other than the TWO tag, compared ignoring case, yields ONE. The stream is
			// then rewound to the mark, so those bytes are read again as fields.
			String versionTag = dis.readUTF();
			MetadataFormat format = MetadataFormat.fromTag(versionTag);
			if(format == MetadataFormat.ONE)
				dis.reset();

			// The strings come in this fixed order, all twelve before the images, which differs
			// from the Parcel order.
			meta.name = readVersionedString(dis, format);
			meta.companyName = readVersionedString(dis, format);
			meta.icon = readVersionedString(dis, format);
			meta.validFrom = readVersionedString(dis, format);
			meta.validTo = readVersionedString(dis, format);
			meta.description = readVersionedString(dis, format);
			meta.category = readVersionedString(dis, format);
			meta.remarks = readVersionedString(dis, format);
			meta.creatorUsername = readVersionedString(dis, format);
			meta.creatorTimestamp = readVersionedString(dis, format);
			meta.modifierUsername = readVersionedString(dis, format);
			meta.modifierTimestamp = readVersionedString(dis, format);

			int imageCount = dis.readInt();

			// A count of NULL_CONSTANT (-1) sets images to null. Otherwise paths are appended to
			// the initial empty list, so a count of 0 leaves it empty.
			if (imageCount == NULL_CONSTANT) {
				meta.images = null;
			}
			else {
				for (int i = 0; i < imageCount; ++i) {
					String imagePath = readVersionedString(dis, format);
					meta.images.add(imagePath);
				}
			}

			int customCount = dis.readInt();
			// A count of -1 also nulls the map. Otherwise each entry is a versioned-string name
			// followed by a tagged value, and a repeated name keeps the later value.
			if (customCount == NULL_CONSTANT) {
				meta.customParameters = null;
			}
			else {
				for (int i = 0; i < customCount; ++i) {
					String name = readVersionedString(dis, format);
					Object value = readParameterValue(dis, format);
					meta.customParameters.put(name, value);
				}
			}

		}
		finally{
			try { dis.close(); } catch (IOException e1) {}
			try { bais.close(); } catch (IOException e1) {}
		}
		return meta;
	}


	/**
	 * Count value that marks a null list or map in the binary record.
	 */
	private static int NULL_CONSTANT = -1;  //  Used to serialize when array is null.
	/**
	 * Reads a 4-byte tag, then the value: 0 is a string, 1 a long, 2 an int, and 3 an int length
	 * followed by that many nested tagged values gathered in an Object[]. Any other tag returns
	 * null and consumes only the tag.
	 */
	private static Object readParameterValue(DataInputStream dis, MetadataFormat format) throws IOException {
		int type = dis.readInt();
		Object value = null;
		switch (type) {
		case 0:
			value = readVersionedString(dis, format);
			break;
		case 1:
			value = dis.readLong();
			break;
		case 2:
			value = dis.readInt();
			break;
		case 3:
			int length = dis.readInt();
			Object[] array = new Object[length];
			for (int i = 0; i < length; ++i) {
				array[i] = readParameterValue(dis, format);
			}
			value = array;
			break;
		}
		return value;
	}

	/**
	 * A 4-byte flag of 1 means a string follows; any other flag gives null. In ONE the string is
	 * read by readUTF. In TWO it is a 4-byte byte count followed by that many UTF-8 bytes, so a
	 * size of 2 with the bytes of "hi" gives "hi", and a size of 0 gives "".
	 */
	private static String readVersionedString(DataInputStream dis, MetadataFormat format) throws IOException {
		int type = dis.readInt();
		String value = null;
		if (type == 1) {
			switch (format) {
			case ONE:
				value = dis.readUTF();
				break;
			case TWO:
				int  size = dis.readInt();
				if (size == 0) {
					value = "";
				} else {
					byte [] temp = new byte[size];
					dis.read(temp, 0, size);
					value = new String(temp, "UTF-8");
				}
			}

		}
		return value;
	}


	public String getName() {
		return this.name;
	}

	public Map<String, Object> getCustomParameters() {
		return this.customParameters;
	}

	public String getIcon() {
		return this.icon;
	}

	public String getDescription() {
		return this.description;
	}

	@Override
	public String toString() {
		return "WalletMetadata [name=" + name + ", companyname="
				+ companyName + ", icon=" + icon + ", validfrom="
				+ validFrom + ", validto=" + validTo
				+ ", description=" + description + ", category="
				+ category + ", images=" + images + ", remarks="
				+ remarks + ", creatorusername=" + creatorUsername
				+ ", creatortimestamp=" + creatorTimestamp
				+ ", modifierusername=" + modifierUsername
				+ ", modifiertimestamp=" + modifierTimestamp
				+ ", customParameters=" + customParameters + "]";
	}

	public static final Creator<WalletMetadata> CREATOR = new Creator<WalletMetadata>() {

		@Override
		public WalletMetadata[] newArray(int size) {
			return new WalletMetadata[size];
		}

		@Override
		public WalletMetadata createFromParcel(Parcel source) {
			return new WalletMetadata(source);
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.name);
		dest.writeString(this.companyName);
		dest.writeString(this.icon);
		dest.writeString(this.validFrom);
		dest.writeString(this.validTo);
		dest.writeString(this.description);
		dest.writeString(this.category);
		dest.writeStringList(this.images);
		dest.writeString(this.remarks);
		dest.writeString(this.creatorUsername);
		dest.writeString(this.creatorTimestamp);
		dest.writeString(this.modifierUsername);
		dest.writeString(this.modifierTimestamp);

		// The map is Java-serialized, and its byte length is written before the bytes, which is
		// the layout the Parcel constructor reads back.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try{
			new ObjectOutputStream(baos).writeObject(this.customParameters);
			byte [] data = baos.toByteArray();
			dest.writeInt(data.length);
			dest.writeByteArray(data);
		}catch (IOException e) {
		}

	}

	/**
	 * Binary record formats: TWO is recognised by its tag, and ONE is the fallback.
	 */
	private enum MetadataFormat {
		ONE(""), TWO("DATA_VERSION_2"); // UTF-8 Based

		private String	tag	= "";

		MetadataFormat(String tag) {
			this.tag = tag;
		}

		/**
		 * Matching ignores case; a null or unmatched tag yields ONE.
		 */
		public static MetadataFormat fromTag(final String tagVersion) {
			if (tagVersion != null) {
				for (MetadataFormat v : values()) {
					if (tagVersion.equalsIgnoreCase(v.tag)) {
						return v;
					}
				}
			}

			return ONE;
		}

		public String getTag() {
			return this.tag;
		}
	}
}
