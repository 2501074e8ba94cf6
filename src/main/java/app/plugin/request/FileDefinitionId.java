package app.plugin.request;

import org.json.JSONException;
import org.json.JSONObject;

import app.common.error.CoreUtils;
import app.plugin.util.NameEncoder;

/**
 * An immutable identifier of a Locally Connected File Definition.
 * The storage manager internally combines the projectId and fileDefinitionName to find matching
 * File Definitions on the mobile device.
 */
public final class FileDefinitionId {

    private long projectId;
    private String fileDefinitionName;
    /**
     * "EMPTY" is a sentinel meaning the key has not been computed yet; it is filled lazily on the
     * first getEncodedKey call and then reused.
     */
    private String encodedValue = "EMPTY";

    public FileDefinitionId(long projectId, String fileDefinitionName) {
        this.projectId = projectId;
        this.fileDefinitionName = fileDefinitionName;
    }

    /**
     * Helper Function to convert a JSONObject into a FileDefinitionObject
     *
     * @param file JSONObject to be transformed into a FileDefinitionIdentifier
     * @return FileDefinitionId
     */
    public static FileDefinitionId fromJson(JSONObject file) throws JSONException {
        // Both fields are required: getLong and getString throw JSONException when a key is
        // missing, so no partial identifier is ever built.
        long projectId = file.getLong("projectId");
        String fileDefinitionName = file.getString("fileDefinitionName");
        return new FileDefinitionId(projectId, fileDefinitionName);
    }

    /**
     * Helper Function to convert a FileDefinitionIdentifier into a JSONObject
     *
     * @param file FileDefinitionId to be transformed into a JSONObject
     * @return JSONObject
     */
    public static JSONObject toJson(FileDefinitionId file) throws JSONException {
        JSONObject fileJson = new JSONObject();
        fileJson.put("projectId", file.getProjectId());
        fileJson.put("fileDefinitionName", file.getFileDefinitionName());
        return fileJson;
    }

    /**
     * Getter for File Definition Name
     *
     * @return value of File Definition Name
     */
    public String getFileDefinitionName() {
        return fileDefinitionName;
    }

    /**
     * Getter for ProjectId
     *
     * @return value of Project Id
     */
    public long getProjectId() {
        return projectId;
    }

    /**
     * Returns the Id (hex string of sha-256 hashsum) internally used by the storage manager to
     * uniquely identify a File Definition (combining non-unique projectId + fileDefinitionName)
     *
     * @return encodedKey which is used by the storage manager to identify it.
     */
    public String getEncodedKey() {
        // The cache is never cleared, which is sound only because projectId and fileDefinitionName
        // are never reassigned after construction.
        if (encodedValue.equals("EMPTY")) {
            byte[] projectIdBytes = CoreUtils.longToBytes(projectId);
            byte[] fileDefinitionNameBytes = CoreUtils.toUtf8Bytes(fileDefinitionName);

            // Concat - byte format is like in java
            byte[] concatSource = new byte[projectIdBytes.length + fileDefinitionNameBytes.length];
            System.arraycopy(projectIdBytes, 0, concatSource, 0, projectIdBytes.length);
            System.arraycopy(fileDefinitionNameBytes, 0, concatSource, projectIdBytes.length,
                            fileDefinitionNameBytes.length);
            encodedValue = CoreUtils.toHexString(CoreUtils.sha256(concatSource));
        }
        return encodedValue;
    }

    /**
     * Function to compare two FileDefinitionIds
     *
     * @param o Object to compare FileDefinitionId to
     * @return boolean that is true if o is the same as FileDefinitionId
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // An exact class check, not instanceof, so a subclass never compares equal; the class is
        // final anyway.
        if (o == null || o.getClass() != FileDefinitionId.class) {
            return false;
        }
        FileDefinitionId that = (FileDefinitionId) o;
        if (projectId != that.projectId) {
            return false;
        }
        // Two identifiers with null names are equal when their projectIds match.
        return fileDefinitionName != null ? fileDefinitionName.equals(that
                .fileDefinitionName) : that.fileDefinitionName == null;
    }

    /**
     * Returns the short Id of the File Definition built from 4 bytes of the project Id
     * followed by the encoded File Definition Name
     *
     * @return base64 encoded short ID
     * @throws JSONException if the short ID cannot be built
     */
    public String getShortId() throws JSONException {
        // Any failure while building the short id, including a null name, is rethrown as
        // JSONException with only the message kept.
        try {
            byte[] projectIdBytes = CoreUtils.longLowToBytes(getProjectId());
            byte[] fileDefinitionNameHashBytes = NameEncoder.toIdBytes(getFileDefinitionName());

            // The first four bytes come from the low half of projectId; the rest is whatever
            // NameEncoder returns, so the total length depends on that output.
            byte[] concat = new byte[fileDefinitionNameHashBytes.length + 4];
            System.arraycopy(projectIdBytes, 0, concat, 0, 4);
            System.arraycopy(fileDefinitionNameHashBytes, 0, concat, 4,
            fileDefinitionNameHashBytes.length);
            return CoreUtils.encodeBase64(concat);
        } catch (Exception ex) {
            throw new JSONException(ex.getMessage());
        }
    }

    /**
     * Function to get hashCode for FileDefinitionId
     *
     * @return int that is the hashCode
     */
    @Override
    public int hashCode() {
        // Folding the long with xor of its high and low halves keeps both halves in the hash; the
        // added constant is only a seed, and changing it is harmless while equals stays
        // consistent.
        int result = (int) (projectId ^ (projectId >>> 32)) + 13423;
        result = 31 * result + (fileDefinitionName != null ? fileDefinitionName.hashCode() : 0);
        return result;
    }

    /**
     * Function to get String representation of FileDefinitionId
     *
     * @return String that is representation of FileDefinitionId
     */
    @Override
    public String toString() {
        return "SDK File Definition Identifier with project Id " + projectId + " and File Definition Name " + fileDefinitionName;
    }
}
