/*
 * Holds one file entry as the plugin sees it, keyed by either a concrete file name or a file
 * definition id, with its deploy state, versioned metadata parameters and local UI flags. Entries
 * are built by fromJson, fromMediaDefinition or fromFileInfo and written out by toJson or
 * toSdkFileInfo. The converters map each source status enum onto DeployState case by case. A later
 * snapshot of the same file is merged in with updateFrom, which sets changed when anything
 * differed. The active and default flags instead set a dirty bit, which consumeDirty reports once
 * and then clears. Equality and hashing depend only on the two identifiers.
 */
package app.plugin.request;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.common.error.CoreUtils;
import app.common.error.ResultCode;
import app.plugin.message.FileId;
import app.plugin.message.SdkStatus;
import app.plugin.spec.ParamSpec;
import app.record.CardRecord;
import app.record.RecordRequest;
import app.record.FileState;

/**
 * Reflects the JSON structure of a file entry.
 * Timestamp and Title are auxiliary attributes.
 */
public final class SdkFile {

    /**
     * JSON key names shared by fromJson and toJson; renaming one changes both the written format
     * and what can be read back from earlier output.
     */
    private static String rfu1Key = "RFU1";
    private static String rfu2Key = "RFU2";
    private static String rfu3Key = "RFU3";
    private static String storageVersionKey = "storageVersion";
    private static String fileTypeKey = "fileType";
    private static String fileVersionKey = "fileVersion";
    private static String fileStatusKey = "fileStatus";
    private static String fileIdKey = "fileId";
    private static String fileDefinitionIdKey = "fileDefinitionId";
    private static String metadataVersionKey = "metadataVersion";
    private static String metadataKey = "metadata";
    private static String metaKey = "meta";
    private static String targetPluginKey = "targetPlugin";
    private static String missingSeDataKey = "missingSeData";
    private static String fileValidKey = "fileValid";
    private static String rfu0Key = "RFU0";
    /**
     * Defaults for the numeric header fields. The two conversion factories set these same values
     * explicitly, and fromJson overwrites them from the JSON.
     */
    private int storageVersion = 3;
    private int fileVersion = 0;
    private int fileType = 0;
    private int rfu0 = 0;
    private int rfu1 = 0;
    private int rfu2 = 0;
    private int rfu3 = 0;
    /**
     * Starts as unknown, which toSdkFileInfo refuses, so an entry is only convertible into a
     * CardRecord once a factory or updateFrom has set a known state.
     */
    private DeployState deployedState = DeployState.unknown;
    /**
     * Each factory sets exactly one of the two identifiers, though updateFrom can leave both set;
     * fileIdentifier takes priority wherever both are checked (toSdkFileInfo, refreshTitle,
     * getFileId, toString).
     */
    private FileName fileIdentifier = null;
    private FileDefinitionId fileDefinitionIdentifier = null;
    private long metadataVersion = 0;
    /**
     * Metadata parameters in insertion order. updateFrom replaces an entry by removing the old one
     * and appending the new one, so a replaced parameter moves to the end of the list.
     */
    private List<ParamReference> metadataEntries = new ArrayList<>();
    /**
     * Kept apart from the list: toJson writes the metadata block only when this is true and the
     * list is non-empty, and updateFrom ignores an incoming list unless the incoming entry has
     * this set.
     */
    private boolean hasMetadata = false;
    private ProtocolVersion targetPlugin = ProtocolVersion.unknown;
    private boolean missingSeData = false;
    private boolean fileValid = false;
    /**
     * changed reports whether the last updateFrom altered anything, while dirty records changes to
     * the active and default flags until consumeDirty reads it.
     */
    private boolean changed = false;
    private boolean active = false;
    private boolean globalDefault = false;
    private boolean projectDefault = false;
    private boolean dirty = false;
    private long timestamp = 0;    // used as display id when not 0
    private String title = "";    // intermediate, calculated value
    private String customerAppId = "";   // Holds customer app id if fileIdentifier != null
    private String fileDefinitionName = ""; //holds definition name if fileDefinitionIdentifier != null

