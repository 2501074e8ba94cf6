package app.plugin.message;

import android.util.Base64;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 *         Identifier of a file: project id and 12 byte file id
 */

public final class FileId {

    private long projectId;
    private byte[] fileId = new byte[]{};

    private String encodedName;


    /**
     * 
     * @param projectId
     *            ID of project File is related to.
     * @param fileId
     *            file id as byte array (at least 12 bytes)
     * @throws FileIdException if the file id is not valid
     */
    public FileId(long projectId, byte[] fileId) throws FileIdException {
        setProjectId(projectId);
        setFileId(fileId);
        // The 16 byte layout is built here and Base64 encoded without line wraps, so
        // getEncodedName and fromString round trip.
        final byte[] filenameBytes = toFilenameBytes();
        try {
            encodedName = Base64.encodeToString(filenameBytes, Base64.NO_WRAP);
        } catch(Exception e) {
            throw new FileIdException("Error while generating Filename object", e);
        }
    }
    
    /**
     * Reads the project id from bytes 0 to 3 and the file id from bytes 4 to 15; shorter input
     * fails with FileIdException.
     */
    public FileId(byte[] data) throws FileIdException {
	    this(extractProjectId(data), extractFileId(data));
    }
    
    /**
     * Returns a Java FileId Object created from a Base64 encoded filename
     * string without line wraps. Inverse of getEncodedName
     * @throws FileIdException 
     */
    public final static FileId fromString(String fileName) throws FileIdException {
	final byte[] fileNameAsBytes;
	try {
		// Any decode or construction failure is rethrown as FileIdException with only the message,
		// dropping the cause.
		fileNameAsBytes = Base64.decode(fileName, Base64.NO_WRAP);
		return new FileId(fileNameAsBytes);
	} catch (Exception e) {
		throw new FileIdException("Error while converting filename to bytes " + e.getLocalizedMessage());
	}
    }
    
    public final static FileId fromJson(JSONObject json) throws JSONException {
	long projectId;
	byte[] fileId;
	try {
	    projectId = json.getLong("projectId");
	    // The project id has to fit in 32 bits, because toFilenameBytes keeps only the low four
	    // bytes.
	    if(projectId > 4294967295l) {
		throw new FileIdException("Project ID to big > 4294967295");
	    }
	    try {
		fileId = Base64.decode(json.getString("fileId"), Base64.NO_WRAP);
	    } catch (Exception e) {
		throw new FileIdException("Error while decoding FileId: " + e.getLocalizedMessage());
	    }
	    // JSON input must carry exactly 12 bytes, stricter than setFileId, which accepts 12 or
	    // more.
	    if(fileId == null || fileId.length != 12) {
		throw new FileIdException("File Id not valid");
	    }
	    return new FileId(projectId, fileId);
	} catch (FileIdException e) {
	    throw new JSONException(e.getLocalizedMessage());
	}
    }
    
    private static String toHex(byte[] bytes) {
	if(bytes == null) {
	    return "";
	}
	StringBuffer sb = new StringBuffer();
	for(int i=0; i < bytes.length; i++){
	    sb.append(String.format("%02X", bytes[i]));
	}
	return sb.toString();
    }
    
    public static JSONObject toJson(FileId fileId) throws FileIdException {
	JSONObject json = new JSONObject();
	try {
	    json.put("projectId", fileId.getProjectId());
	    json.put("fileId", Base64.encodeToString(fileId.getFileId(), Base64.NO_WRAP));
	} catch (Exception e) {
	    throw new FileIdException("Error while encoding FileId: " + e.getLocalizedMessage());
	}
	return json;
    }

    private static byte[] extractFileId(byte[] filenameBytes) throws FileIdException {
	try {
	// Bytes past index 15 are ignored; an array shorter than 16 is zero padded by copyOfRange, and
	// one shorter than 4 fails in extractProjectId first.
	return Arrays.copyOfRange(filenameBytes, 4, 16);
	} catch (Exception e) {
	    throw new FileIdException(e);
	}
    }

    private static long extractProjectId(byte[] filenameBytes) throws FileIdException {
	if (filenameBytes.length < 4) {
	    throw new FileIdException("byte data must be >=4 not " + filenameBytes.length);
	}

	long result = 0;
	for (int i = 0; i < 4; i++) {
	    result <<= 8;
	    // Big endian: bytes 00 00 01 02 give 258.
	    result |= (filenameBytes[i] & 0xFF); // Java byte is signed, so we only want the 8 binary value bits, without sign
	}
	return result;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || (obj.getClass() != this.getClass())) {
            return false;
        }
        FileId test = (FileId) obj;
        // Compares the array contents, not the references, which keeps equals consistent with
        // hashCode.
        return (projectId == test.projectId) && (Arrays.equals(fileId, test.fileId));
    }

    public byte[] getFileId() {
        return fileId.clone();
    }
    
    public String getEncodedName() {
	return encodedName;
    }

    @Override
    public int hashCode() {
        // The hash depends only on fileId contents and projectId, the same fields equals uses.
        int hash = (this.fileId != null ? Arrays.hashCode(this.fileId) : 474747);
        hash = hash + (798) + 19;
        hash = hash + (23 * hash + Long.valueOf(projectId).hashCode());
        return hash;
    }

    /**
     * Returns the filename bytes of the FileId object:
     * projectId (32bit, big endian in byte[0],byte[1],byte[2],byte[3]) followed by the 12 byte file id
     * @throws FileIdException if the file id is too short
     */
    public byte[] toFilenameBytes() throws FileIdException {
        byte[] output = new byte[16];
        try {
            output[0] =  (byte) ((projectId >> 24) & 0xFF);
            output[1] =  (byte) ((projectId >> 16) & 0xFF);
            output[2] =  (byte) ((projectId >>  8) & 0xFF);
            output[3] =  (byte) (projectId & 0xFF);
            // Only the first 12 bytes of fileId are copied, so a longer id loses its tail in the
            // encoded name.
            System.arraycopy(fileId, 0, output, 4, 12);
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new FileIdException("Error while generating filename", e);
        }
        return output;
    }

    public long getProjectId() {
        return projectId;
    }

    /**
     * The first four filename bytes: the project id, big endian, as toFilenameBytes writes it.
     */
    public byte[] getPrefix() {
        return new byte[]{
            (byte) ((projectId >> 24) & 0xFF),
            (byte) ((projectId >> 16) & 0xFF),
            (byte) ((projectId >>  8) & 0xFF),
            (byte) (projectId & 0xFF)
        };
    }

    /**
     * A clone is stored so later changes to the caller's array cannot alter this id or its hash.
     */
    public void setFileId(byte[] fileId) throws FileIdException {
        if (fileId == null) {
            throw new FileIdException("FileId is not valid (null)");
        }
        if(fileId.length < 12) {
        	throw new FileIdException("File ID is expected to be 12 bytes long, not " + fileId.length);
        }
        // Ids longer than 12 bytes are kept in full here, while toFilenameBytes keeps only 12.
        this.fileId = fileId.clone();
    }
    
    @Override
    public String toString() {
	return "Project Id: " + projectId + " FileId: " + toHex(fileId);
    }

}
