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
     * Whether the file of this request may be served to a reader: the file is active, the first
     * flag, which PluginWrapper.configure sets from the file's activation (FileManager.activateFile
     * sets it, deactivateFile clears it).
     */
    public boolean isAllowed() {
        return bleEnabled;
    }

    /**
     * The first flag: the file is active.
     */
    public boolean isActive() {
        return bleEnabled;
    }

    /**
     * An active entry whose second flag is set: the global default file (FileManager's
     * GLOBAL_DEFAULT setting, which it clears on every other file).
     */
    public boolean isReady() {
        return bleEnabled && hceEnabled;
    }

    /**
     * No interface flag set.
     */
    public boolean isEmpty() {
        return !bleEnabled && !hceEnabled && !lcEnabled;
    }
}