    /**
     * Only the active and default setters and clearDefaultFlags call this; merges through
     * updateFrom never mark the entry dirty.
     */
    private void markDirty() {
        this.dirty = true;
    }

    /**
     * Reads back the layout that toJson writes, taking timestamp and title from the caller rather
     * than the JSON. The header ints, fileStatus, metadataVersion, targetPlugin, missingSeData and
     * fileValid are required: a missing key throws JSONException, and a name not in DeployState or
     * ProtocolVersion throws IllegalArgumentException from valueOf.
     */
    public static SdkFile fromJson(long timestamp, String title, JSONObject fileJson) throws JSONException {
        SdkFile entry = new SdkFile();
        entry.timestamp = timestamp;
        entry.title = title;

        entry.storageVersion = fileJson.getInt(storageVersionKey);
        entry.deployedState = DeployState.valueOf(fileJson.getString(fileStatusKey));
        entry.fileType = fileJson.getInt(fileTypeKey);
        entry.fileVersion = fileJson.getInt(fileVersionKey);
        entry.rfu0 = fileJson.getInt(rfu0Key);
        entry.rfu1 = fileJson.getInt(rfu1Key);
        entry.rfu2 = fileJson.getInt(rfu2Key);
        entry.rfu3 = fileJson.getInt(rfu3Key);

        // fileId is checked first, so when the JSON carries both identifiers only fileId is read
        // and fileDefinitionId is ignored.
        if (fileJson.has(fileIdKey)) {
            entry.fileIdentifier = FileName.fromJson(fileJson.getJSONObject(fileIdKey));
            entry.customerAppId = entry.fileIdentifier.getShortId();
        } else if (fileJson.has(fileDefinitionIdKey)) {
            entry.fileDefinitionIdentifier = FileDefinitionId.fromJson(fileJson.getJSONObject(fileDefinitionIdKey));
            entry.fileDefinitionName = entry.fileDefinitionIdentifier.getShortId();
        } else {
            throw new JSONException("No FileIdentifier or FileDefinitionIdentifier found");
        }

        entry.metadataVersion = fileJson.getInt(metadataVersionKey);

        // The metadata block is optional, and hasMetadata becomes true only when the meta array
        // has at least one element; an empty array leaves it false.
        if (fileJson.has(metadataKey)) {
            JSONObject metaJSON = fileJson.getJSONObject(metadataKey);
            JSONArray metaArray = metaJSON.getJSONArray(metaKey);
            int numEntries = metaArray.length();

            for (int i = 0; i < numEntries; i++) {
                entry.hasMetadata = true;
                ParamReference param = ParamReference.fromJson(metaArray.getJSONObject(i));
                entry.metadataEntries.add(param);
            }
        }

        entry.targetPlugin = ProtocolVersion.valueOf(fileJson.getString(targetPluginKey));
        entry.missingSeData = fileJson.getBoolean(missingSeDataKey);
        entry.fileValid = fileJson.getBoolean(fileValidKey);

        return entry;
    }

