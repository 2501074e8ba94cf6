/*
 * Keeps SDK settings, registration data, device details, BLE settings, certificate data, files and
 * queued LC messages in two SQLite databases, behind typed getters and setters. A write converts
 * the value to bytes with Encoding, has the active CertStore format build a record for the field,
 * optionally runs that record through the format and the SecureChannel, and stores it in the
 * active RecordStore; a read reverses those steps. Two format-and-store pairs exist and
 * switchStorage picks one, while both pairs share the same two database helpers and lock objects.
 * The expected call order is the constructor, open, setCryptoHandler before any protected access,
 * then switchStorage and the data methods. Failures are reported as StorageException carrying an
 * SdkStatus.
 */
package app.certs;

import android.content.Context;

import app.common.error.ResultCode;
import app.converter.JsonConverter;
import app.plugin.message.FileSource;
import app.plugin.message.RfInterfaces;
import app.plugin.message.SdkStatus;
import app.plugin.message.SecurityCategory;
import app.plugin.request.LcMessage;
import app.plugin.request.OsType;
import app.plugin.request.Priority;
import app.plugin.request.PushType;
import app.plugin.request.SdkFile;
import app.storage.manager.BlobRecord;
import app.storage.manager.EncryptedRecord;
import app.storage.manager.Encoding;
import app.storage.manager.MessageRecord;
import app.storage.sqlite.DatabaseHelper;
import app.storage.sqlite.RecordStore;
import app.storage.sqlite.SqliteDataStore;
import app.storage.sqlite.SqliteRecordStore;
import app.storage.sqlite.StoreException;
import app.transport.SecureChannel;
import app.transport.SecureChannelException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import static app.common.error.CoreUtils.createError;
import static app.common.error.CoreUtils.createErrorWithCause;

/**
 * Until open runs, the stores and formats are null, so calls that reach them fail; most public
 * methods turn that into StorageException, but setCryptoHandler and getSdkConfigBytes let the
 * NullPointerException through, because the first has no try block and the second makes its first
 * format call in loadValue before any try.
 */
public class SecureStorage {
    /**
     * Helpers for the two database files, set only by openDatabases; each of the four stores below
     * is attached to one of them.
     */
    private DatabaseHelper lcDatabase, sdkDatabase;
    private Context context;
    /**
     * Table-layout formats created in open: primaryStrategy is a V24Format and secondaryStrategy a
     * V23Format. The active one names tables and databases, builds records from field bytes and
     * takes part in protecting and unwrapping them.
     */
    private CertStore primaryStrategy;
    /**
     * secondaryStore and secondaryLcStore are the SqliteDataStore pair used with the V24 format;
     * sdkStore and sdkLcStore are the SqliteRecordStore pair used with the V23 format. In each
     * pair the first is attached to the SDK database and the second to the LC messages database.
     */
    private RecordStore secondaryStore;
    /**
     * Active LC messages store; the LC message methods, hasTable for the LC table,
     * clearTableEntries and setTableKeyValue all go through it.
     */
    private RecordStore primaryLcStore;
    private CertStore secondaryStrategy;
    /**
     * useSecondary mirrors the last switchStorage argument and also chooses the lookup style in
     * loadBytes and the action in saveFile. encryptionEnabled starts true, and while true the
     * protected read and write paths run records through the format and the channel.
     */
    private boolean useSecondary, encryptionEnabled = true;
    /**
     * Channel used by protectValue and unwrapValue; it stays null until setCryptoHandler, so
     * protected access before then fails inside those methods.
     */
    private SecureChannel cryptoHandler;
    /**
     * Active store for the SDK database, chosen by open and switchStorage; beginTransaction,
     * commit and rollbackTransaction act on it alone.
     */
    private RecordStore primaryStore;
    /**
     * Active format; open and switchStorage always set it together with primaryStore and
     * primaryLcStore, so table names and stores come from the same pair.
     */
    private CertStore currentStrategy;
    private RecordStore sdkStore;
    private RecordStore secondaryLcStore;
    private RecordStore sdkLcStore;
    /**
     * Lock objects handed to the stores in open: primaryLock goes to both stores over the SDK
     * database and secondaryLock to both stores over the LC database, so stores over the same file
     * receive the same lock object.
     */
    private Object primaryLock;
    private Object secondaryLock;


    /**
     * Keeps the context and creates the locks; nothing is opened here, so open must run before the
     * storage methods are used.
     */
    public SecureStorage(Context context) {
        this.context = context;
        primaryLock = new Object();
        secondaryLock = new Object();
    }

    /**
     * Reads one field's record from the active store and returns either its stored bytes or, when
     * shouldFallback is true, the bytes produced by unwrapValue with the given version. With the
     * V23 format active the record is found by the key string the format gives for the field;
     * otherwise by the integer position it gives. Store errors keep their own status; anything
     * else, including a null record or a failed unwrap, becomes INVALID_STORAGE_DATA.
     */
    private byte[] loadBytes(CertStore.TableId tableId, StorageField field, boolean shouldFallback, int version) throws StorageException {
        try {
            BlobRecord blobRecord;
            String tableKey = currentStrategy.getTableKey(tableId);
            if (useSecondary) {
                String lookupKey = currentStrategy.getCertificateData(field);
                blobRecord = primaryStore.loadRecord(tableKey, lookupKey);
            } else {
                int status = currentStrategy.getCertificateStatus(field);
                blobRecord = primaryStore.loadRecordAt(tableKey, status);
            }
            return shouldFallback ? unwrapValue(blobRecord, version) : blobRecord.getKey();
        } catch (StoreException dbEx) {
            throw new StorageException(dbEx.getStatus());
        } catch (Exception ex) {
            SdkStatus errObj = createErrorWithCause(ResultCode.INVALID_STORAGE_DATA, "Error", ex);
            throw new StorageException(errObj);
        }
    }

    /**
     * Opens both helpers with the database names of the format active at that moment, which open
     * has just set to V24, then attaches each helper to both stores that use it. This runs only
     * from open, so switchStorage later changes store objects and table names but never the
     * database files. Any failure becomes GENERAL_ERROR.
     */
    private void openDatabases() throws StorageException {
        try {
            String dbConfig = currentStrategy.getDbKey(CertStore.DbId.DB_SDK);
            sdkDatabase = DatabaseHelper.getPrimaryHelper(context, dbConfig, 1);
            dbConfig = currentStrategy.getDbKey(CertStore.DbId.DB_LC_MESSAGES);
            lcDatabase = DatabaseHelper.getSecondaryHelper(context, dbConfig, 1);
            secondaryStore.attachPrimaryDatabase(sdkDatabase);
            sdkStore.attachPrimaryDatabase(sdkDatabase);
            secondaryLcStore.attachSecondaryDatabase(lcDatabase);
            sdkLcStore.attachSecondaryDatabase(lcDatabase);
        } catch (Exception ex) {
            SdkStatus errObject = createErrorWithCause(ResultCode.GENERAL_ERROR, "error", ex);
            throw new StorageException(errObject);
        }
    }

