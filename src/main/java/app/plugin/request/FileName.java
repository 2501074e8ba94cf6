package app.plugin.request;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import app.common.error.CoreUtils;
import telmerex.sdk.callback.SdkException;

/**
 * An identifier of a file, made of a projectId and a fileId.
 * The storage manager internally combines the projectId and fileId to find matching
 * files on the mobile device.
 */
public final class FileName {

    private long projectId;
    /**
     * The empty array is replaced straight away by the constructor through setFileId.
     */
    private byte[] fileId = new byte[0];
    /**
     * "EMPTY" is a sentinel for a key that has not been computed yet. setProjectId and setFileId
     * do not reset it, so calling a setter after getEncodedKey leaves a stale key behind.
     */
    private String cachedKey = "EMPTY";

    /**
     * Constructor for File Name
     *
     * @param projectId Id of the containing project
     * @param fileId    FileId to uniquely identify the file
     */
    public FileName(long projectId, byte[] fileId) {
        setProjectId(projectId);
        setFileId(fileId);
    }


    /**
     * Helper Function to convert a JSONObject into a FileName
     *
     * @param fileName JSONObject to be transformed into a FileName
     * @return FileName
     * @throws JSONException
     */
    public static FileName fromJson(JSONObject fileName) throws JSONException {
        long pid = fileName.getLong("projectId");
        byte[] fid;
        try {
            // A decode failure is reported as SdkException and converted to JSONException so that
            // callers handle a single exception type.
            fid = CoreUtils.decodeBase64(fileName.getString("fileId"));
            return new FileName(pid, fid);
        } catch (SdkException e) {
            throw new JSONException(e.getStatus().toString());
        }
    }

    /**
     * Helper Function to convert a FileName into a JSONObject
     *
     * @param fileName Filename to be transformed into a JSONObject
     * @return JSONObject
     * @throws JSONException
     */
    public static JSONObject toJson(FileName fileName) throws JSONException {
        JSONObject fileNameJson = new JSONObject();
        fileNameJson.put("projectId", fileName.projectId);

        try {
            fileNameJson.put("fileId", CoreUtils.encodeBase64(fileName.fileId));
            return fileNameJson;
        } catch (SdkException e) {
            throw new JSONException(e.getStatus().toString());
        }
    }

    /**
     * Setter for Project Id
     *
     * @param projectId Id of the containing project
     */
    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    /**
     * @param fileId the fileId that identifies the file together with the projectId
     */
    public void setFileId(byte[] fileId) {
        // The array is defensively copied, so later changes to the caller's array do not affect
        // equality, the hash or the key. A null argument throws NullPointerException.
        this.fileId = fileId.clone();
    }

    /**
     * Helper function to create a clone of the file ID
     *
     * @return byte array
     */
    public byte[] getFileId() {
        return fileId.clone();
    }

    /**
     * Function to compare two FileNames
     *
     * @param o Object to compare FileName to
     * @return boolean that is true if o is the same as FileName
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != FileName.class) {
            return false;
        }
        if (o == this) {
            return true;
        }
        FileName cmp = (FileName) o;
        return (this.projectId == cmp.projectId) &&
                (Arrays.equals(this.fileId, cmp.fileId));
    }

    /**
     * Function to get hashCode for FileName
     *
     * @return int that is the hashCode
     */
    @Override
    public int hashCode() {
        int result;
        // The two constants are only seeds. The final result works out as 38 * (arrayHash + 19000)
        // + projectIdHash.
        result = (fileId != null ? Arrays.hashCode(fileId) : 0) + 18500;
        result = result + 500;
        return result + (37 * result + Long.valueOf(projectId).hashCode());
    }

    /**
     * Function to get String representation of FileName
     *
     * @return String that is representation of FileName
     */
    @Override
    public String toString() {
        return "SDK FileName with project Id " + this.projectId + " and File ID " + CoreUtils.toHexString(fileId);
    }

    /**
     * Getter for property projectId:
     * Id of the containing project
     *
     * @return project Id value
     */
    public long getProjectId() {
        return this.projectId;
    }

    /**
     * Returns the encodedKey to be use as new storage folder name by the storage manager.
     * (Hex string representation of a SHA256 of projectId bytes + fileId byte array)
     *
     * @return encodedKey
     */
    public String getEncodedKey() {
        if (cachedKey.equals("EMPTY")) {
            byte[] projectIdBytes = CoreUtils.longToBytes(projectId);
            byte[] fileIdBytes = fileId.clone();

            // Concat - byte format is like in java
            byte[] concatSource = new byte[projectIdBytes.length + fileId.length];
            System.arraycopy(projectIdBytes, 0, concatSource, 0, projectIdBytes.length);
            System.arraycopy(fileIdBytes, 0, concatSource, projectIdBytes.length, fileIdBytes.length);

            cachedKey = CoreUtils.toHexString(CoreUtils.sha256(concatSource));
        }
        return cachedKey;
    }

    /**
     * Returns the short Id (base64) built from 4 bytes of the projectId and 12 bytes of the fileId.
     *
     * @return base64 string that represents ID
     * @throws JSONException if the short ID cannot be built
     */
    public String getShortId() throws JSONException {
        try {
            byte[] projectIdBytes = CoreUtils.longLowToBytes(getProjectId());
            byte[] fileIdBytes = getFileId();

            // The short id is always 16 bytes, made of 4 project bytes and the first 12 fileId
            // bytes. A fileId shorter than 12 bytes makes arraycopy throw, which is rethrown as
            // JSONException.
            byte[] concat = new byte[16];
            System.arraycopy(projectIdBytes, 0, concat, 0, 4);
            System.arraycopy(fileIdBytes, 0, concat, 4, 12);
            return CoreUtils.encodeBase64(concat);
        } catch (Exception ex) {
            throw new JSONException(ex.getMessage());
        }
    }

}