    /**
     * Builds an entry from a wallet media definition and refuses definitions with a non-empty
     * parent id. Every failure inside, including the SessionRequest errors thrown here, is caught
     * by the outer catch. It is then rethrown as a new "Can not convert file" status that carries
     * the original as its cause.
     */
    public static SdkFile fromMediaDefinition(wallet.model.RawCertEntry entry) throws SessionRequest {
        try {
            if (entry.getParentId() != null && !entry.getParentId().isEmpty()) {
                SdkStatus status = CoreUtils.createError(ResultCode.FILE_CONVERSION_ERROR, "Can not convert media definition");
                throw new SessionRequest(status);
            }

            SdkFile outputEntry = new SdkFile();
            outputEntry.storageVersion = 3;
            outputEntry.fileVersion = 0;
            outputEntry.fileType = 0;
            outputEntry.rfu0 = 0;
            outputEntry.rfu1 = 0;
            outputEntry.rfu2 = 0;
            outputEntry.rfu3 = 0;

            // Each wallet app status maps to the DeployState of the same meaning; any other status
            // becomes unknown, which toSdkFileInfo later refuses.
            switch (entry.getAppStatus()) {
                case DEPLOYED:
                    outputEntry.deployedState = DeployState.deployed;
                    break;
                case AVAILABLE:
                    outputEntry.deployedState = DeployState.available;
                    break;
                case REMOVED:
                    outputEntry.deployedState = DeployState.removed;
                    break;
                case DEPLOY_IN_PROGRESS:
                    outputEntry.deployedState = DeployState.deploy_in_progress;
                    break;
                case REMOVE_IN_PROGRESS:
                    outputEntry.deployedState = DeployState.remove_in_progress;
                    break;
                case REJECTED:
                    outputEntry.deployedState = DeployState.rejected;
                    break;
                case REQUEST_ADD:
                    outputEntry.deployedState = DeployState.request_add;
                    break;
                case REQUEST_REMOVE:
                    outputEntry.deployedState = DeployState.request_remove;
                    break;
                default:
                    outputEntry.deployedState = DeployState.unknown;
                    break;
            }

            String fileid = entry.getWalletAppId();
            // The wallet app id must split on '#' into exactly three parts. String.split drops
            // trailing empty parts, so "cust#org#42" gives three parts, "cust#org#" gives two and
            // is refused, and "cust##42" still gives three with an empty middle part.
            String[] customerAppData = fileid.split("#");
            String customerAppId;
            String organizationId;
            String fileIdN;

            if (customerAppData.length == 3) {
                customerAppId = customerAppData[0];
                organizationId = customerAppData[1];
                fileIdN = customerAppData[2];
            } else {
                SdkStatus status = CoreUtils.createError(ResultCode.FILE_CONVERSION_ERROR, "Customer app id and not found");
                throw new SessionRequest(status);
            }

            int timestamp = entry.getQualifier();
            // The third part must be a decimal number that fits a long, else NumberFormatException
            // reaches the outer catch; for "cust#org#42", fNo is 42.
            long fNo = Long.parseLong(fileIdN);

            // Only deployed entries get a concrete FileName. Every other state is keyed by a
            // FileDefinitionId built from the file number and the customer app id.
            if (outputEntry.getDeployedState() == DeployState.deployed) {
                // 8 bytes customer app id followed by 4 bytes timestamp
                byte[] keyBytes = new byte[12];
                Arrays.fill(keyBytes, (byte) 0);
                byte[] custAppBytes = customerAppId.getBytes(Charset.defaultCharset());
                byte[] timestampBytes = CoreUtils.intToBytes(timestamp);

                // The customer app id bytes, in the platform default charset, are cut to eight or
                // left zero-padded: "AB" fills bytes 0 and 1 and leaves 2 to 7 zero, and a
                // ten-byte id keeps only its first eight bytes. The four timestamp bytes then fill
                // positions 8 to 11.
                System.arraycopy(custAppBytes, 0, keyBytes, 0, custAppBytes.length < 8 ? custAppBytes.length : 8);
                System.arraycopy(timestampBytes, 0, keyBytes, 8, 4);

                outputEntry.fileIdentifier = new FileName(fNo, keyBytes);
                outputEntry.customerAppId = outputEntry.fileIdentifier.getShortId();

            } else {
                outputEntry.fileDefinitionIdentifier = new FileDefinitionId(fNo, customerAppId);
                outputEntry.fileDefinitionName = outputEntry.fileDefinitionIdentifier.getShortId();
            }

            // The metadata version string must parse as an int; it is then widened into the long
            // field.
            outputEntry.metadataVersion = Integer.parseInt(entry.getMetadataVersion());

            // getMetadata must not return null, or the dereference lands in the outer catch; a
            // null name, icon or description becomes an empty string.
            wallet.model.WalletMetadata mediaInfo = entry.getMetadata();
            String displayName = (mediaInfo.getName() == null) ? "" : mediaInfo.getName();
            MetaValue displayNameMetaValue = new MetaValue(displayName, MetaValueType.stringValue);
            ParamReference displayNameParamRef = new ParamReference(ParamName.displayName, displayNameMetaValue);

            outputEntry.metadataEntries.add(displayNameParamRef);

            String icon = (mediaInfo.getIcon() == null) ? "" : mediaInfo.getIcon();
            MetaValue iconMetaValue = new MetaValue(icon, MetaValueType.base64Value);
            ParamReference iconParamRef = new ParamReference(ParamName.icon, iconMetaValue);

            outputEntry.metadataEntries.add(iconParamRef);

            String description = (mediaInfo.getDescription() == null) ? "" : mediaInfo.getDescription();
            MetaValue descriptionMetaValue = new MetaValue(description, MetaValueType.stringValue);
            ParamReference descriptionParamRef = new ParamReference(ParamName.description, descriptionMetaValue);

            outputEntry.metadataEntries.add(descriptionParamRef);

            outputEntry.hasMetadata = true;

            // Converted media get fixed interface parameters, all stored as long values: vcp 0,
            // BLE enabled as 1 and HCE disabled as 0.
            MetaValue vcpMetaValue = new MetaValue(0L, MetaValueType.longValue);
            ParamReference vcpParamRef = new ParamReference(ParamName.vcp, vcpMetaValue);

            outputEntry.metadataEntries.add(vcpParamRef);

            MetaValue bleMetaValue = new MetaValue(1L, MetaValueType.longValue);
            ParamReference bleParamRef = new ParamReference(ParamName.rfInterfaceBleEnabled, bleMetaValue);

            outputEntry.metadataEntries.add(bleParamRef);

            MetaValue hceMetaValue = new MetaValue(0L, MetaValueType.longValue);
            ParamReference hceParamRef = new ParamReference(ParamName.rfInterfaceHceEnabled, hceMetaValue);

            outputEntry.metadataEntries.add(hceParamRef);

            // Custom parameters are appended after the six fixed entries. Integer values become
            // long metadata and String values become string metadata, and other types are skipped.
            // An exception while converting one entry drops only that entry.
            Map<String, Object> additionalParameters = entry.getMetadata().getCustomParameters();
            if (additionalParameters == null) {
                additionalParameters = new HashMap<>();
            }

            if (!additionalParameters.isEmpty()) {
                for (Map.Entry<String, Object> stringObjectEntry : additionalParameters.entrySet()) {

                    try {
                        Object value = stringObjectEntry.getValue();
                        MetaValue metaValue;
                        if (value instanceof Integer) {
                            metaValue = new MetaValue(((Integer) value).intValue(), MetaValueType.longValue);
                        } else if (value instanceof String) {
                            metaValue = new MetaValue((String)value, MetaValueType.stringValue);
                        } else {
                            // Not supported type
                            continue;
                        }

                        ParamReference paramRef = new ParamReference(stringObjectEntry.getKey(), metaValue);
                        outputEntry.metadataEntries.add(paramRef);
                    }catch (Exception ignored) {
                        //no op
                    }
                }
            }

            // Converted media always target PL1, are marked valid and have missingSeData false.
            outputEntry.targetPlugin = ProtocolVersion.PL1;
            outputEntry.missingSeData = false;
            outputEntry.fileValid = true;

            return outputEntry;
        } catch (Exception e) {
            SdkStatus status = CoreUtils.createErrorWithCause(ResultCode.FILE_CONVERSION_ERROR, "Can not convert file", e);
            throw new SessionRequest(status);
        }


    }