    /**
     * Reverses protectValue: the channel's sendPacket runs first and the format's reportError
     * second, the opposite order of the write path. Both receive the record itself and the result
     * is read back from it afterwards, so any change they make to the record is what the caller
     * gets. With encryption off the stored bytes return untouched. StorageException or
     * SecureChannelException become INVALID_STORAGE_DATA; any other failure, such as a null
     * channel, becomes GENERAL_ERROR.
     */
    private byte[] unwrapValue(FileSource meta, int version) throws StorageException {
        try {
            if (!encryptionEnabled) {
                return meta.getKey();
            } else {
                cryptoHandler.sendPacket(version, meta);
                currentStrategy.reportError(meta);
                return meta.getKey();
            }
        } catch (StorageException | SecureChannelException ex) {
            SdkStatus procError = createErrorWithCause(ResultCode.INVALID_STORAGE_DATA, "Error", ex);
            throw new StorageException(procError);
        } catch (Exception e) {
            SdkStatus decError = createError(ResultCode.GENERAL_ERROR, "Error");
            throw new StorageException(decError, e);
        }
    }

    /**
     * Prepares a record for storage in place: the format's handleError runs before the channel's
     * queuePacket. It does nothing when encryption is off, and every failure becomes
     * GENERAL_ERROR. Callers pass the same version on both sides of a value, for example 7 in
     * saveLcMessage and loadLcMessages.
     */
    private void protectValue(FileSource meta, int formatVer) throws StorageException {
        try {
            if (encryptionEnabled) {
                currentStrategy.handleError(meta);
                cryptoHandler.queuePacket(formatVer, meta);
            }
        } catch (Exception e) {
            SdkStatus encError = createError(ResultCode.GENERAL_ERROR, "Error");
            throw new StorageException(encError, e);
        }
    }

    /**
     * Writes a whole file record with replaceRecord, unlike storeValueWithIndex, which uses
     * updateRecord; the protection version is the table's own version from the active format.
     */
    private void storeFile(CertStore.TableId tableId, EncryptedRecord fileData, boolean shouldEncrypt) throws StorageException {
        try {
            String tableKey = currentStrategy.getTableKey(tableId);
            int revision = currentStrategy.getTableVersion(tableId);
            if (shouldEncrypt) {
                // Protection must come before the write, because the record object passed to
                // replaceRecord is the one changed in place.
                protectValue(fileData, revision);
            }
            primaryStore.replaceRecord(tableKey, fileData);
        } catch (StoreException dbEx) {
            throw new StorageException(dbEx.getStatus());
        } catch (Exception e) {
            SdkStatus wrapError = createErrorWithCause(ResultCode.INVALID_STORAGE_DATA, "Error", e);
            throw new StorageException(wrapError);
        }
    }

    /**
     * Uses the table's version from the active format, the same value loadValue uses, so any value
     * written here and read through loadValue with the same protect flag uses one version on both
     * sides.
     */
    private void storeValue(CertStore.TableId tableId, BlobRecord record, boolean shouldEncrypt) throws StorageException {
        int formatVer = currentStrategy.getTableVersion(tableId);
        storeValueWithIndex(tableId, record, shouldEncrypt, formatVer);
    }

    /**
     * Lets the caller choose the protection version; setSdkConfigWithLength and
     * setSdkConfigIntValue pass a per-field value from the format instead of the table version.
     */
    private void storeValueWithIndex(CertStore.TableId tableId, BlobRecord record, boolean shouldEncrypt, int formatVer) throws StorageException {
        try {
            String tableKey = currentStrategy.getTableKey(tableId);
            if (shouldEncrypt) {
                protectValue(record, formatVer);
            }
            primaryStore.updateRecord(tableKey, record);
        } catch (StoreException e) {
            throw new StorageException(e.getStatus());
        } catch (Exception e) {
            SdkStatus errStatus = createErrorWithCause(ResultCode.INVALID_STORAGE_DATA, "Error", e);
            throw new StorageException(errStatus);
        }
    }

    /**
     * Read counterpart of storeValue: the version is the table's, and validateFlag decides whether
     * the record is unwrapped or returned raw.
     */
    private byte[] loadValue(CertStore.TableId tableId, StorageField field, boolean validateFlag) throws StorageException {
        int formatVer = currentStrategy.getTableVersion(tableId);
        return loadBytes(tableId, field, validateFlag, formatVer);
    }

    /**
     * Resolves the SDK config table name through the V23 format whichever format is active, then
     * checks for that name in the active SDK store; any failure becomes GENERAL_ERROR.
     */
    public boolean isSdkConfigPresent() throws StorageException {
        try {
            String tableKey = secondaryStrategy.getTableKey(CertStore.TableId.TABLE_SDK_CONFIG);
            return primaryStore.tableExists(tableKey);
        } catch (Exception e) {
            SdkStatus sdkError = createErrorWithCause(ResultCode.GENERAL_ERROR, "error", e);
            throw new StorageException(sdkError);
        }
    }

