package app.types;

import app.plugin.message.FileId;

/**
 * Holds exactly what the constructor was given. There are no setters, so each flag keeps its
 * value, and source is stored without a null check.
 */
public class Answer {

    private FileId source;
    private boolean bleEnabled;
    private boolean hceEnabled;
    private boolean lcEnabled;
    private boolean encrypted;

    public Answer(FileId source, boolean bleEnabled, boolean hceEnabled, boolean lcEnabled, boolean encrypted) {
        this.source = source;
        this.bleEnabled = bleEnabled;
        this.hceEnabled = hceEnabled;
        this.lcEnabled = lcEnabled;
        this.encrypted = encrypted;
    }

    public boolean isBleEnabled() {
        return bleEnabled;
    }

    public FileId getSource() {
        return source;
    }

    public FileId getFileId() {
        return source;
    }

    public boolean isHceEnabled() {
        return hceEnabled;
    }

    public boolean isLcEnabled() {
        return lcEnabled;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    /**
     * Whether the file of this request may be served to a reader: the last constructor flag,
     * which every request added through ConnectionManager sets.
     */
    public boolean isAllowed() {
        return encrypted;
    }

    /**
     * The fifth flag, which every entry gets set when it is added.
     */
    public boolean isActive() {
        return encrypted;
    }

    /**
     * An active entry whose third flag (input feed) is set.
     */
    public boolean isReady() {
        return encrypted && lcEnabled;
    }

    /**
     * No interface flag set.
     */
    public boolean isEmpty() {
        return !bleEnabled && !hceEnabled && !lcEnabled;
    }
}