    /**
     * Builds an entry from a record request. As in fromMediaDefinition, the outer catch rewraps
     * any exception, including the FILE_INVALID status thrown inside, as a new "File not valid"
     * status carrying the original as its cause.
     */
    public static SdkFile fromFileInfo(RecordRequest request) throws SessionRequest {
        try {
            SdkFile fileEntry = new SdkFile();
            fileEntry.storageVersion = 3;
            fileEntry.fileVersion = 0;
            fileEntry.fileType = 0;
            fileEntry.rfu0 = 0;
            fileEntry.rfu1 = 0;
            fileEntry.rfu2 = 0;
            fileEntry.rfu3 = 0;

            CardRecord cardRecord = request.getRecord();
            FileState state = request.getRecord().getFileState();
            // Uses the same state mapping as fromMediaDefinition, keyed by the record's FileState
            // names; a null state throws from the switch and lands in the outer catch.
            switch (state) {
                case deployed:
                    fileEntry.deployedState = DeployState.deployed;
                    break;
                case available:
                    fileEntry.deployedState = DeployState.available;
                    break;
                case removed:
                    fileEntry.deployedState = DeployState.removed;
                    break;
                case deployInProgress:
                    fileEntry.deployedState = DeployState.deploy_in_progress;
                    break;
                case removeInProgress:
                    fileEntry.deployedState = DeployState.remove_in_progress;
                    break;
                case rejected:
                    fileEntry.deployedState = DeployState.rejected;
                    break;
                case requestAdd:
                    fileEntry.deployedState = DeployState.request_add;
                    break;
                case requestRemove:
                    fileEntry.deployedState = DeployState.request_remove;
                    break;
                default:
                    fileEntry.deployedState = DeployState.unknown;
                    break;

            }

            // A record file id wins over a definition id, and a record with neither is refused.
            if (cardRecord.getFileId() != null) {
                fileEntry.fileIdentifier = new FileName(cardRecord.getFileId().getProjectId(), cardRecord.getFileId().getFileId());
                fileEntry.customerAppId = fileEntry.fileIdentifier.getShortId();
            } else if (cardRecord.getDefinitionId() != null) {
                fileEntry.fileDefinitionIdentifier = new FileDefinitionId(cardRecord.getDefinitionId().getProjectId(), cardRecord.getDefinitionId().getFileDefinitionName());
                fileEntry.fileDefinitionName = fileEntry.fileDefinitionIdentifier.getShortId();
            } else {
                SdkStatus status = CoreUtils.createError(ResultCode.FILE_INVALID, "File Identifier and File Definition Identifier not set");
                throw new SessionRequest(status);
            }

            fileEntry.metadataVersion = cardRecord.getMetadataVersion();

            // With null param specs the metadata stays empty and hasMetadata false. When specs
            // exist but the request marks the metadata invalid, the list is cleared and
            // hasMetadata is forced false. Otherwise hasMetadata is set, even if no spec passes
            // the filter below.
            if (request.getParamSpecs() != null) {
                if (request.isMetadataValid()) {
                    fileEntry.hasMetadata = true;
                    for (ParamSpec spec : request.getParamSpecs()) {
                        // Only specs that convert to a reference with exactly one parameter are
                        // kept; the conversion runs twice, once to test and once to store.
                        if (ParamReference.fromParamSpec(spec).hasExactlyOneParam()) {
                            fileEntry.metadataEntries.add(ParamReference.fromParamSpec(spec));
                        }
                    }
                } else {
                    fileEntry.hasMetadata = false;
                    fileEntry.metadataEntries.clear();
                }
            }

            // Any protocol type other than PL1 is recorded as unknown.
            fileEntry.targetPlugin = (request.getProtocolType() == ProtocolVersion.PL1) ? ProtocolVersion.PL1 : ProtocolVersion.unknown;
            fileEntry.missingSeData = false;
            fileEntry.fileValid = true;
            return fileEntry;
        } catch (Exception e) {
            SdkStatus status = CoreUtils.createErrorWithCause(ResultCode.FILE_INVALID, "File not valid", e);
            throw new SessionRequest(status);
        }
    }