    /**
     * Reads an int that was written with a per-field version: getCertificateSize supplies it, as
     * in setSdkConfigIntValue, and the record is unwrapped when encryption is on.
     */
    public int getSdkConfigInt(StorageField field) throws StorageException {
        try {
            int fallbackVal = currentStrategy.getCertificateSize(field);
            byte[] raw = loadBytes(CertStore.TableId.TABLE_SDK_CONFIG, field, encryptionEnabled, fallbackVal);
            return Encoding.bytesToInt(raw);
        } catch (Exception e) {
            SdkStatus parseError = createErrorWithCause(ResultCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(parseError);
        }
    }

    /**
     * Each table is dropped in its own try block, so a failure on one neither stops the rest nor
     * reaches the caller. Six tables are dropped from the active SDK store and the LC messages
     * table from the active LC store.
     */
    public void clearTables() {
        try {
            String tableKey = currentStrategy.getTableKey(CertStore.TableId.TABLE_SDK_CONFIG);
            primaryStore.dropTable(tableKey);
        } catch (Exception ignore) {
        }
        try {
            String tableKey = currentStrategy.getTableKey(CertStore.TableId.TABLE_REGISTRATION);
            primaryStore.dropTable(tableKey);
        } catch (Exception ignore) {
        }
        try {
            String tableKey = currentStrategy.getTableKey(CertStore.TableId.TABLE_FILES);
            primaryStore.dropTable(tableKey);
        } catch (Exception ignore) {
        }
        try {
            String tableKey = currentStrategy.getTableKey(CertStore.TableId.TABLE_BLE_CONFIG);
            primaryStore.dropTable(tableKey);
        } catch (Exception ignore) {
        }
        try {
            String tableKey = currentStrategy.getTableKey(CertStore.TableId.TABLE_DEVICE_INFO);
            primaryStore.dropTable(tableKey);
        } catch (Exception ignore) {
        }
        try {
            String tableKey = currentStrategy.getTableKey(CertStore.TableId.TABLE_CERT_DATA);
            primaryStore.dropTable(tableKey);
        } catch (Exception e) {
        }
        try {
            String tableKey = currentStrategy.getTableKey(CertStore.TableId.TABLE_LC_MESSAGES);
            primaryLcStore.dropTable(tableKey);
        } catch (Exception ignore) {
        }
    }

    /**
     * Setters share one path: convert the value with Encoding, let the active format build the
     * field's record with checkCertificate, then storeValue with protection as configured. Here
     * the int goes into the BLE config table and is read back by getRssi.
     */
    public void setRssi(int rssi) throws StorageException {
        try {
            byte[] bytes = Encoding.intToBytes(rssi);
            BlobRecord record = currentStrategy.checkCertificate(StorageField.kRSSI, bytes);
            storeValue(CertStore.TableId.TABLE_BLE_CONFIG, record, encryptionEnabled);
        } catch (Exception e) {
            SdkStatus storeError = createErrorWithCause(ResultCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(storeError);
        }
    }

    /**
     * Passes the table name to createTable on the active SDK store for any table id, including the
     * LC one, which is handled by the SDK store here rather than the LC store.
     */
    public void clearTable(CertStore.TableId tableId) throws StorageException {
        try {
            String tableKey = currentStrategy.getTableKey(tableId);
            primaryStore.createTable(tableKey);
        } catch (Exception e) {
            SdkStatus resetErr = createErrorWithCause(ResultCode.GENERAL_ERROR, "error", e);
            throw new StorageException(resetErr);
        }
    }

    /**
     * Writes unprotected with the table version, so reads pair with getSdkConfigIntValue, which
     * also skips unwrapping, and not with getSdkConfigInt, which unwraps when encryption is on.
     */
    public void setSdkConfigInt(StorageField field, int num) throws StorageException {
        try {
            byte[] arr = Encoding.intToBytes(num);
            BlobRecord blobRecord = currentStrategy.checkCertificate(field, arr);
            storeValue(CertStore.TableId.TABLE_SDK_CONFIG, blobRecord, false);
        } catch (Exception e) {
            SdkStatus writeErr = createErrorWithCause(ResultCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(writeErr);
        }
    }

    /**
     * Uses the format's getCertificateFlags value for the field as the protection version;
     * getSdkConfigString takes its version from the same place, which keeps the two paired.
     */
    public void setSdkConfigWithLength(StorageField field, String value) throws StorageException {
        try {
            int fbLen = currentStrategy.getCertificateFlags(field);
            byte[] arr = Encoding.stringToBytes(value);
            BlobRecord blobRecord = currentStrategy.checkCertificate(field, arr);
            storeValueWithIndex(CertStore.TableId.TABLE_SDK_CONFIG, blobRecord, encryptionEnabled, fbLen);
        } catch (Exception e) {
            SdkStatus fieldErr = createErrorWithCause(ResultCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(fieldErr);
        }
    }

    /**
     * Stores the given bytes unprotected with the table version; getSdkConfigBytes and the other
     * raw getters read it back.
     */
    public void setSdkConfigBytes(StorageField field, byte[] bytes) throws StorageException {
        try {
            BlobRecord blobRecord = currentStrategy.checkCertificate(field, bytes);
            storeValue(CertStore.TableId.TABLE_SDK_CONFIG, blobRecord, false);
        } catch (Exception e) {
            SdkStatus writeErr = createErrorWithCause(ResultCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(writeErr);
        }
    }

    /**
     * Runs the write inside a transaction on the active SDK store. Any failure, including one from
     * the commit, triggers a rollback whose own StoreException is ignored, so the caller always
     * sees the original cause wrapped as INVALID_STORAGE_DATA.
     */
    public void saveFiles(SdkFile sdkFile) throws StorageException {
        try {
            primaryStore.beginTransaction();
            EncryptedRecord fileData = currentStrategy.readTable(sdkFile);
            storeFile(CertStore.TableId.TABLE_FILES, fileData, encryptionEnabled);
            primaryStore.commitTransaction();
        } catch (Exception e) {
            try {
                primaryStore.rollbackTransaction();
            } catch (StoreException ignore) {
            }
            SdkStatus storeErr = createErrorWithCause(ResultCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(storeErr);
        }
    }

    /**
     * Writes the BLE and HCE flags as two separate records without a transaction, so if the second
     * write fails the first stays stored.
     */
    public void setCapabilities(RfInterfaces interfaces) throws StorageException {
        try {
            boolean hasBle = interfaces.getBle();
            boolean hasHce = interfaces.getHce();
            byte[] valueBytes = Encoding.booleanToBytes(hasBle);
            BlobRecord bleRecord = currentStrategy.checkCertificate(StorageField.kBleSupported, valueBytes);
            CertStore.TableId tgt = CertStore.TableId.TABLE_DEVICE_INFO;
            storeValue(tgt, bleRecord, encryptionEnabled);
            valueBytes = Encoding.booleanToBytes(hasHce);
            bleRecord = currentStrategy.checkCertificate(StorageField.kHceSupported, valueBytes);
            storeValue(tgt, bleRecord, encryptionEnabled);
        } catch (Exception e) {
            SdkStatus writeErr = createErrorWithCause(ResultCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(writeErr);
        }
    }

    /**
     * Stores the category's int value in device info; this is separate from the current category
     * that setCurrentSecurityCategory keeps unprotected in SDK config.
     */
    public void setDeviceInfoSecurityCategory(SecurityCategory type) throws StorageException {
        try {
            byte[] arr = Encoding.intToBytes(type.getValue());
            BlobRecord blobRecord = currentStrategy.checkCertificate(StorageField.kDeviceInfoSecurityCategory, arr);
            storeValue(CertStore.TableId.TABLE_DEVICE_INFO, blobRecord, encryptionEnabled);
        } catch (Exception e) {
            SdkStatus fieldErr = createErrorWithCause(ResultCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(fieldErr);
        }
    }

    /**
     * Read back by getDeviceId from the registration table with the same protection setting.
     */
    public void setDeviceId(String deviceId) throws StorageException {
        try {
            byte[] arr = Encoding.stringToBytes(deviceId);
            BlobRecord blobRecord = currentStrategy.checkCertificate(StorageField.kDeviceId, arr);
            storeValue(CertStore.TableId.TABLE_REGISTRATION, blobRecord, encryptionEnabled);
        } catch (Exception e) {
            SdkStatus writeErr = createErrorWithCause(ResultCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(writeErr);
        }
    }

    /**
     * true selects the V23 format with the SqliteRecordStore pair; false selects V24 with the
     * SqliteDataStore pair. Only references change: no database is reopened and onUpdate is not
     * called again, since setCryptoHandler is the only caller of it here. Called before open, the
     * store choice is lost because open resets to the V24 pair, while useSecondary keeps the value
     * given here.
     */
    public void switchStorage(boolean newState) {
        useSecondary = newState;
        if (useSecondary) {
            primaryStore = sdkStore;
            primaryLcStore = sdkLcStore;
            currentStrategy = secondaryStrategy;
        } else {
            primaryStore = secondaryStore;
            primaryLcStore = secondaryLcStore;
            currentStrategy = primaryStrategy;
        }
    }

    /**
     * Answered by the active format alone; no store is read.
     */
    public String getStringValue(StorageField key) throws StorageException {
        try {
            return currentStrategy.getCertificate(key);
        } catch (Exception e) {
            SdkStatus strErr = createErrorWithCause(ResultCode.GENERAL_ERROR, "error", e);
            throw new StorageException(strErr);
        }
    }

    /**
     * Same independent drop pattern as clearTables, limited to the files and registration tables
     * in the SDK store plus the LC messages table.
     */
    public void clearFilesAndRegistration() {
        try {
            String fKey = currentStrategy.getTableKey(CertStore.TableId.TABLE_FILES);
            primaryStore.dropTable(fKey);
        } catch (Exception ignore) {
        }
        try {
            String fKey = currentStrategy.getTableKey(CertStore.TableId.TABLE_REGISTRATION);
            primaryStore.dropTable(fKey);
        } catch (Exception ignore) {
        }
        try {
            String tableKey = currentStrategy.getTableKey(CertStore.TableId.TABLE_LC_MESSAGES);
            primaryLcStore.dropTable(tableKey);
        } catch (Exception ignore) {
        }
    }

    /**
     * Same write as setSdkConfigBytes, but failures are reported as GENERAL_ERROR instead of
     * INVALID_STORAGE_DATA.
     */
    public void setSdkConfigData(StorageField key, byte[] data) throws StorageException {
        try {
            BlobRecord blobRecord = currentStrategy.checkCertificate(key, data);
            storeValue(CertStore.TableId.TABLE_SDK_CONFIG, blobRecord, false);
        } catch (Exception e) {
            SdkStatus err = createErrorWithCause(ResultCode.GENERAL_ERROR, "Error", e);
            throw new StorageException(err);
        }
    }

    public void setMobileInstanceId(String instanceId) throws StorageException {
        try {
            byte[] arr = Encoding.stringToBytes(instanceId);
            BlobRecord blobRecord = currentStrategy.checkCertificate(StorageField.kMobileInstanceId, arr);
            storeValue(CertStore.TableId.TABLE_REGISTRATION, blobRecord, encryptionEnabled);
        } catch (Exception e) {
            SdkStatus resetErr = createErrorWithCause(ResultCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(resetErr);
        }
    }

    /**
     * The LC messages table lives in the LC database, so only that id is checked in the LC store;
     * every other id is checked in the SDK store.
     */
    public boolean hasTable(CertStore.TableId tableId) throws StorageException {
        try {
            String tableKey = currentStrategy.getTableKey(tableId);
            if (tableId == CertStore.TableId.TABLE_LC_MESSAGES)
                return primaryLcStore.tableExists(tableKey);
            return primaryStore.tableExists(tableKey);
        } catch (Exception e) {
            SdkStatus dbError = createErrorWithCause(ResultCode.GENERAL_ERROR, "error", e);
            throw new StorageException(dbError);
        }
    }

    /**
     * Comes from the format's getCertificateSerial without any store read.
     */
    public String getRawString(StorageField key) throws StorageException {
        try {
            return currentStrategy.getCertificateSerial(key);
        } catch (Exception ex) {
            SdkStatus fetchErr = createErrorWithCause(ResultCode.GENERAL_ERROR, "error", ex);
            throw new StorageException(fetchErr);
        }
    }

    /**
     * Commits only the SDK store's transaction; LC writes manage their own transaction inside
     * saveLcMessage.
     */
    public void commit() throws StorageException {
        try {
            primaryStore.commitTransaction();
        } catch (Exception ex) {
            SdkStatus commErr = createErrorWithCause(ResultCode.GENERAL_ERROR, "error", ex);
            throw new StorageException(commErr);
        }
    }

    public void setPhoneModel(String phoneModel) throws StorageException {
        try {
            byte[] arr = Encoding.stringToBytes(phoneModel);
            BlobRecord blobRecord = currentStrategy.checkCertificate(StorageField.kPhoneModel, arr);
            storeValue(CertStore.TableId.TABLE_DEVICE_INFO, blobRecord, encryptionEnabled);
        } catch (Exception e) {
            SdkStatus modError = createErrorWithCause(ResultCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(modError);
        }
    }

    /**
     * Reads only the records the LC store has flagged in the LC table, unwraps each with version 7
     * to match saveLcMessage, decodes the bytes as UTF-8 JSON and passes them through
     * JsonConverter. An entry that fails any of these steps is skipped silently, so the array can
     * be shorter than the flagged set. Failures in loading the list itself are thrown as
     * StorageException.
     */
    public JSONArray loadLcMessages() throws StorageException {
        JSONArray messages = new JSONArray();
        try {
            String tableKey = currentStrategy.getTableKey(CertStore.TableId.TABLE_LC_MESSAGES);
            List<MessageRecord> files = primaryLcStore.loadFlaggedRecords(tableKey);
            for (MessageRecord entry : files) {
                try {
                    int formatVer = 7;
                    byte[] bytes = unwrapValue(entry, formatVer);
                    String text = new String(bytes, "UTF-8");
                    JSONObject jsonData = new JSONObject(text);
                    jsonData = JsonConverter.convert(jsonData);
                    messages.put(jsonData);
                } catch (Exception ignore) {
                }
            }
        } catch (StoreException dbEx) {
            throw new StorageException(dbEx.getStatus());
        } catch (Exception e) {
            SdkStatus procErr = createErrorWithCause(ResultCode.GENERAL_ERROR, "Error", e);
            throw new StorageException(procErr);
        }
        return messages;
    }

    /**
     * Read back by getOsVersion from device info.
     */
    public void setOsVersion(String version) throws StorageException {
        try {
            byte[] versionBytes = Encoding.stringToBytes(version);
            BlobRecord record = currentStrategy.checkCertificate(StorageField.kOsVersion, versionBytes);
            storeValue(CertStore.TableId.TABLE_DEVICE_INFO, record, encryptionEnabled);
        } catch (Exception ex) {
            SdkStatus err = createErrorWithCause(ResultCode.INVALID_STORAGE_DATA, "error", ex);
            throw new StorageException(err);
        }
    }

    /**
     * No try block here, so errors come wrapped as loadBytes reports them, with no extra
     * rewrapping.
     */
    public byte[] getSdkConfigBytes(StorageField key) throws StorageException {
        return loadValue(CertStore.TableId.TABLE_SDK_CONFIG, key, false);
    }

    /**
     * Returns whatever deleteFlagged reports for the LC table; together with
     * countLcMessagesWithin, which marks records, and loadLcMessages, which reads flagged records,
     * it acts on the same flagged set.
     */
    public int countLcMessages() throws StorageException {
        try {
            String tableKey = currentStrategy.getTableKey(CertStore.TableId.TABLE_LC_MESSAGES);
            return primaryLcStore.deleteFlagged(tableKey);
        } catch (StoreException dbEx) {
            throw new StorageException(dbEx.getStatus());
        } catch (Exception e) {
            SdkStatus countError = createErrorWithCause(ResultCode.GENERAL_ERROR, "Error", e);
            throw new StorageException(countError);
        }
    }

    /**
     * Loads every record of the files table, unwraps each with the fixed version 3, and rebuilds
     * an SdkFile from the record's timestamp and name plus the decoded JSON. A record that fails
     * to unwrap or parse is skipped silently, so the list can hold fewer files than the table.
     */
    public ArrayList<SdkFile> loadFiles() throws StorageException {
        ArrayList<SdkFile> filesList = new ArrayList<SdkFile>();
        try {
            String tableKey = currentStrategy.getTableKey(CertStore.TableId.TABLE_FILES);
            List<EncryptedRecord> fileRecords = primaryStore.loadAllRecords(tableKey);
            for (EncryptedRecord entry : fileRecords) {
                try {
                    int formatVer = 3;
                    byte[] rawData = unwrapValue(entry, formatVer);
                    String jsonText = Encoding.bytesToString(rawData);
                    JSONObject fileJson = new JSONObject(jsonText);
                    SdkFile fileObj = SdkFile.fromJson(entry.getTimestamp(), entry.getName(), fileJson);
                    filesList.add(fileObj);
                } catch (Exception parseErr) {
                }
            }
        } catch (StoreException dbErr) {
            throw new StorageException(dbErr.getStatus());
        } catch (Exception e) {
            SdkStatus err = createErrorWithCause(ResultCode.GENERAL_ERROR, "Error", e);
            throw new StorageException(err);
        }
        return filesList;
    }

    /**
     * Rolls back only the SDK store; pairs with beginTransaction and commit.
     */
    public void rollbackTransaction() throws StorageException {
        try {
            primaryStore.rollbackTransaction();
        } catch (Exception e) {
            SdkStatus rollError = createErrorWithCause(ResultCode.GENERAL_ERROR, "error", e);
            throw new StorageException(rollError);
        }
    }

    public void setPhoneVendor(String vendor) throws StorageException {
        try {
            byte[] arr = Encoding.stringToBytes(vendor);
            BlobRecord blobRecord = currentStrategy.checkCertificate(StorageField.kPhoneVendor, arr);
            storeValue(CertStore.TableId.TABLE_DEVICE_INFO, blobRecord, encryptionEnabled);
        } catch (Exception e) {
            SdkStatus err = createErrorWithCause(ResultCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(err);
        }
    }

    /**
     * Only turns on auto-vacuum for the active LC store; no rows are deleted here.
     */
    public void clearLcMessages() throws StorageException {
        try {
            primaryLcStore.enableAutoVacuum();
        } catch (Exception e) {
            SdkStatus vacuumError = createErrorWithCause(ResultCode.GENERAL_ERROR, "error", e);
            throw new StorageException(vacuumError);
        }
    }

    /**
     * Same read as getSdkConfigBytes, but any failure is rewrapped as INVALID_STORAGE_DATA.
     */
    public byte[] getSdkConfigRawBytes(StorageField id) throws StorageException {
        try {
            return loadValue(CertStore.TableId.TABLE_SDK_CONFIG, id, false);
        } catch (Exception ex) {
            SdkStatus dataErr = createErrorWithCause(ResultCode.INVALID_STORAGE_DATA, "error", ex);
            throw new StorageException(dataErr);
        }
    }

    /**
     * Walks the message sizes in the order the store returns them and counts how many fit within
     * limit before the first one that would overflow it; later, smaller messages are not tried.
     * Example: sizes 300, 500, 400 with limit 1000 give running totals 300 and 800, then 1200
     * exceeds the limit, so 2 messages are marked. If even the first is too large, nothing is
     * marked and 0 is returned.
     */
    public int countLcMessagesWithin(int limit) throws StorageException {
        try {
            String tableKey = currentStrategy.getTableKey(CertStore.TableId.TABLE_LC_MESSAGES);
            // A long running total keeps the sum of many int sizes from overflowing before it is
            // compared with limit.
            long currentSize = 0;
            List<Integer> messageSizes = primaryLcStore.loadVal4Values(tableKey);
            int countIncluded = 0;
            for (Integer size : messageSizes) {
                // Strictly greater, so a message that brings the total exactly to limit is still
                // included.
                if (size + currentSize > limit)
                    break;
                currentSize += size;
                countIncluded++;
            }
            // markFlagged is skipped when nothing fits, and the method then returns 0 directly
            // instead of the store's result.
            return countIncluded > 0 ? primaryLcStore.markFlagged(tableKey, countIncluded) : 0;
        } catch (StoreException dbEx) {
            throw new StorageException(dbEx.getStatus());
        } catch (Exception e) {
            SdkStatus countErr = createErrorWithCause(ResultCode.GENERAL_ERROR, "Error", e);
            throw new StorageException(countErr);
        }
    }

    /**
     * Reads the value unprotected with the table version, matching setSdkConfigInt.
     */
    public int getSdkConfigIntValue(StorageField keyName) throws StorageException {
        try {
            byte[] value = loadValue(CertStore.TableId.TABLE_SDK_CONFIG, keyName, false);
            return Encoding.bytesToInt(value);
        } catch (Exception ex) {
            SdkStatus intErr = createErrorWithCause(ResultCode.INVALID_STORAGE_DATA, "error", ex);
            throw new StorageException(intErr);
        }
    }

    /**
     * Reads certificate data with the table version and unwraps it when encryption is on, matching
     * setCertData.
     */
    public String getCertData(StorageField key) throws StorageException {
        try {
            byte[] value = loadValue(CertStore.TableId.TABLE_CERT_DATA, key, encryptionEnabled);
            return Encoding.bytesToString(value);
        } catch (Exception e) {
            SdkStatus certError = createErrorWithCause(ResultCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(certError);
        }
    }

    /**
     * The stored string, written from level.getLabel(), is resolved through Priority.valueOf; a
     * string that does not resolve becomes INVALID_STORAGE_DATA.
     */
    public Priority getBlePowerLevel() throws StorageException {
        try {
            byte[] priorityBytes = loadValue(CertStore.TableId.TABLE_BLE_CONFIG, StorageField.kBlePowerLevel, encryptionEnabled);
            String levelName = Encoding.bytesToString(priorityBytes);
            return Priority.valueOf(levelName);
        } catch (Exception ex) {
            SdkStatus powerError = createErrorWithCause(ResultCode.INVALID_STORAGE_DATA, "error", ex);
            throw new StorageException(powerError);
        }
    }

    /**
     * Starts a transaction on the SDK store only; callers finish it with commit or
     * rollbackTransaction.
     */
    public void beginTransaction() throws StorageException {
        try {
            primaryStore.beginTransaction();
        } catch (Exception ex) {
            SdkStatus transErr = createErrorWithCause(ResultCode.GENERAL_ERROR, "error", ex);
            throw new StorageException(transErr);
        }
    }

    /**
     * A null token is stored as an empty string, so getPushToken later returns "" rather than
     * failing on it.
     */
    public void setPushToken(String token) throws StorageException {
        try {
            byte[] tokenBytes = Encoding.stringToBytes(token == null ? "" : token);
            BlobRecord record = currentStrategy.checkCertificate(StorageField.kPushToken, tokenBytes);
            storeValue(CertStore.TableId.TABLE_DEVICE_INFO, record, encryptionEnabled);
        } catch (Exception e) {
            SdkStatus tokenError = createErrorWithCause(ResultCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(tokenError);
        }
    }

    /**
     * Stored as a long with Encoding.longToBytes and read back with bytesToLong in getMobileAppId.
     */
    public void setMobileAppId(long appId) throws StorageException {
        try {
            byte[] value = Encoding.longToBytes(appId);
            BlobRecord blobRecord = currentStrategy.checkCertificate(StorageField.kMobileAppId, value);
            storeValue(CertStore.TableId.TABLE_REGISTRATION, blobRecord, encryptionEnabled);
        } catch (Exception e) {
            SdkStatus idError = createErrorWithCause(ResultCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(idError);
        }
    }

    /**
     * Reads the unprotected value written by setCurrentSecurityCategory and maps the int back
     * through SecurityCategory.fromValue.
     */
    public SecurityCategory getSecurityCategory() throws StorageException {
        try {
            byte[] valBytes = loadValue(CertStore.TableId.TABLE_SDK_CONFIG, StorageField.kCurrentSecurityCategory, false);
            int catVal = Encoding.bytesToInt(valBytes);
            return SecurityCategory.fromValue(catVal);
        } catch (Exception ex) {
            SdkStatus secError = createErrorWithCause(ResultCode.INVALID_STORAGE_DATA, "error", ex);
            throw new StorageException(secError);
        }
    }

    /**
     * Like clearTable, but createTable runs on the active LC store for whichever table id is
     * given.
     */
    public void clearTableEntries(CertStore.TableId tableId) throws StorageException {
        try {
            String tableKey = currentStrategy.getTableKey(tableId);
            primaryLcStore.createTable(tableKey);
        } catch (Exception e) {
            SdkStatus err = createErrorWithCause(ResultCode.GENERAL_ERROR, "error", e);
            throw new StorageException(err);
        }
    }

    /**
     * Uses the per-field getCertificateFlags version, matching setSdkConfigWithLength, and unwraps
     * when encryption is on.
     */
    public String getSdkConfigString(StorageField key) throws StorageException {
        try {
            int fbLen = currentStrategy.getCertificateFlags(key);
            byte[] bytes = loadBytes(CertStore.TableId.TABLE_SDK_CONFIG, key, encryptionEnabled, fbLen);
            return Encoding.bytesToString(bytes);
        } catch (Exception e) {
            SdkStatus strErr = createErrorWithCause(ResultCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(strErr);
        }
    }

    public void setSdkVersion(String versionStr) throws StorageException {
        try {
            byte[] versionBytes = Encoding.stringToBytes(versionStr);
            BlobRecord blobRecord = currentStrategy.checkCertificate(StorageField.kSdkVersion, versionBytes);
            storeValue(CertStore.TableId.TABLE_DEVICE_INFO, blobRecord, encryptionEnabled);
        } catch (Exception e) {
            SdkStatus verError = createErrorWithCause(ResultCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(verError);
        }
    }

    /**
     * Counts every record in the LC table, flagged or not.
     */
    public int getLcMessageCount() throws StorageException {
        try {
            String tableKey = currentStrategy.getTableKey(CertStore.TableId.TABLE_LC_MESSAGES);
            return primaryLcStore.countRecords(tableKey);
        } catch (StoreException dbEx) {
            throw new StorageException(dbEx.getStatus());
        } catch (Exception e) {
            SdkStatus countErr = createErrorWithCause(ResultCode.GENERAL_ERROR, "Error", e);
            throw new StorageException(countErr);
        }
    }

    /**
     * Same read as getSdkConfigRawBytes, but failures are reported as GENERAL_ERROR.
     */
    public byte[] getSdkConfigRaw(StorageField key) throws StorageException {
        try {
            return loadValue(CertStore.TableId.TABLE_SDK_CONFIG, key, false);
        } catch (Exception e) {
            SdkStatus rawErr = createErrorWithCause(ResultCode.GENERAL_ERROR, "Error", e);
            throw new StorageException(rawErr);
        }
    }

    /**
     * Hands the table name, keyName and val to createIndex on the active LC store.
     */
    public void setTableKeyValue(CertStore.TableId tableId, String keyName, String val) throws StorageException {
        try {
            String tableKey = currentStrategy.getTableKey(tableId);
            primaryLcStore.createIndex(tableKey, keyName, val);
        } catch (Exception e) {
            SdkStatus indexErr = createErrorWithCause(ResultCode.GENERAL_ERROR, "error", e);
            throw new StorageException(indexErr);
        }
    }

    public String getDeviceId() throws StorageException {
        try {
            byte[] value = loadValue(CertStore.TableId.TABLE_REGISTRATION, StorageField.kDeviceId, encryptionEnabled);
            return Encoding.bytesToString(value);
        } catch (Exception e) {
            SdkStatus fetchError = createErrorWithCause(ResultCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(fetchError);
        }
    }

    /**
     * Uses getCertificateSize for the field as the protection version, the source getSdkConfigInt
     * reads with.
     */
    public void setSdkConfigIntValue(StorageField fieldName, int val) throws StorageException {
        try {
            int fbLen = currentStrategy.getCertificateSize(fieldName);
            byte[] arr = Encoding.intToBytes(val);
            BlobRecord blobRecord = currentStrategy.checkCertificate(fieldName, arr);
            storeValueWithIndex(CertStore.TableId.TABLE_SDK_CONFIG, blobRecord, encryptionEnabled, fbLen);
        } catch (Exception ex) {
            SdkStatus intError = createErrorWithCause(ResultCode.INVALID_STORAGE_DATA, "error", ex);
            throw new StorageException(intError);
        }
    }

    public SecurityCategory getDeviceInfoSecurityCategory() throws StorageException {
        try {
            byte[] levelBytes = loadValue(CertStore.TableId.TABLE_DEVICE_INFO, StorageField.kDeviceInfoSecurityCategory, encryptionEnabled);
            int catValue = Encoding.bytesToInt(levelBytes);
            return SecurityCategory.fromValue(catValue);
        } catch (Exception e) {
            SdkStatus secError = createErrorWithCause(ResultCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(secError);
        }
    }

    public void setCertData(StorageField key, String val) throws StorageException {
        try {
            byte[] arr = Encoding.stringToBytes(val);
            BlobRecord blobRecord = currentStrategy.checkCertificate(key, arr);
            storeValue(CertStore.TableId.TABLE_CERT_DATA, blobRecord, encryptionEnabled);
        } catch (Exception e) {
            SdkStatus setErr = createErrorWithCause(ResultCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(setErr);
        }
    }

    /**
     * Decoded with bytesToBoolean from the record written by setRegistered.
     */
    public boolean isRegistered() throws StorageException {
        try {
            byte[] value = loadValue(CertStore.TableId.TABLE_REGISTRATION, StorageField.kIsRegistered, encryptionEnabled);
            return Encoding.bytesToBoolean(value);
        } catch (Exception e) {
            SdkStatus status = createErrorWithCause(ResultCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(status);
        }
    }

    public void setSdkConfigRawValue(StorageField fieldName, byte[] val) throws StorageException {
        try {
            BlobRecord blobRecord = currentStrategy.checkCertificate(fieldName, val);
            storeValue(CertStore.TableId.TABLE_SDK_CONFIG, blobRecord, false);
        } catch (Exception e) {
            SdkStatus rawErr = createErrorWithCause(ResultCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(rawErr);
        }
    }

    public long getMobileAppId() throws StorageException {
        try {
            byte[] valueBytes = loadValue(CertStore.TableId.TABLE_REGISTRATION, StorageField.kMobileAppId, encryptionEnabled);
            return Encoding.bytesToLong(valueBytes);
        } catch (Exception e) {
            SdkStatus idError = createErrorWithCause(ResultCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(idError);
        }
    }

    public void setBlePowerLevel(Priority level) throws StorageException {
        try {
            byte[] arr = Encoding.stringToBytes(level.getLabel());
            BlobRecord blobRecord = currentStrategy.checkCertificate(StorageField.kBlePowerLevel, arr);
            storeValue(CertStore.TableId.TABLE_BLE_CONFIG, blobRecord, encryptionEnabled);
        } catch (Exception e) {
            SdkStatus powerErr = createErrorWithCause(ResultCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(powerErr);
        }
    }

    public String getMobileInstanceId() throws StorageException {
        try {
            byte[] instanceBytes = loadValue(CertStore.TableId.TABLE_REGISTRATION, StorageField.kMobileInstanceId, encryptionEnabled);
            return Encoding.bytesToString(instanceBytes);
        } catch (Exception ex) {
            SdkStatus instanceError = createErrorWithCause(ResultCode.INVALID_STORAGE_DATA, "error", ex);
            throw new StorageException(instanceError);
        }
    }

    /**
     * With V23 active this deletes the record named by the file's title; with V24 it passes the
     * file's timestamp to setValue on the files table.
     */
    public void saveFile(SdkFile file) throws StorageException {
        try {
            String tableKey = currentStrategy.getTableKey(CertStore.TableId.TABLE_FILES);
            if (useSecondary) {
                primaryStore.deleteRecord(tableKey, file.getTitle());
            } else {
                primaryStore.setValue(tableKey, file.getTimestamp());
            }
        } catch (StoreException dbEx) {
            throw new StorageException(dbEx.getStatus());
        } catch (Exception e) {
            SdkStatus fileError = createErrorWithCause(ResultCode.GENERAL_ERROR, "Error", e);
            throw new StorageException(fileError);
        }
    }

    public OsType getOsType() throws StorageException {
        try {
            byte[] osTypeBytes = loadValue(CertStore.TableId.TABLE_DEVICE_INFO, StorageField.kOsType, encryptionEnabled);
            int typeCode = Encoding.bytesToInt(osTypeBytes);
            return OsType.fromValue(typeCode);
        } catch (Exception ex) {
            SdkStatus osError = createErrorWithCause(ResultCode.INVALID_STORAGE_DATA, "error", ex);
            throw new StorageException(osError);
        }
    }

    /**
     * Builds the message record with the active format, protects it with version 7 to match
     * loadLcMessages, and inserts it, all inside a transaction on the LC store. Any failure
     * triggers a rollback, whose own StoreException is ignored, and is reported as GENERAL_ERROR.
     */
    public void saveLcMessage(LcMessage msg) throws StorageException {
        try {
            String tableKey = currentStrategy.getTableKey(CertStore.TableId.TABLE_LC_MESSAGES);
            primaryLcStore.beginTransaction();
            MessageRecord msgData = currentStrategy.readResponse(msg);
            protectValue(msgData, 7);
            primaryLcStore.insertVersionedRecord(tableKey, msgData);
            primaryLcStore.commitTransaction();
        } catch (Exception ex) {
            try {
                primaryLcStore.rollbackTransaction();
            } catch (StoreException ignore) {
            }
            SdkStatus saveError = createErrorWithCause(ResultCode.GENERAL_ERROR, "Error", ex);
            throw new StorageException(saveError);
        }
    }

    public String getPhoneModel() throws StorageException {
        try {
            byte[] modelBytes = loadValue(CertStore.TableId.TABLE_DEVICE_INFO, StorageField.kPhoneModel, encryptionEnabled);
            return Encoding.bytesToString(modelBytes);
        } catch (Exception ex) {
            SdkStatus modelError = createErrorWithCause(ResultCode.INVALID_STORAGE_DATA, "error", ex);
            throw new StorageException(modelError);
        }
    }

    public void setOsType(OsType osType) throws StorageException {
        try {
            byte[] typeBytes = Encoding.intToBytes(osType.getValue());
            BlobRecord blobRecord = currentStrategy.checkCertificate(StorageField.kOsType, typeBytes);
            storeValue(CertStore.TableId.TABLE_DEVICE_INFO, blobRecord, encryptionEnabled);
        } catch (Exception ex) {
            SdkStatus typeErr = createErrorWithCause(ResultCode.INVALID_STORAGE_DATA, "error", ex);
            throw new StorageException(typeErr);
        }
    }

    public String getOsVersion() throws StorageException {
        try {
            byte[] bytes = loadValue(CertStore.TableId.TABLE_DEVICE_INFO, StorageField.kOsVersion, encryptionEnabled);
            return Encoding.bytesToString(bytes);
        } catch (Exception ex) {
            SdkStatus osErr = createErrorWithCause(ResultCode.INVALID_STORAGE_DATA, "error", ex);
            throw new StorageException(osErr);
        }
    }

    public void setPushType(PushType pushType) throws StorageException {
        try {
            byte[] arr = Encoding.intToBytes(pushType.getValue());
            BlobRecord blobRecord = currentStrategy.checkCertificate(StorageField.kPushType, arr);
            storeValue(CertStore.TableId.TABLE_DEVICE_INFO, blobRecord, encryptionEnabled);
        } catch (Exception e) {
            SdkStatus err = createErrorWithCause(ResultCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(err);
        }
    }

    public String getPhoneVendor() throws StorageException {
        try {
            byte[] bytes = loadValue(CertStore.TableId.TABLE_DEVICE_INFO, StorageField.kPhoneVendor, encryptionEnabled);
            return Encoding.bytesToString(bytes);
        } catch (Exception ex) {
            SdkStatus err = createErrorWithCause(ResultCode.INVALID_STORAGE_DATA, "error", ex);
            throw new StorageException(err);
        }
    }

    /**
     * Registered flags go to the registration table under their own fields, separate from the
     * supported flags that setCapabilities keeps in device info; like there, the two writes are
     * not in a transaction.
     */
    public void setRegisteredCapabilities(RfInterfaces interfaces) throws StorageException {
        try {
            boolean rf = interfaces.getBle();
            boolean nfc = interfaces.getHce();
            byte[] bleBytes = Encoding.booleanToBytes(rf);
            BlobRecord bleRecord = currentStrategy.checkCertificate(StorageField.kBleRegistered, bleBytes);
            CertStore.TableId tgtTable = CertStore.TableId.TABLE_REGISTRATION;
            storeValue(tgtTable, bleRecord, encryptionEnabled);
            byte[] nfcBytes = Encoding.booleanToBytes(nfc);
            BlobRecord nfcRecord = currentStrategy.checkCertificate(StorageField.kHceRegistered, nfcBytes);
            storeValue(tgtTable, nfcRecord, encryptionEnabled);
        } catch (Exception ex) {
            SdkStatus tokenError = createErrorWithCause(ResultCode.INVALID_STORAGE_DATA, "error", ex);
            throw new StorageException(tokenError);
        }
    }

    /**
     * A null value from the store is returned as an empty string, mirroring how setPushToken
     * stores a null token.
     */
    public String getPushToken() throws StorageException {
        try {
            byte[] tokenBytes = loadValue(CertStore.TableId.TABLE_DEVICE_INFO, StorageField.kPushToken, encryptionEnabled);
            return tokenBytes == null ? "" : Encoding.bytesToString(tokenBytes);
        } catch (Exception e) {
            SdkStatus tokenError = createErrorWithCause(ResultCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(tokenError);
        }
    }

    /**
     * Kept unprotected in SDK config, so getSecurityCategory can read it without the channel.
     */
    public void setCurrentSecurityCategory(SecurityCategory newCategory) throws StorageException {
        try {
            byte[] typeBytes = Encoding.intToBytes(newCategory.getValue());
            BlobRecord blobRecord = currentStrategy.checkCertificate(StorageField.kCurrentSecurityCategory, typeBytes);
            storeValue(CertStore.TableId.TABLE_SDK_CONFIG, blobRecord, false);
        } catch (Exception e) {
            SdkStatus writeErr = createErrorWithCause(ResultCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(writeErr);
        }
    }

    public PushType getPushType() throws StorageException {
        try {
            byte[] valueBytes = loadValue(CertStore.TableId.TABLE_DEVICE_INFO, StorageField.kPushType, encryptionEnabled);
            int tokenVal = Encoding.bytesToInt(valueBytes);
            return PushType.fromValue(tokenVal);
        } catch (Exception ex) {
            SdkStatus pushError = createErrorWithCause(ResultCode.INVALID_STORAGE_DATA, "error", ex);
            throw new StorageException(pushError);
        }
    }

    /**
     * Must run after open, since it passes the currently active stores to the active format's
     * onUpdate; a later switchStorage does not repeat that call.
     */
    public void setCryptoHandler(SecureChannel handler) {
        cryptoHandler = handler;
        currentStrategy.onUpdate(handler, primaryStore, primaryLcStore);
    }

    public int getRssi() throws StorageException {
        try {
            byte[] valueBytes = loadValue(CertStore.TableId.TABLE_BLE_CONFIG, StorageField.kRSSI, encryptionEnabled);
            return Encoding.bytesToInt(valueBytes);
        } catch (Exception ex) {
            SdkStatus rssiError = createErrorWithCause(ResultCode.INVALID_STORAGE_DATA, "error", ex);
            throw new StorageException(rssiError);
        }
    }

    public void setBleRole(String role) throws StorageException {
        try {
            byte[] arr = Encoding.stringToBytes(role);
            BlobRecord blobRecord = currentStrategy.checkCertificate(StorageField.kBleRole, arr);
            storeValue(CertStore.TableId.TABLE_BLE_CONFIG, blobRecord, encryptionEnabled);
        } catch (Exception e) {
            SdkStatus roleError = createErrorWithCause(ResultCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(roleError);
        }
    }

    public String getSdkVersion() throws StorageException {
        try {
            byte[] versionBytes = loadValue(CertStore.TableId.TABLE_DEVICE_INFO, StorageField.kSdkVersion, encryptionEnabled);
            return Encoding.bytesToString(versionBytes);
        } catch (Exception e) {
            SdkStatus verError = createErrorWithCause(ResultCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(verError);
        }
    }

    public void setRegistered(boolean isRegistered) throws StorageException {
        try {
            byte[] value = Encoding.booleanToBytes(isRegistered);
            BlobRecord blobRecord = currentStrategy.checkCertificate(StorageField.kIsRegistered, value);
            storeValue(CertStore.TableId.TABLE_REGISTRATION, blobRecord, encryptionEnabled);
        } catch (Exception e) {
            SdkStatus regError = createErrorWithCause(ResultCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(regError);
        }
    }

    /**
     * Reads both supported flags from device info; if either read fails, no RfInterfaces is
     * returned.
     */
    public RfInterfaces getCapabilities() throws StorageException {
        try {
            CertStore.TableId tableId = CertStore.TableId.TABLE_DEVICE_INFO;
            byte[] bleBytes = loadValue(tableId, StorageField.kBleSupported, encryptionEnabled);
            boolean hasBle = Encoding.bytesToBoolean(bleBytes);
            byte[] hceBytes = loadValue(tableId, StorageField.kHceSupported, encryptionEnabled);
            boolean hasHce = Encoding.bytesToBoolean(hceBytes);
            return new RfInterfaces(hasBle, hasHce);
        } catch (Exception ex) {
            SdkStatus capError = createErrorWithCause(ResultCode.INVALID_STORAGE_DATA, "error", ex);
            throw new StorageException(capError);
        }
    }

    /**
     * Creates both formats and all four stores, with each database's stores sharing one lock,
     * selects the V24 pair, then opens and attaches the databases. The selection must be made
     * before openDatabases, which takes the database names from the active format. Any failure
     * becomes GENERAL_ERROR.
     */
    public void open() throws StorageException {
        try {
            primaryStrategy = new V24Format();
            secondaryStrategy = new V23Format();
            currentStrategy = primaryStrategy;
            secondaryStore = new SqliteDataStore(primaryLock);
            secondaryLcStore = new SqliteDataStore(secondaryLock);
            sdkStore = new SqliteRecordStore(primaryLock);
            sdkLcStore = new SqliteRecordStore(secondaryLock);
            primaryStore = secondaryStore;
            primaryLcStore = secondaryLcStore;
            openDatabases();
        } catch (Exception ex) {
            SdkStatus openError = createErrorWithCause(ResultCode.GENERAL_ERROR, "error", ex);
            throw new StorageException(openError);
        }
    }
}
