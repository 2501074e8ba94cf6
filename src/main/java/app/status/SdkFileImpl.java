/*
 * Holds the FileInfo view of a single file, which CardInfoFactory fills through the
 * package-private setters. Whether a file id and a definition name have been set decides what
 * isReadOnly, isActive, getData, getName and toString return. Identity for equals and hashCode
 * rests on the project id, the file id bytes and the definition name.
 */
package app.status;

import telmerex.sdk.api.model.FileAttribute;
import telmerex.sdk.api.model.FileInfo;
import telmerex.sdk.api.model.FileStatus;
import telmerex.sdk.api.model.Transport;
import app.common.error.CoreUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Implements file represents on the card
 */
public final class SdkFileImpl
    implements FileInfo {

    private long projectId;
    private FileStatus state;
    private String defaultName;
    private String displayName;
    private byte[] fileId = null;
    private Map<String, FileAttribute> metadata;


    /**
     * Creates an empty instance
     */
    public SdkFileImpl() {
    }

    @Override
    public boolean isReadOnly() {
        // Returns true once a file id has been set; getData and toString use this to choose
        // between the id and a fallback.
        return fileId != null;
    }

    @Override
    public boolean isActive() {
        return defaultName != null;
    }

    @Override
    public String getName() {
        if (!isActive()) {
            return "";
        }
        return defaultName;
    }

    @Override
    public Map<String, FileAttribute> getAttributes() {
        // Returns the stored map itself, so changes made through it show up in this object.
        return metadata;
    }

    @Override
    public long getSize() {
        return projectId;
    }

    @Override
    public byte[] getData() {
        // Hands out a copy, so callers cannot change the stored id; with no id set it returns an
        // empty array, never null.
        if (!isReadOnly()) {
            return new byte[0];
        }
        return fileId.clone();
    }

    @Override
    public FileStatus getStatus() {
        return state;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        // Compares the exact class, so an object of another FileInfo class is never equal, even
        // when its fields match.
        if (other == null || SdkFileImpl.class != other.getClass()) {
            return false;
        }
        final SdkFileImpl that = (SdkFileImpl)other;
        // State, display name and metadata are not compared, so two files that differ only in
        // state are equal.
        if (projectId != that.projectId) {
            return false;
        }
        if (!Arrays.equals(fileId, that.fileId)) {
            return false;
        }
        if (defaultName != null ? !defaultName.equals(that.defaultName) : that.defaultName != null) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit project id into an int by XOR of its high and low halves, then mixes in
        // the same fields that equals compares, so equal objects get equal hashes.
        int result = (int)(projectId ^ (projectId >>> 32));
        result = 53 * result + Arrays.hashCode(fileId);
        result = 53 * result + (defaultName != null ? defaultName.hashCode() : 0);
        return result;
    }

    void setProjectId(final long value) {
        this.projectId = value;
    }

    void setState(final FileStatus value) {
        state = value;
    }

    void setVersion(final long value) {
    }

    void setFileId(final byte[] value) {
        fileId = value;
    }

    void setDefaultName(final String value) {
        defaultName = value;
    }

    void setRfInterfaces(final List<Transport> value) {
    }

    void setDisplayName(final String value) {
        displayName = value;
    }

    public void setIcon(final String value) {
    }

    void setMetadata(final Map<String, FileAttribute> value) {
        metadata = value;
    }

    void setDescription(final String value) {
    }

    public void setCreatable(final boolean value) {
    }

    void setAutoDelete(final boolean value) {
    }

    public void setActive(final boolean value) {
    }

    void setVcpEnabled(final boolean value) {
    }

    void setLocked(final boolean value) {
    }

    void setTransient(final boolean value) {
    }


    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String toString() {
        String text = getDisplayName();
        // Falls back from the display name to the hex file id and then to the definition name; for
        // example, no display name and no file id but definition name "x" gives the
        // definition-name text followed by the state.
        if (text == null || text.isEmpty()) {
            if (isReadOnly()) {
                text = "file id: " + CoreUtils.toHexString(getData());
            } else if(!isActive()) {
                text = "";
            } else {
                text = "file def. name: " + getName();
            }
            text = "Acme nova file with " + text;
        } else {
            text = "Acme nova file with display name " + text;
        }
        return text + ", state " + state;
    }

}