    /**
     * Finds the stored entry that a merged reference would replace. System parameters match by
     * parameter name and custom parameters by custom name, and a system parameter never matches a
     * custom one. The first match in list order is returned, or null when there is none.
     */
    private ParamReference findMetadataEntry(ParamReference r) {
        for (ParamReference e : metadataEntries) {

            if (e.isSystemParam() && r.isSystemParam()) {
                // look for parameter name
                if (e.getSystemParam().equals(r.getSystemParam())) {
                    return e;
                }
            }
            if (e.isCustomParam() && r.isCustomParam()) {
                // look for param key
                if (e.getCustomParamName().equals(r.getCustomParamName())) {
                    return e;
                }
            }
        }

        return null;
    }

    /**
     * Converts back to a CardRecord holding the state, one identifier, the metadata version and
     * missingSeData; metadata entries, target plugin and the local flags are not carried over. Any
     * failure, including the FILE_INVALID statuses for an unknown state or a missing identifier,
     * is rewrapped by the catch as GENERAL_ERROR with the original as cause.
     */
    public static CardRecord toSdkFileInfo(SdkFile sFile) throws SessionRequest {
        CardRecord odsFileInfo = new CardRecord();

        try {
            switch (sFile.getDeployedState()) {
                case available:
                    odsFileInfo.setFileState(FileState.available);
                    break;
                case deploy_in_progress:
                    odsFileInfo.setFileState(FileState.deployInProgress);
                    break;
                case deployed:
                    odsFileInfo.setFileState(FileState.deployed);
                    break;
                case remove_in_progress:
                    odsFileInfo.setFileState(FileState.removeInProgress);
                    break;
                case removed:
                    odsFileInfo.setFileState(FileState.removed);
                    break;
                case request_add:
                    odsFileInfo.setFileState(FileState.requestAdd);

                    break;
                case request_remove:
                    odsFileInfo.setFileState(FileState.requestRemove);
                    break;
                case rejected:
                    odsFileInfo.setFileState(FileState.rejected);
                    break;
                default:
                    SdkStatus status = CoreUtils.createError(ResultCode.FILE_INVALID, "File state is unknown");
                    throw new SessionRequest(status);
            }

            // The file name is preferred, and the definition id is used only when no file name is
            // set.
            if (sFile.fileIdentifier != null) {
                odsFileInfo.setFileId(new FileId(sFile.getFileIdentifier().getProjectId(), sFile.getFileIdentifier().getFileId()));

            } else if (sFile.fileDefinitionIdentifier != null) {
                odsFileInfo.setDefinitionId(new FileDefinitionId(sFile.getFileDefinitionIdentifier().getProjectId(), sFile.getFileDefinitionIdentifier().getFileDefinitionName()));

            } else {
                SdkStatus status = CoreUtils.createError(ResultCode.FILE_INVALID, "File state is unknown");
                throw new SessionRequest(status);
            }

            odsFileInfo.setMetadataVersion(sFile.getMetadataVersion());
            odsFileInfo.setMissingSeData(sFile.isMissingSeData());
            return odsFileInfo;
        } catch (Exception e) {
            SdkStatus status = CoreUtils.createErrorWithCause(ResultCode.GENERAL_ERROR, "Error", e);
            throw new SessionRequest(status);
        }
    }

