/*
 * Marks a sub file by its project id and an optional file id, both filled by
 * CardInfoFactory.toSubFile through the package-private setters.
 */
package app.status;

import telmerex.sdk.api.model.FileMarker;
import app.common.error.CoreUtils;

/**
 * Represents a marker for a sub file
 */
public final class SubFileMarker
    implements FileMarker {

    private long projectId;
    private byte[] fileId = null;

    /**
     * Creates an instance
     */
    public SubFileMarker() {
    }

    void setProjectId(final long value) {
        this.projectId = value;
    }

    void setFileId(final byte[] value) {
        this.fileId = value;
    }

    public boolean hasFileId() {
        return fileId != null;
    }

    public byte[] getFileId() {
        // An unset id reads as an empty array and a set id as a copy, so the stored bytes cannot
        // be changed through this getter.
        if(!hasFileId()) {
            return new byte[0];
        }
        return fileId.clone();
    }

    @Override
    public String toString() {
        String text = "Acme nova sub file with project id: " + projectId;
        // The hex file id is appended only when one has been set.
        return text + (hasFileId() ? " file id: " + CoreUtils.toHexString(getFileId()): "");
    }
}
