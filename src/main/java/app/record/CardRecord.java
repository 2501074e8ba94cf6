package app.record;

import org.json.JSONException;
import org.json.JSONObject;

import app.plugin.message.FileId;
import app.plugin.message.FileIdException;
import app.plugin.request.FileDefinitionId;

/**
 * A file as the SDK reports it to the backend, and as the backend's file entries name it: its
 * state, its file id (deployed files) or definition id, its metadata version and whether its SE
 * data is missing. The JSON keys are those of the SDK's own file storage form (SdkFile).
 */
public class CardRecord {

    /**
     * Key names must match the SDK's file storage form; renaming one breaks reading stored or
     * received records.
     */
    private static final String fileStatusKey = "fileStatus";
    private static final String fileIdKey = "fileId";
    private static final String fileDefinitionIdKey = "fileDefinitionId";
    private static final String metadataVersionKey = "metadataVersion";
    private static final String missingSeDataKey = "missingSeData";

    private FileState fileState;
    private FileId fileId;
    private FileDefinitionId definitionId;
    private long metadataVersion;
    private boolean missingSeData;

    /**
     * Fields start unset (state and ids null, version 0, missingSeData false) until setters or
     * fromJson fill them.
     */
    public CardRecord() {
    }

    public static JSONObject toJson(CardRecord record) throws FileIdException, JSONException {
        JSONObject json = new JSONObject();
        // fileState must be set before toJson; a record without one throws NullPointerException
        // here.
        json.put(fileStatusKey, record.fileState.name());
        // Only ids that are set are written. When both are set, fromJson reads fileId and ignores
        // the definition id.
        if (record.fileId != null) {
            json.put(fileIdKey, FileId.toJson(record.fileId));
        }
        if (record.definitionId != null) {
            json.put(fileDefinitionIdKey, FileDefinitionId.toJson(record.definitionId));
        }
        // Always written, so the metadataVersion that fromJson requires is present in this form.
        json.put(metadataVersionKey, record.metadataVersion);
        json.put(missingSeDataKey, record.missingSeData);
        return json;
    }

    /**
     * Reads the form toJson writes; the state, the metadata version and one of the two ids are
     * required, missingSeData defaults to false.
     */
    public static CardRecord fromJson(JSONObject json) throws JSONException {
        CardRecord record = new CardRecord();
        String state = json.getString(fileStatusKey);
        // Exact, case-sensitive match on the constant name; an unknown state throws instead of
        // taking a default.
        for (FileState candidate : FileState.values()) {
            if (candidate.name().equals(state)) {
                record.fileState = candidate;
            }
        }
        if (record.fileState == null) {
            throw new JSONException("Unknown file state " + state);
        }
        // fileId takes precedence; when it is present, the definition id stays null even if the
        // JSON carries one.
        if (json.has(fileIdKey)) {
            record.fileId = FileId.fromJson(json.getJSONObject(fileIdKey));
        } else if (json.has(fileDefinitionIdKey)) {
            record.definitionId = FileDefinitionId.fromJson(json.getJSONObject(fileDefinitionIdKey));
        } else {
            throw new JSONException("No file id or file definition id found");
        }
        // getLong throws JSONException when the version is missing or not a number.
        record.metadataVersion = json.getLong(metadataVersionKey);
        // An absent key reads as false.
        record.missingSeData = json.optBoolean(missingSeDataKey, false);
        return record;
    }

    public FileState getFileState() {
        return fileState;
    }

    public void setFileState(FileState fileState) {
        this.fileState = fileState;
    }

    public FileId getFileId() {
        return fileId;
    }

    public void setFileId(FileId fileId) {
        this.fileId = fileId;
    }

    public FileDefinitionId getDefinitionId() {
        return definitionId;
    }

    public void setDefinitionId(FileDefinitionId definitionId) {
        this.definitionId = definitionId;
    }

    public long getMetadataVersion() {
        return metadataVersion;
    }

    public void setMetadataVersion(long metadataVersion) {
        this.metadataVersion = metadataVersion;
    }

    public boolean isMissingSeData() {
        return missingSeData;
    }

    public void setMissingSeData(boolean missingSeData) {
        this.missingSeData = missingSeData;
    }
}