    /**
     * Writes the layout that fromJson reads, writing both identifiers when both are set, though
     * fromJson then reads only fileId. The metadata object is attached to fileJson only when the
     * list is non-empty and hasMetadata is true. Because it is attached by reference, the meta
     * array put into it afterwards still appears in the output.
     */
    public static JSONObject toJson(SdkFile fileEntry) throws JSONException {
        JSONObject fileJson = new JSONObject();

        fileJson.put(storageVersionKey, fileEntry.storageVersion);
        fileJson.put(fileTypeKey, fileEntry.fileType);
        fileJson.put(fileVersionKey, fileEntry.fileVersion);
        fileJson.put(rfu0Key, fileEntry.rfu0);
        fileJson.put(rfu1Key, fileEntry.rfu1);
        fileJson.put(rfu2Key, fileEntry.rfu2);
        fileJson.put(rfu3Key, fileEntry.rfu3);
        fileJson.put(fileStatusKey, fileEntry.deployedState);

        if (fileEntry.fileIdentifier != null) {
            fileJson.put(fileIdKey, FileName.toJson(fileEntry.fileIdentifier));
        }

        if (fileEntry.fileDefinitionIdentifier != null) {
            fileJson.put(fileDefinitionIdKey, FileDefinitionId.toJson(fileEntry.fileDefinitionIdentifier));
        }

        fileJson.put(metadataVersionKey, fileEntry.metadataVersion);

        JSONObject metadataJson = null;
        JSONArray metaJsonArray = null;

        if (!fileEntry.metadataEntries.isEmpty()) {
            metadataJson = new JSONObject();

            if (fileEntry.hasMetadata) {
                metaJsonArray = new JSONArray();

                for (ParamReference curParam : fileEntry.metadataEntries) {
                    metaJsonArray.put(ParamReference.toJson(curParam));
                }

                fileJson.put(metadataKey, metadataJson);
            }

            metadataJson.put(metaKey, metaJsonArray);
        }

        fileJson.put(targetPluginKey, fileEntry.targetPlugin);
        fileJson.put(missingSeDataKey, fileEntry.missingSeData);
        fileJson.put(fileValidKey, fileEntry.fileValid);

        return fileJson;

    }

    public boolean hasFileIdentifier() {
        return this.fileIdentifier != null;
    }

    /**
     * Reports the hasMetadata flag, not whether the list is non-empty.
     */
    public boolean hasMetadataEntries() {
        return hasMetadata;
    }

    public boolean isMissingSeData() {
        return missingSeData;
    }

    public boolean isActive() {
        return this.active;
    }

    public boolean isChanged() {
        return changed;
    }

    public boolean isGlobalDefault() {
        return globalDefault;
    }

    public boolean isProjectDefault() {
        return projectDefault;
    }

    /**
     * Test-and-clear: returns true once after a flag change marked the entry dirty, then false
     * until the next change, so only one caller sees each change.
     */
    public boolean consumeDirty() {
        if (this.dirty) {
            this.dirty = false;
            return true;
        }
        return false;
    }

    public boolean isFileValid() {
        return fileValid;
    }

    /**
     * Clears only the two default flags; active is left set.
     */
    public void clearDefaultFlags() {
        if (isProjectDefault()) {
            projectDefault = false;
            markDirty();
        }

        if (isGlobalDefault()) {
            this.globalDefault = false;
            markDirty();
        }
    }

    /**
     * Needs at least one identifier: with both null the else branch dereferences null and throws
     * NullPointerException.
     */
    public void refreshTitle() {
        this.title = (this.fileIdentifier != null) ? this.fileIdentifier.getEncodedKey() : this.fileDefinitionIdentifier.getEncodedKey();
    }

    /**
     * Two entries are equal when both identifiers are equal or both null; state, metadata,
     * timestamp and flags are not compared.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if ((obj == null) || (SdkFile.class != obj.getClass())) {
            return false;
        }

        SdkFile another = (SdkFile) obj;

        if (fileIdentifier != null ? !fileIdentifier.equals(another.fileIdentifier) : another.fileIdentifier != null) {
            return false;
        } else {
            return fileDefinitionIdentifier != null ? fileDefinitionIdentifier.equals(another.fileDefinitionIdentifier) : another.fileDefinitionIdentifier == null;
        }
    }

    public void setTimestamp(long ts) {
        timestamp = ts;
    }

    /**
     * Merges a newer snapshot of the same file and sets changed to whether anything differed. A
     * null identifier in newEntry never clears the one held here. Metadata is merged entry by
     * entry rather than replaced. missingSeData, fileValid, timestamp, title and the local flags
     * are not taken over.
     */
    public void updateFrom(SdkFile newEntry) {

        this.changed = false;

        if (this.deployedState != newEntry.getDeployedState()) {
            this.deployedState = newEntry.getDeployedState();
            this.changed = true;
        }

        if ((newEntry.getFileIdentifier() != null) && (!newEntry.getFileIdentifier().equals(this.fileIdentifier))) {
            this.fileIdentifier = newEntry.getFileIdentifier();
            this.changed = true;
        }

        if ((newEntry.getFileDefinitionIdentifier() != null) && (!newEntry.getFileDefinitionIdentifier().equals(this.fileDefinitionIdentifier))) {
            this.fileDefinitionIdentifier = newEntry.getFileDefinitionIdentifier();
            this.changed = true;
        }

        if (this.metadataVersion != newEntry.getMetadataVersion()) {
            this.metadataVersion = newEntry.getMetadataVersion();
            this.changed = true;
        }

        if ((newEntry.getMetadataEntries() != null) && newEntry.hasMetadataEntries()) {

            for (ParamReference r : newEntry.getMetadataEntries()) {

                if (r.getValue().getValueType() == MetaValueType.unknownValue) {
                    // Value type of ParamReference is unknown - just ignore it
                    continue;
                }

                ParamReference e = findMetadataEntry(r);

                // Handle entry removal
                if (r.getValue().getValueType() == MetaValueType.emptyValue) {
                    if (e != null) {
                        this.metadataEntries.remove(e);
                        this.changed = true;

                    }

                    // Go to next parameter
                    continue;
                }

                // Any other value replaces the matching entry or is appended as new. Stored
                // [displayName, icon] merged with a new icon becomes [displayName, icon'], and
                // changed is set even when the new value equals the old one.
                if (e != null) {
                    this.metadataEntries.remove(e);
                }

                this.metadataEntries.add(r);
                // A merged entry sets hasMetadata, but removing entries never clears it, even when
                // the list ends up empty.
                this.hasMetadata = true;
                this.changed = true;
            }
        }

        if (this.targetPlugin != newEntry.getTargetPlugin()) {
            this.targetPlugin = newEntry.getTargetPlugin();
            this.changed = true;
        }

    }

    /**
     * Marks dirty only on an actual change, so setting the same value again leaves consumeDirty
     * returning false.
     */
    public void setActive(boolean active) {
        if (active != this.active) {
            this.active = active;
            markDirty();
        }
    }

    @Override
    public int hashCode() {
        // Combines the same two identifiers that equals compares, so equal entries hash alike;
        // with both null the result is 12989 * 31 = 402659.
        int result = ((fileIdentifier != null) ? fileIdentifier.hashCode() : 0) + 12989;
        result = 31 * result + ((fileDefinitionIdentifier != null) ? fileDefinitionIdentifier.hashCode() : 0);
        return result;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Unlike the active and default setters, setChanged and setMissingSeData do not mark the entry
     * dirty.
     */
    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public FileDefinitionId getFileDefinitionIdentifier() {
        return fileDefinitionIdentifier;
    }

    public void setMissingSeData(boolean missingSeData) {
        this.missingSeData = missingSeData;
    }

    /**
     * Empty unless a factory built the entry with a definition id; updateFrom replacing an
     * identifier refreshes neither this name nor customerAppId.
     */
    public String getFileDefinitionName() {
        return fileDefinitionName;
    }

    public void setGlobalDefault(boolean globalDefault) {
        if (globalDefault != this.globalDefault) {
            this.globalDefault = globalDefault;
            markDirty();
        }
    }

    /**
     * Returns the live list, so a caller's changes alter this entry without setting changed or
     * dirty.
     */
    public List<ParamReference> getMetadataEntries() {
        return metadataEntries;
    }

    public void setProjectDefault(boolean projectDefault) {
        if (projectDefault != this.projectDefault) {
            this.projectDefault = projectDefault;
            markDirty();
        }
    }

    public DeployState getDeployedState() {
        return deployedState;
    }

    public FileName getFileIdentifier() {
        return fileIdentifier;
    }

    @Override
    public String toString() {
        String whichFile;
        if (this.fileIdentifier != null) {
            whichFile = this.fileIdentifier.toString();
        } else if (this.fileDefinitionIdentifier != null) {
            whichFile = this.fileDefinitionIdentifier.toString();
        } else {
            whichFile = "Unknown";
        }
        return "SDK File with id  " + whichFile + " and state " + this.deployedState;
    }

    public String getCustomerAppId() {
        return customerAppId;
    }

    public String getTitle() {
        return title;
    }


    public long getMetadataVersion() {
        return metadataVersion;
    }

    /**
     * Returns the project id of whichever identifier is set, preferring fileIdentifier; with
     * neither set it throws NullPointerException.
     */
    public long getFileId() {

        if (this.fileIdentifier != null) {
            return this.fileIdentifier.getProjectId();
        } else {
            return this.fileDefinitionIdentifier.getProjectId();
        }
    }

    public ProtocolVersion getTargetPlugin() {
        return targetPlugin;
    }

    /**
     * A non-zero timestamp wins, so 1700 gives "1700". A timestamp of 0 falls back to the title,
     * which stays empty unless set by fromJson or refreshTitle.
     */
    public String getDisplayId() {
        if (this.timestamp == 0) {
            // Return title
            return title;
        } else {
            return Long.toString(this.timestamp);
        }
    }

}
