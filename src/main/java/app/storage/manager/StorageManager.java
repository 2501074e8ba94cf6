/*
 * Manages an encrypted key-value store (SecureStorage) and a legacy database for an SDK. init()
 * must run first: it opens the secure store, picks a security category, builds the matching
 * keystore channel, then opens or creates the per-table keys and defaults inside a transaction,
 * retrying once after a full wipe. It then refreshes the stored certificates and opens the legacy
 * database, setting the databaseOk and dirty flags. syncEntries() later copies legacy settings and
 * files into the secure store when databaseOk is true. Most public getters and setters pass
 * straight through to one SecureStorage call, and their names do not always match the stored
 * field.
 */
package app.storage.manager;

import android.content.Context;

import app.certs.SecureStorage;
import app.certs.StorageException;
import app.certs.StorageField;
import app.certs.CertStore.TableId;
import app.common.error.CoreInterface;
import app.common.error.CoreUtils;
import app.common.error.ErrorException;
import app.common.error.ResultCode;
import app.config.DeviceInfo;
import app.keystore.AndroidKeyStoreCipher;
import app.keystore.NoProtectionKeyStore;
import app.keystore.SwProtectedKeyStore;
import app.legacy.LegacyDatabase;
import app.legacy.LegacyDatabaseException;
import app.plugin.message.KeystoreUsage;
import app.plugin.message.RfInterfaces;
import app.plugin.message.SdkBaseException;
import app.plugin.message.SdkStatus;
import app.plugin.message.SecurityCategory;
import app.plugin.request.LcMessage;
import app.plugin.request.OsType;
import app.plugin.request.Priority;
import app.plugin.request.PushType;
import app.plugin.request.SdkFile;
import app.plugin.request.SessionRequest;
import app.transport.SecureChannel;
import app.transport.SecureChannelException;
import wallet.model.RawCertEntry;

import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class StorageManager {
    /**
     * Null until init() creates and opens it, so every delegating getter or setter throws
     * NullPointerException if called before init().
     */
    private SecureStorage secureStore;
    private Context context;
    private CoreInterface deviceController;
    /**
     * Assigned only in init(), after the secure tables are open; read by syncEntries,
     * loadBleSettings, loadSettings, dropTempTables and closeDatabase.
     */
    private LegacyDatabase database;
    /**
     * Channel built by createKeystore for the chosen category. Its isConnected() and isReady()
     * answers pick which key fields storeTableKeys writes and loadTableKeys reads, so both methods
     * must branch the same way.
     */
    private SecureChannel keystore;
    /**
     * Set true by init() when the legacy device-info conversion flag is 0, and by a successful
     * syncEntries; cleared only by closeDatabase().
     */
    private boolean dirty;
    /**
     * True only when the legacy database opened, needs no setup, and reports storage-converted 0;
     * syncEntries returns at once when this is false.
     */
    private boolean databaseOk;
    /**
     * Starts as NONE and is overwritten in init() before openStorage, because setDefaultValues and
     * setTableDefaults persist this field as the current security category of a freshly created
     * config table.
     */
    private SecurityCategory protectionLevel;

    /**
     * Only stores references; nothing is opened until init().
     */
    public StorageManager(final Context context,
                          CoreInterface deviceController) {
        this.context = context;
        this.deviceController = deviceController;

        databaseOk = false;
        dirty = false;
        protectionLevel = SecurityCategory.NONE;
    }

    /**
     * Creates the key material for a new table and stores it.
     *
     * @param id : TableId
     * @throws ManagerException if an error occurs
     */
    private void storeTableKeys(TableId id)
            throws ManagerException {
        StorageField iv;
        StorageField encryptedKey;
        StorageField version;
        StorageField seed;

        // Per-table keystore slot ids. They must equal the ids loadTableKeys uses for the same
        // table, or keys stored here cannot be loaded later. Only four tables can be created here;
        // any other id reaches the default branch, whose ManagerException the outer catch wraps
        // again.
        int keystoreId;
        try {
            switch (id) {
                case TABLE_SDK_CONFIG:
                    iv = StorageField.kSdkConfigDataIv;
                    encryptedKey = StorageField.kSdkConfigDataKey;
                    version = StorageField.kSdkConfigDataKeyVersion;
                    seed = StorageField.kSdkConfigDataTableSecret;
                    keystoreId = 0x01;
                    break;
                case TABLE_REGISTRATION:
                    iv = StorageField.kRegistrationDataIv;
                    encryptedKey = StorageField.kRegistrationDataKey;
                    version = StorageField.kRegistrationDataKeyVersion;
                    seed = StorageField.kRegistrationDataTableSecret;
                    keystoreId = 0x02;
                    break;
                case TABLE_FILES:
                    iv = StorageField.kFileDataIv;
                    encryptedKey = StorageField.kFileDataKey;
                    version = StorageField.kFileDataKeyVersion;
                    seed = StorageField.kFileDataTableSecret;
                    keystoreId = 0x03;
                    break;
                case TABLE_LC_MESSAGES:
                    iv = StorageField.kLcMessageDataIv;
                    encryptedKey = StorageField.kLcMessageDataKey;
                    version = StorageField.kLcMessageDataKeyVersion;
                    seed = StorageField.kLcMessageDataTableSecret;
                    keystoreId = 0x07;
                    break;
                default:
                    SdkStatus status = CoreUtils.createError(ResultCode.GENERAL_ERROR, "Error");
                    throw new ManagerException(status);
            }


            // The IV comes from the keystore and is stored raw, and the same bytes are passed to
            // decrypt or sign below. loadTableKeys later reads it back as the nonce.
            byte[] ivBytes = keystore.readBuffer();
            secureStore.setSdkConfigRawValue(iv, ivBytes);

            // Connected channel: only the decrypted table secret is stored, with no encrypted key
            // or version. Otherwise the encrypted key and key version 1 are stored, and a secret
            // is signed and stored only when the channel is not ready. loadTableKeys mirrors these
            // three cases.
            if (keystore.isConnected()) {
                byte[] secret = keystore.decrypt(keystoreId, ivBytes);
                secureStore.setSdkConfigData(seed, secret);
            } else {
                byte[] encKey = keystore.readData();
                secureStore.setSdkConfigBytes(encryptedKey, encKey);

                secureStore.setSdkConfigInt(version, 1);

                if (!keystore.isReady()) {
                    byte[] secret = keystore.sign(keystoreId, ivBytes, encKey);
                    secureStore.setSdkConfigData(seed, secret);
                }
            }
        } catch (Exception e) {
            SdkStatus status = CoreUtils.createErrorWithCause(ResultCode.GENERAL_ERROR, "Error", e);
            throw new ManagerException(status, e);
        }
    }

    /**
     * Runs the table setup in one transaction. Any exception rolls the transaction back and
     * returns false instead of throwing. A false result from the setup helpers also rolls the
     * transaction back and returns false.
     */
    private boolean tryOpenDatabase(final SecurityCategory category) {
        // The transaction spans the whole setup, so a table created partway through is undone when
        // a later table fails.
        try {
            secureStore.beginTransaction();

            // NONE opens all seven tables through initAllTables. Any other category opens only
            // config, files and LC messages through initSdkTables.
            if (category == SecurityCategory.NONE) {
                if (!initAllTables()) {
                    secureStore.rollbackTransaction();
                    return false;
                }
            } else {
                if (!initSdkTables()) {
                    secureStore.rollbackTransaction();
                    return false;
                }
            }

            // Read only as a probe. If reading the device-info category throws, UNKNOWN is written
            // so later reads through getKeystoreLevel find a value.
            try {
                // if there happens an exception here, set default value
                secureStore.getDeviceInfoSecurityCategory();
            } catch (Exception e) {
                secureStore.setDeviceInfoSecurityCategory(SecurityCategory.UNKNOWN);
            }

            // Commit happens only after table setup and the category probe both succeed; any
            // exception before it takes the outer rollback path.
            secureStore.commit();
            return true;
        } catch (Exception e) {
            // A failing rollback is ignored so the caller still receives false and openStorage can
            // try its reset and retry.
            try {
                secureStore.rollbackTransaction();
            } catch (Exception ignored) {
            }
            return false;
        }
    }

    /**
     * Writes the default values of a table created by initSdkTables.
     */
    private void setDefaultValues(TableId id)
            throws ManagerException {
        // Used on the initSdkTables path, where only three tables exist. The SDK_CONFIG branch
        // therefore writes, in one step, the registration, BLE, device-info and certificate
        // defaults that setTableDefaults spreads over separate tables.
        try {
            switch (id) {
                case TABLE_SDK_CONFIG:
                    StorageField magicField = StorageField.kSdkConfigDataMagicWord;
                    // The value read with getRawString is written as the table's magic word.
                    // verifyMagicWords later compares that same raw value with what the table
                    // returns, so this write is what lets the check pass on a new table.
                    secureStore.setSdkConfigWithLength(magicField, secureStore.getRawString(magicField));

                    StorageField versionField = StorageField.kSdkConfigDataVersion;
                    secureStore.setSdkConfigIntValue(versionField, 1);

                    secureStore.setCurrentSecurityCategory(protectionLevel);

                    // Registration defaults: sync off, serial "NOT SET", last update -1 (read back
                    // by getTimestamp), a fixed device id, and both transport flags false.
                    setSyncEnabled(false);
                    setDeviceSerial("NOT SET");
                    setLastUpdate(-1);
                    setDeviceId("AAAAAAAAAAA=");
                    setTransportConfig(new RfInterfaces(false, false));

                    setBleMode("central");
                    // The TX power is stored through setRssi, so getRetryCount later returns -70
                    // for a fresh table.
                    setTxPower(-70);
                    setRegion(DefaultSettings.BLE_POWER_LEVEL);

                    setPushType(DefaultSettings.PUSH_TYPE);
                    setApiKey("");
                    setLogLevel(DefaultSettings.OS_TYPE);

                    final DeviceInfo currentCard;
                    // Vendor, model, OS version, SDK version and interfaces come from the device
                    // controller's current card. A failure here is rethrown, but the outer catch
                    // replaces it with "Unable to set default values" and drops the cause.
                    try {
                        currentCard = deviceController.getCurrentCard();
                    } catch (ErrorException e) {
                        SdkStatus status = CoreUtils.createErrorWithCause(ResultCode.GENERAL_ERROR, "Error fetching device infos", e);
                        throw new ManagerException(status);
                    }
                    setDeviceName(currentCard.getPhoneVendor());
                    setPhoneModel(currentCard.getPhoneModel());
                    setFirmwareVersion(currentCard.getPhoneOsVersion());
                    setAccountId(currentCard.getSdkVersion());

                    setConnectionConfig(currentCard.getInterfaces());

                    // Each of the six certificate slots is filled from getStringValue.
                    // syncCertificates repeats this comparison on every init and rewrites a slot
                    // only when it differs.
                    StorageField cert = StorageField.kCertProduction;
                    secureStore.setCertData(cert, secureStore.getStringValue(cert));

                    StorageField certBackup1 = StorageField.kCertProduction_Backup_1;
                    secureStore.setCertData(certBackup1, secureStore.getStringValue(certBackup1));

                    StorageField certBackup2 = StorageField.kCertProduction_Backup_2;
                    secureStore.setCertData(certBackup2, secureStore.getStringValue(certBackup2));

                    cert = StorageField.kCertNonProduction;
                    secureStore.setCertData(cert, secureStore.getStringValue(cert));

                    certBackup1 = StorageField.kCertNonProduction_Backup_1;
                    secureStore.setCertData(certBackup1, secureStore.getStringValue(certBackup1));

                    certBackup2 = StorageField.kCertNonProduction_Backup_2;
                    secureStore.setCertData(certBackup2, secureStore.getStringValue(certBackup2));

                    break;
                case TABLE_LC_MESSAGES:
                    magicField = StorageField.kLcMessageDataMagicWord;
                    secureStore.setSdkConfigWithLength(magicField, secureStore.getRawString(magicField));

                    versionField = StorageField.kLcMessageDataVersion;
                    secureStore.setSdkConfigIntValue(versionField, 1);
                    break;
                case TABLE_FILES:
                    magicField = StorageField.kFileDataMagicWord;
                    secureStore.setSdkConfigWithLength(magicField, secureStore.getRawString(magicField));

                    versionField = StorageField.kFileDataVersion;
                    secureStore.setSdkConfigIntValue(versionField, 1);
                    break;
                default:
                    SdkStatus status = CoreUtils.createError(ResultCode.GENERAL_ERROR, "Error");
                    throw new ManagerException(status);
            }
        } catch (Exception e) {
            SdkStatus status = CoreUtils.createError(ResultCode.GENERAL_ERROR, "Unable to set default values");
            throw new ManagerException(status);
        }
    }

    /**
     * Writes the default values of a table created by initAllTables.
     */
    private void setTableDefaults(TableId id)
            throws ManagerException {
        // Used on the initAllTables path. Each case writes the table's magic word and version,
        // plus only the settings that belong to that table.
        try {
            switch (id) {
                case TABLE_SDK_CONFIG:
                    StorageField magicField = StorageField.kSdkConfigDataMagicWord;
                    secureStore.setSdkConfigWithLength(magicField, secureStore.getRawString(magicField));

                    StorageField versionField = StorageField.kSdkConfigDataVersion;
                    secureStore.setSdkConfigIntValue(versionField, 1);

                    secureStore.setCurrentSecurityCategory(protectionLevel);
                    break;
                case TABLE_LC_MESSAGES:
                    magicField = StorageField.kLcMessageDataMagicWord;
                    secureStore.setSdkConfigWithLength(magicField, secureStore.getRawString(magicField));

                    versionField = StorageField.kLcMessageDataVersion;
                    secureStore.setSdkConfigIntValue(versionField, 1);
                    break;
                case TABLE_REGISTRATION:

                    magicField = StorageField.kRegistrationDataMagicWord;
                    secureStore.setSdkConfigWithLength(magicField, secureStore.getRawString(magicField));

                    versionField = StorageField.kRegistrationDataVersion;
                    secureStore.setSdkConfigIntValue(versionField, 1);

                    // Same registration defaults as the SDK_CONFIG branch of setDefaultValues,
                    // here written once the registration table's keys are loaded.
                    setSyncEnabled(false);
                    setDeviceSerial("NOT SET");
                    setLastUpdate(-1);
                    setDeviceId("AAAAAAAAAAA=");
                    setTransportConfig(new RfInterfaces(false, false));
                    break;
                case TABLE_FILES:
                    magicField = StorageField.kFileDataMagicWord;
                    secureStore.setSdkConfigWithLength(magicField, secureStore.getRawString(magicField));

                    versionField = StorageField.kFileDataVersion;
                    secureStore.setSdkConfigIntValue(versionField, 1);
                    break;
                case TABLE_CERT_DATA:
                    magicField = StorageField.kCertDataMagicWord;
                    secureStore.setSdkConfigWithLength(magicField, secureStore.getRawString(magicField));

                    versionField = StorageField.kCertDataVersion;
                    secureStore.setSdkConfigIntValue(versionField, 1);

                    StorageField cert = StorageField.kCertProduction;
                    secureStore.setCertData(cert, secureStore.getStringValue(cert));

                    StorageField certBackup1 = StorageField.kCertProduction_Backup_1;
                    secureStore.setCertData(certBackup1, secureStore.getStringValue(certBackup1));

                    StorageField certBackup2 = StorageField.kCertProduction_Backup_2;
                    secureStore.setCertData(certBackup2, secureStore.getStringValue(certBackup2));

                    cert = StorageField.kCertNonProduction;
                    secureStore.setCertData(cert, secureStore.getStringValue(cert));

                    certBackup1 = StorageField.kCertNonProduction_Backup_1;
                    secureStore.setCertData(certBackup1, secureStore.getStringValue(certBackup1));

                    certBackup2 = StorageField.kCertNonProduction_Backup_2;
                    secureStore.setCertData(certBackup2, secureStore.getStringValue(certBackup2));

                    break;
                case TABLE_BLE_CONFIG:

                    magicField = StorageField.kBleConfigDataMagicWord;
                    secureStore.setSdkConfigWithLength(magicField, secureStore.getRawString(magicField));

                    versionField = StorageField.kBleConfigDataVersion;
                    secureStore.setSdkConfigIntValue(versionField, 1);

                    setBleMode("central");
                    setTxPower(-70);
                    setRegion(DefaultSettings.BLE_POWER_LEVEL);
                    break;
                case TABLE_DEVICE_INFO:
                    magicField = StorageField.kDeviceInfoDataMagicWord;
                    secureStore.setSdkConfigWithLength(magicField, secureStore.getRawString(magicField));

                    versionField = StorageField.kDeviceInfoDataVersion;
                    // A new device-info table starts at version 2, the version that initAllTables'
                    // OS-type reset produces for older version-1 tables.
                    secureStore.setSdkConfigIntValue(versionField, 2);

                    setPushType(DefaultSettings.PUSH_TYPE);
                    setApiKey("");
                    setLogLevel(DefaultSettings.OS_TYPE);

                    final DeviceInfo currentCard;
                    try {
                        currentCard = deviceController.getCurrentCard();
                    } catch (ErrorException e) {
                        SdkStatus status = CoreUtils.createErrorWithCause(ResultCode.GENERAL_ERROR, "Error fetching device infos", e);
                        throw new ManagerException(status);
                    }
                    setDeviceName(currentCard.getPhoneVendor());
                    setPhoneModel(currentCard.getPhoneModel());
                    setFirmwareVersion(currentCard.getPhoneOsVersion());
                    setAccountId(currentCard.getSdkVersion());

                    setConnectionConfig(currentCard.getInterfaces());
                    break;
                default:
                    SdkStatus status = CoreUtils.createError(ResultCode.GENERAL_ERROR, "Error");
                    throw new ManagerException(status);
            }
        } catch (Exception e) {
            SdkStatus status = CoreUtils.createError(ResultCode.GENERAL_ERROR, "Unable to set default values");
            throw new ManagerException(status);
        }
    }

    /**
     * Must run before loadTableKeys or storeTableKeys, since both read the keystore field. The
     * channel is also handed to secureStore as its crypto handler. A SecureChannelException
     * becomes a ManagerException without the cause.
     */
    private void initKeystore(SecurityCategory category)
            throws ManagerException {
        try {
            keystore = createKeystore(category);
        } catch (SecureChannelException e) {
            SdkStatus status = CoreUtils.createError(ResultCode.GENERAL_ERROR, "Unable to init keystore");
            throw new ManagerException(status);
        }
        secureStore.setCryptoHandler(keystore);
    }

    /**
     * Keeps only top-level entries (null or empty parent id) that report isWellFormed. Entries
     * that fail conversion with SessionRequest are skipped. Example: three entries where one has
     * parent "p1", one is malformed and one is valid give a one-element list. A null list gives an
     * empty list, and any other exception becomes InitException.
     */
    private ArrayList<SdkFile> convertEntries(final List<RawCertEntry> entries)
            throws InitException {
        ArrayList<SdkFile> files = new ArrayList<>(0);
        if (entries == null) return files;

        try {
            for (RawCertEntry entry : entries) {
                if ((entry.getParentId() == null || entry.getParentId().isEmpty()) && entry.isWellFormed()) {
                    try {
                        SdkFile file = SdkFile.fromMediaDefinition(entry);
                        files.add(file);
                    } catch (SessionRequest ignored) {
                    }
                }
            }
            return files;
        } catch (final Exception e) {
            throw new InitException(e);
        }
    }

    /**
     * Each legacy entry is deleted in its own try, so a failure on one does not stop the rest.
     * syncEntries calls this only after a migration with no errors.
     */
    private void dropTempTables() {
        // remove old tables
        try {
            database.deleteEntry("TABLE_CONFIG");
        } catch (LegacyDatabaseException ignored) {
        }
        try {
            database.deleteEntry("TABLE_BLE");
        } catch (LegacyDatabaseException ignored) {
        }
        try {
            database.deleteEntry("TABLE_CARDS");
        } catch (LegacyDatabaseException ignored) {
        }
        try {
            database.deleteEntry("TABLE_ACTIVE");
        } catch (LegacyDatabaseException ignored) {
        }
    }

    /**
     * Two passes. First, the six stored certificate values are read, and a failed read leaves "".
     * Then each is compared with getStringValue for the same field and written only when it
     * differs. Example: a slot whose read failed stays "", so a non-empty new value is written.
     * Every failure is ignored, so init() never fails here.
     */
    private void syncCertificates() {
        String certProduction = "";
        String certProduction_Backup_1 = "";
        String certProduction_Backup_2 = "";
        String certNonProduction = "";
        String certNonProduction_Backup_1 = "";
        String certNonProduction_Backup_2 = "";

        try {
            certProduction = secureStore.getCertData(StorageField.kCertProduction);
        } catch (Exception ignored) {
        }

        try {
            certProduction_Backup_1 = secureStore.getCertData(StorageField.kCertProduction_Backup_1);
        } catch (Exception ignored) {
        }

        try {
            certProduction_Backup_2 = secureStore.getCertData(StorageField.kCertProduction_Backup_2);
        } catch (Exception ignored) {
        }

        try {
            certNonProduction = secureStore.getCertData(StorageField.kCertNonProduction);
        } catch (Exception ignored) {
        }

        try {
            certNonProduction_Backup_1 = secureStore.getCertData(StorageField.kCertNonProduction_Backup_1);
        } catch (Exception ignored) {
        }

        try {
            certNonProduction_Backup_2 = secureStore.getCertData(StorageField.kCertNonProduction_Backup_2);
        } catch (Exception ignored) {
        }

        try {
            final String newVal = secureStore.getStringValue(StorageField.kCertProduction);
            if (!certProduction.equals(newVal)) {
                secureStore.setCertData(StorageField.kCertProduction, newVal);
            }
        } catch (final Exception ignored) {

        }

        try {
            final String newVal = secureStore.getStringValue(StorageField.kCertProduction_Backup_1);
            if (!certProduction_Backup_1.equals(newVal)) {
                secureStore.setCertData(StorageField.kCertProduction_Backup_1, newVal);
            }
        } catch (final Exception ignored) {

        }

        try {
            final String newVal = secureStore.getStringValue(StorageField.kCertProduction_Backup_2);
            if (!certProduction_Backup_2.equals(newVal)) {
                secureStore.setCertData(StorageField.kCertProduction_Backup_2, newVal);
            }
        } catch (final Exception ignored) {

        }

        try {
            final String newVal = secureStore.getStringValue(StorageField.kCertNonProduction);
            if (!certNonProduction.equals(newVal)) {
                secureStore.setCertData(StorageField.kCertNonProduction, newVal);
            }
        } catch (final Exception ignored) {

        }

        try {
            final String newVal = secureStore.getStringValue(StorageField.kCertNonProduction_Backup_1);
            if (!certNonProduction_Backup_1.equals(newVal)) {
                secureStore.setCertData(StorageField.kCertNonProduction_Backup_1, newVal);
            }
        } catch (final Exception ignored) {

        }

        try {
            final String newVal = secureStore.getStringValue(StorageField.kCertNonProduction_Backup_2);
            if (!certNonProduction_Backup_2.equals(newVal)) {
                secureStore.setCertData(StorageField.kCertNonProduction_Backup_2, newVal);
            }
        } catch (final Exception ignored) {

        }
    }

    /**
     * Checks seven tables in a fixed order and returns false at the first field where
     * getSdkConfigString differs from getRawString. StorageException from a read propagates, and
     * tryOpenDatabase turns it into a rollback.
     */
    private boolean verifyAllMagicWords()
            throws StorageException {
        StorageField field = StorageField.kSdkConfigDataMagicWord;
        String defaultValue = secureStore.getSdkConfigString(field);
        String storedValue = secureStore.getRawString(field);

        if (!defaultValue.equals(storedValue)) {
            return false;
        }

        field = StorageField.kRegistrationDataMagicWord;
        defaultValue = secureStore.getSdkConfigString(field);
        storedValue = secureStore.getRawString(field);

        if (!defaultValue.equals(storedValue)) {
            return false;
        }

        field = StorageField.kFileDataMagicWord;
        defaultValue = secureStore.getSdkConfigString(field);
        storedValue = secureStore.getRawString(field);

        if (!defaultValue.equals(storedValue)) {
            return false;
        }

        field = StorageField.kBleConfigDataMagicWord;
        defaultValue = secureStore.getSdkConfigString(field);
        storedValue = secureStore.getRawString(field);

        if (!defaultValue.equals(storedValue)) {
            return false;
        }

        field = StorageField.kDeviceInfoDataMagicWord;
        defaultValue = secureStore.getSdkConfigString(field);
        storedValue = secureStore.getRawString(field);

        if (!defaultValue.equals(storedValue)) {
            return false;
        }

        field = StorageField.kCertDataMagicWord;
        defaultValue = secureStore.getSdkConfigString(field);
        storedValue = secureStore.getRawString(field);

        if (!defaultValue.equals(storedValue)) {
            return false;
        }

        field = StorageField.kLcMessageDataMagicWord;
        defaultValue = secureStore.getSdkConfigString(field);
        storedValue = secureStore.getRawString(field);

        if (!defaultValue.equals(storedValue)) {
            return false;
        }

        return true;
    }

    /**
     * Same check limited to the three tables initSdkTables opens: config, files and LC messages.
     */
    private boolean verifyMagicWords()
            throws StorageException {
        StorageField field = StorageField.kSdkConfigDataMagicWord;
        String defaultValue = secureStore.getSdkConfigString(field);
        String storedValue = secureStore.getRawString(field);

        if (!defaultValue.equals(storedValue)) {
            return false;
        }


        field = StorageField.kFileDataMagicWord;
        defaultValue = secureStore.getSdkConfigString(field);
        storedValue = secureStore.getRawString(field);

        if (!defaultValue.equals(storedValue)) {
            return false;
        }


        field = StorageField.kLcMessageDataMagicWord;
        defaultValue = secureStore.getSdkConfigString(field);
        storedValue = secureStore.getRawString(field);

        if (!defaultValue.equals(storedValue)) {
            return false;
        }


        return true;
    }

    /**
     * Loads the stored key material of a table into the keystore.
     */
    private void loadTableKeys(TableId id)
            throws ManagerException {
        StorageField iv;
        StorageField encryptedKey;
        StorageField version;
        StorageField seed;

        // Same slot ids as storeTableKeys, plus 0x04 to 0x06 for the cert, BLE and device-info
        // tables, which this class only ever loads.
        int keystoreId;
        try {
            switch (id) {
                case TABLE_SDK_CONFIG:
                    iv = StorageField.kSdkConfigDataIv;
                    encryptedKey = StorageField.kSdkConfigDataKey;
                    version = StorageField.kSdkConfigDataKeyVersion;
                    seed = StorageField.kSdkConfigDataTableSecret;
                    keystoreId = 0x01;
                    break;
                case TABLE_REGISTRATION:
                    iv = StorageField.kRegistrationDataIv;
                    encryptedKey = StorageField.kRegistrationDataKey;
                    version = StorageField.kRegistrationDataKeyVersion;
                    seed = StorageField.kRegistrationDataTableSecret;
                    keystoreId = 0x02;
                    break;
                case TABLE_FILES:
                    iv = StorageField.kFileDataIv;
                    encryptedKey = StorageField.kFileDataKey;
                    version = StorageField.kFileDataKeyVersion;
                    seed = StorageField.kFileDataTableSecret;
                    keystoreId = 0x03;
                    break;
                case TABLE_BLE_CONFIG:
                    iv = StorageField.kBleConfigDataIv;
                    encryptedKey = StorageField.kBleConfigDataKey;
                    version = StorageField.kBleConfigDataKeyVersion;
                    seed = StorageField.kBleConfigDataTableSecret;
                    keystoreId = 0x05;
                    break;
                case TABLE_CERT_DATA:
                    iv = StorageField.kCertDataIv;
                    encryptedKey = StorageField.kCertDataKey;
                    version = StorageField.kCertDataKeyVersion;
                    seed = StorageField.kCertDataTableSecret;
                    keystoreId = 0x04;
                    break;
                case TABLE_DEVICE_INFO:
                    iv = StorageField.kDeviceInfoDataIv;
                    encryptedKey = StorageField.kDeviceInfoDataKey;
                    version = StorageField.kDeviceInfoDataKeyVersion;
                    seed = StorageField.kDeviceInfoDataTableSecret;
                    keystoreId = 0x06;
                    break;
                case TABLE_LC_MESSAGES:
                    iv = StorageField.kLcMessageDataIv;
                    encryptedKey = StorageField.kLcMessageDataKey;
                    version = StorageField.kLcMessageDataKeyVersion;
                    seed = StorageField.kLcMessageDataTableSecret;
                    keystoreId = 0x07;
                    break;
                default:
                    SdkStatus status = CoreUtils.createError(ResultCode.GENERAL_ERROR, "Error");
                    throw new ManagerException(status);
            }

            // The stored IV becomes the nonce for both keystore calls below.
            byte[] nonce = secureStore.getSdkConfigBytes(iv);
            byte[] secret;
            // A ready channel gets an empty secret, matching storeTableKeys, which stores no
            // secret in that case.
            if (keystore.isReady()) {
                secret = new byte[0];
            } else {
                secret = secureStore.getSdkConfigRaw(seed);
            }

            // Connected channel: the secret and nonce are checked with verify. Otherwise the
            // version is read (its result is unused) and the encrypted key is sent along with the
            // secret and nonce.
            if (keystore.isConnected()) {
                keystore.verify(keystoreId, secret, nonce);
            } else {
                secureStore.getSdkConfigIntValue(version);
                byte[] enc = secureStore.getSdkConfigRawBytes(encryptedKey);
                keystore.sendSecure(keystoreId, secret, nonce, enc);
            }
        } catch (Exception e) {
            SdkStatus status = CoreUtils.createErrorWithCause(ResultCode.GENERAL_ERROR, "Error", e);
            throw new ManagerException(status, e);
        }
    }

    /**
     * For each of the three tables: if it is absent, it is cleared, keys are created and defaults
     * written; if present, its keys are loaded. The result is the magic-word check, so a mismatch
     * makes tryOpenDatabase roll back.
     */
    private boolean initSdkTables()
            throws ManagerException {
        if (!secureStore.hasTable(TableId.TABLE_SDK_CONFIG)) {
            secureStore.clearTable(TableId.TABLE_SDK_CONFIG);
            storeTableKeys(TableId.TABLE_SDK_CONFIG);
            setDefaultValues(TableId.TABLE_SDK_CONFIG);
        } else {
            loadTableKeys(TableId.TABLE_SDK_CONFIG);
        }

        if (!secureStore.hasTable(TableId.TABLE_FILES)) {
            secureStore.clearTable(TableId.TABLE_FILES);
            storeTableKeys(TableId.TABLE_FILES);
            setDefaultValues(TableId.TABLE_FILES);
        } else {
            loadTableKeys(TableId.TABLE_FILES);
        }

        // A new LC message table has its messages and entries cleared first, then gets an "index0"
        // entry; failure to write that entry is ignored.
        if (!secureStore.hasTable(TableId.TABLE_LC_MESSAGES)) {
            secureStore.clearLcMessages();
            secureStore.clearTableEntries(TableId.TABLE_LC_MESSAGES);
            try {
                secureStore.setTableKeyValue(TableId.TABLE_LC_MESSAGES, "index0", "val2");
            } catch (Exception ignored) {

            }
            storeTableKeys(TableId.TABLE_LC_MESSAGES);
            setDefaultValues(TableId.TABLE_LC_MESSAGES);
        } else {
            loadTableKeys(TableId.TABLE_LC_MESSAGES);
        }

        if (!verifyMagicWords()) {
            return false;
        }

        return true;
    }

    /**
     * Config, BLE, device-info and cert tables are only loaded here, never created, so they must
     * already exist or loadTableKeys throws and the transaction rolls back. Registration, files
     * and LC messages are created when absent.
     */
    private boolean initAllTables()
            throws ManagerException {
        loadTableKeys(TableId.TABLE_SDK_CONFIG);

        if (!secureStore.hasTable(TableId.TABLE_REGISTRATION)) {
            secureStore.clearTable(TableId.TABLE_REGISTRATION);
            // Keys are stored and then loaded at once, so the keystore holds them before
            // setTableDefaults writes into the new table.
            storeTableKeys(TableId.TABLE_REGISTRATION);

            loadTableKeys(TableId.TABLE_REGISTRATION);

            setTableDefaults(TableId.TABLE_REGISTRATION);
        } else {
            loadTableKeys(TableId.TABLE_REGISTRATION);
        }

        if (!secureStore.hasTable(TableId.TABLE_FILES)) {
            secureStore.clearTable(TableId.TABLE_FILES);
            storeTableKeys(TableId.TABLE_FILES);

            loadTableKeys(TableId.TABLE_FILES);

            setTableDefaults(TableId.TABLE_FILES);
        } else {
            loadTableKeys(TableId.TABLE_FILES);
        }

        loadTableKeys(TableId.TABLE_BLE_CONFIG);

        loadTableKeys(TableId.TABLE_DEVICE_INFO);
        loadTableKeys(TableId.TABLE_CERT_DATA);

        if (!secureStore.hasTable(TableId.TABLE_LC_MESSAGES)) {
            secureStore.clearLcMessages();
            secureStore.clearTableEntries(TableId.TABLE_LC_MESSAGES);
            storeTableKeys(TableId.TABLE_LC_MESSAGES);

            loadTableKeys(TableId.TABLE_LC_MESSAGES);
            try {
                secureStore.setTableKeyValue(TableId.TABLE_LC_MESSAGES, "index0", "val2");
            } catch (Exception ignored) {

            }
            setTableDefaults(TableId.TABLE_LC_MESSAGES);
        } else {
            loadTableKeys(TableId.TABLE_LC_MESSAGES);
        }

        // If any of the seven magic words mismatches, false is returned before the version fixes
        // below run.
        if (!verifyAllMagicWords()) return false;

        // A version that cannot be read is set to 1. A device-info table lacking a version
        // therefore ends up at 1 and passes through the OS-type reset below.
        try {
            secureStore.getSdkConfigInt(StorageField.kCertDataVersion);
        } catch (Exception e) {
            secureStore.setSdkConfigIntValue(StorageField.kCertDataVersion, 1);
        }

        try {
            secureStore.getSdkConfigInt(StorageField.kDeviceInfoDataVersion);
        } catch (Exception e) {
            secureStore.setSdkConfigIntValue(StorageField.kDeviceInfoDataVersion, 1);
        }

        // device info tables of version 1 get their OS type reset
        if (secureStore.getSdkConfigInt(StorageField.kDeviceInfoDataVersion) == 1) {
            setLogLevel(OsType.UNKNOWN);
            secureStore.setSdkConfigIntValue(StorageField.kDeviceInfoDataVersion, 2);
        }

        return true;
    }

    /**
     * Wipes every table so the second tryOpenDatabase attempt in openStorage takes the create
     * paths.
     */
    private void resetDatabase() {
        secureStore.clearTables();
    }

    /**
     * NONE maps to NoProtectionKeyStore, SW_PROTECTION and NO_PROTECTION to SwProtectedKeyStore,
     * and HW_PROTECTION and OS_PROTECTION to AndroidKeyStoreCipher. Any other category, such as
     * UNKNOWN, throws. The channel is opened for CORE usage before it is returned.
     */
    private SecureChannel createKeystore(SecurityCategory category)
            throws SecureChannelException {
        SecureChannel store;
        switch (category) {
            case NONE:
                store = new NoProtectionKeyStore();
                break;
            case SW_PROTECTION:
            case NO_PROTECTION:
                store = new SwProtectedKeyStore();
                break;
            case HW_PROTECTION:
            case OS_PROTECTION:
                store = new AndroidKeyStoreCipher();
                break;
            default:
                throw new SecureChannelException("Unable to init keystore");
        }

        store.open(category, KeystoreUsage.CORE);
        return store;
    }

    /**
     * Reads the legacy RSSI under "rssi", then "RSSI", and passes the parsed integer to
     * setTimeout. A missing or non-numeric value is caught by the outer catch, which only calls
     * getStatus on SDK exceptions and throws InitException only if that call throws, so the
     * power-level step still runs.
     */
    private void loadBleSettings() throws InitException {
        String rssi = null;
        try {
            try {
                rssi = database.getBleValue("rssi");
            } catch (LegacyDatabaseException ignored) {
            }

            if (rssi == null) {
                rssi = database.getBleValue("RSSI");
            }

            if (rssi == null) {
                throw new LegacyDatabaseException("RSSI Value not found");
            } else {
                int val = Integer.parseInt(rssi);
                deviceController.setTimeout(val);

                try {
                    logDebug("Converted RSSI Value " + val);
                } catch (Exception ignored) {
                }
            }
        } catch (Exception e) {
            try {
                if (e instanceof SdkBaseException) {
                    ((SdkBaseException) e).getStatus();
                }
            } catch (Exception ex) {
                throw new InitException(ex);
            }
        }

        // The power level is looked up under "powerlevel", then "POWERLEVEL". The switch is
        // case-sensitive: "medium" maps to MEDIUM and goes to setCommandHandler, while "MEDIUM"
        // throws. Every failure in this block is ignored.
        String power = null;
        try {
            try {
                power = database.getBleValue("powerlevel");
            } catch (LegacyDatabaseException ignored) {
            }

            if (power == null) {
                power = database.getBleValue("POWERLEVEL");
            }

            if (power == null) {
                throw new LegacyDatabaseException("Power level value not found");
            } else {
                telmerex.sdk.api.model.Priority powerLevel;

                switch (power) {
                    case "high":
                        powerLevel = telmerex.sdk.api.model.Priority.HIGH;
                        break;
                    case "medium":
                        powerLevel = telmerex.sdk.api.model.Priority.MEDIUM;
                        break;
                    case "low":
                        powerLevel = telmerex.sdk.api.model.Priority.LOW;
                        break;
                    case "ultralow":
                        powerLevel = telmerex.sdk.api.model.Priority.ULTRALOW;
                        break;
                    default:
                        throw new LegacyDatabaseException("Power level value not valid: " + power);
                }

                deviceController.setCommandHandler(powerLevel);

                logDebug("Converted BLE Output Power " + powerLevel);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Copies legacy values: a non-null GCM token sets push type GCM and the API key (failures
     * ignored). The registered flag, wallet instance id and Base64-encoded device id are then
     * copied, and any failure there becomes InitException. Transport config is finally set to
     * (true, false).
     */
    private void loadSettings() throws InitException {
        try {
            try {
                final String token = database.getGcmToken();
                if (token != null) {
                    setPushType(PushType.GCM);
                    setApiKey(token);
                }
            } catch (ManagerException | LegacyDatabaseException ignored) {
            }

            try {
                setSyncEnabled(database.isRegistered());
            } catch (LegacyDatabaseException e) {
                throw new InitException(e);
            }

            try {
                setDeviceSerial(database.getWalletInstanceId());
            } catch (ManagerException | LegacyDatabaseException e) {
                throw new InitException(e);
            }

            try {
                setDeviceId(CoreUtils.encodeBase64(database.getDeviceId()));
            } catch (ManagerException | LegacyDatabaseException e) {
                throw new InitException(e);
            }

            setTransportConfig(new RfInterfaces(true, false));
        } catch (Exception e) {
            throw new InitException(e);
        }
    }

    private void logDebug(final String message) {
        CoreUtils.logDebug("StorageManager", message);
    }

    /**
     * Stored through setMobileAppId and read back by getTimestamp; -1 is the default for a new
     * table.
     */
    public void setLastUpdate(long timeStamp) throws StorageException {
        secureStore.setMobileAppId(timeStamp);
    }

    /**
     * Adds a file to the internal storage.
     *
     * @param file: The file to be processed
     * @throws StorageException returns the exception
     */
    public void insertEntry(final SdkFile file) throws StorageException {
        secureStore.saveFiles(file);
    }

    public void setConnectionConfig(final RfInterfaces interfaces) throws StorageException {
        secureStore.setCapabilities(interfaces);
    }

    public void setBleMode(String mode) throws StorageException {
        secureStore.setBleRole(mode);
    }

    /**
     * Two attempts: if the first fails, every table is wiped so the second recreates what it can.
     * Example: a table failing its magic-word check rolls back, gets cleared, and is rebuilt on
     * retry. If both attempts fail, a ManagerException is thrown.
     */
    public void openStorage(SecurityCategory category) throws ManagerException {
        if (!tryOpenDatabase(category)) {
            resetDatabase();
            if (!tryOpenDatabase(category)) {
                SdkStatus status = CoreUtils.createError(ResultCode.GENERAL_ERROR, "Unable to init database");
                throw new ManagerException(status);
            }
        }
    }

    public void setDeviceId(final String id) throws StorageException {
        // Sets the device id field. getStatus reads it back, while getDeviceId reads the push
        // token.
        secureStore.setDeviceId(id);
    }

    public void setDeviceSerial(String id) throws StorageException {
        // Stored as the mobile instance id, which getCloudId reads back.
        secureStore.setMobileInstanceId(id);
    }

    public void clearAll() {
        // Clears only the files and registration data; certificates, device info and LC messages
        // stay.
        secureStore.clearFilesAndRegistration();
    }

    public void setProtection(SecurityCategory category) throws StorageException {
        secureStore.setDeviceInfoSecurityCategory(category);
    }

    public void setPhoneModel(final String model) throws StorageException {
        secureStore.setPhoneModel(model);
    }

    public void setFirmwareVersion(final String version) throws StorageException {
        secureStore.setOsVersion(version);
    }

    public void closeDatabase() {
        // Clears the in-memory flag and resets the legacy device-info conversion flag; a failure
        // in the legacy call is ignored.
        dirty = false;
        try {
            database.setUpdateDeviceInfoConverted(false);
        } catch (Exception ignored) {
        }
    }

    public void setDeviceName(final String vendor) throws StorageException {
        secureStore.setPhoneVendor(vendor);
    }

    public void setApiKey(final String key) throws StorageException {
        // Stored as the push token, which getDeviceId returns.
        secureStore.setPushToken(key);
    }

    public void setAccountId(final String id) throws StorageException {
        // Stored as the SDK version, which getUserId returns.
        secureStore.setSdkVersion(id);
    }

    /**
     * Returns the stored push type.
     *
     * @return PushType
     * @throws StorageException returns the stackTrace
     */
    public PushType getPushType() throws StorageException {
        return secureStore.getPushType();
    }

    public JSONArray getTableRows() throws StorageException {
        return secureStore.loadLcMessages();
    }

    public int getRetryCount() throws StorageException {
        // Returns the stored RSSI value that setTxPower writes.
        return secureStore.getRssi();
    }

    public ArrayList<SdkFile> getPendingEntries() throws StorageException {
        // Loads every stored file from the secure store.
        return secureStore.loadFiles();
    }

    public String getUserId() throws StorageException {
        return secureStore.getSdkVersion();
    }

    public Priority getRegion() throws StorageException {
        return secureStore.getBlePowerLevel();
    }

    public RfInterfaces getBleParams() throws StorageException {
        return secureStore.getCapabilities();
    }

    public SecurityCategory getProtectionLevel() {
        // The in-memory category chosen by init(), unlike the two stored categories read below.
        return protectionLevel;
    }

    public SecurityCategory getKeystoreLevel() throws StorageException {
        // The device-info category, which tryOpenDatabase sets to UNKNOWN when it cannot be read.
        return secureStore.getDeviceInfoSecurityCategory();
    }

    public SecurityCategory getStoredLevel() throws StorageException {
        // The current category written by setCurrentSecurityCategory, and the first value init()
        // reads.
        return secureStore.getSecurityCategory();
    }

    public boolean isDatabaseOk() {
        return databaseOk;
    }

    public int getVersion() throws StorageException {
        // Returns the LC message count, not a schema version.
        return secureStore.getLcMessageCount();
    }

    public boolean isDirty() {
        return dirty;
    }

    public String getStatus() throws StorageException {
        // Returns the stored device id written by setDeviceId.
        return secureStore.getDeviceId();
    }

    public void init() throws ManagerException {
        //OPEN SECURE STORE
        secureStore = new SecureStorage(context);
        // The store is opened and switched to its table set before any category read, because the
        // stored category lives in those tables.
        secureStore.open();

        //CHECK KEY-VALUE-PAIRS FROM SDK
        boolean hasNewConfig = secureStore.isSdkConfigPresent();

        //SET TABLES DEPENDING ON KEY-VALUE-PAIRS
        secureStore.switchStorage(hasNewConfig);

        //READ STORED SECURITY CATEGORY
        SecurityCategory category;
        boolean categoryDefined;
        // A failed read means no category is stored: UNKNOWN is used and categoryDefined stays
        // false, so the chosen category is persisted after the tables open.
        try {
            category = getStoredLevel();
            categoryDefined = true;
        } catch (Exception e) {
            category = SecurityCategory.UNKNOWN;
            categoryDefined = false;
        }

        //IF NO CATEGORY DEFINED UP UNTIL NOW, SET AUTOMATIC
        if (category == SecurityCategory.UNKNOWN) {
            // With new config keys present the category is NONE; otherwise the no-protection
            // keystore supplies one.
            if (hasNewConfig) {
                category = SecurityCategory.NONE;
            } else {
                //no category stored yet -> derive one from the keystore
                category = new NoProtectionKeyStore().getSessionInfo();
            }
        }

        //initialize secure channel
        initKeystore(category);

        //init necessary tables
        if (category == SecurityCategory.NONE) {
            // For NONE, config and registration keys are loaded before the transaction opens; the
            // isRegistered result is not used.
            loadTableKeys(TableId.TABLE_SDK_CONFIG);
            loadTableKeys(TableId.TABLE_REGISTRATION);
            secureStore.isRegistered();
        }

        // Set before openStorage because the default writers persist this field.
        protectionLevel = category;

        //open database with correct category
        openStorage(category);

        // A stored UNKNOWN counts as defined, so in that case the chosen category is used in
        // memory but not written back.
        if (!categoryDefined) {
            secureStore.setCurrentSecurityCategory(category);
        }

        // Runs on every init after the tables open, refreshing the six certificate slots.
        syncCertificates();


        try {
            // OLD STORE
            database = new LegacyDatabase(context, "helix.db", 1);
            database.openDatabase();

            if (!database.isNeedsSetup() && database.getStorageConverted() == 0) {
                databaseOk = true;
            } else {
                databaseOk = false;
            }
        } catch (final Exception ignored) {
            databaseOk = false;
        }

        // A device-info conversion flag of 0 marks the manager dirty.
        if (database.getUpdateDeviceInfoConverted() == 0) {
            dirty = true;
        }
    }

    public boolean isFirstRun() throws StorageException {
        // Returns the stored registered flag that setSyncEnabled writes.
        return secureStore.isRegistered();
    }

    public int getCounter() throws StorageException {
        // Counts all stored LC messages; getTableVersion counts those within the given table.
        return secureStore.countLcMessages();
    }

    public long getTimestamp() throws StorageException {
        return secureStore.getMobileAppId();
    }

    public String getCloudId() throws StorageException {
        return secureStore.getMobileInstanceId();
    }

    /**
     * Parses the primary and both backup non-production certificates in that order, so on success
     * the array has exactly three elements. A read failure propagates as StorageException.
     */
    public Certificate[] getNonProductionCerts() throws StorageException {
        final List<Certificate> certs = new ArrayList<>();

        certs.add(CoreUtils.parseCertificate(secureStore.getCertData(StorageField.kCertNonProduction)));
        certs.add(CoreUtils.parseCertificate(secureStore.getCertData(StorageField.kCertNonProduction_Backup_1)));
        certs.add(CoreUtils.parseCertificate(secureStore.getCertData(StorageField.kCertNonProduction_Backup_2)));

        return certs.toArray(new Certificate[0]);
    }

    public int getTableVersion(final int table) throws StorageException {
        return secureStore.countLcMessagesWithin(table);
    }

    public OsType getLogLevel() throws StorageException {
        return secureStore.getOsType();
    }

    public String getAppKey() throws StorageException {
        // Returns the stored phone model.
        return secureStore.getPhoneModel();
    }

    public String getSalt() throws StorageException {
        // Returns the stored OS version.
        return secureStore.getOsVersion();
    }

    public String getSecret() throws StorageException {
        // Returns the stored phone vendor.
        return secureStore.getPhoneVendor();
    }

    /**
     * A no-op unless init() found an unconverted, usable legacy database. hasError is cleared only
     * when BLE settings, settings, timestamp and card conversion all finish. Each file insert
     * failure is skipped on its own. No exception leaves this method.
     */
    public void syncEntries(long timestamp) {
        if (!databaseOk) {
            return;
        }

        boolean hasError = true;
        try {
            loadBleSettings();
            loadSettings();
            setLastUpdate(timestamp);

            final List<RawCertEntry> rawEntries = database.loadCards();
            final List<SdkFile> converted = convertEntries(rawEntries);
            for (SdkFile f : converted) {
                try {
                    insertEntry(f);
                } catch (ManagerException ignored) {
                }
            }

            hasError = false;
        } catch (Exception ignored) {

        }

        try {
            // Success marks the legacy storage converted, sets dirty and the device-info
            // conversion flag, then drops the legacy tables. Failure disables sync and marks the
            // storage unconverted, so later runs see the data as not migrated.
            if (!hasError) {
                database.setStorageConverted(true);
                try {
                    dirty = true;
                    database.setUpdateDeviceInfoConverted(true);
                } catch (Exception ignored) {

                }

                dropTempTables();
            } else {
                setSyncEnabled(false);
                database.setStorageConverted(false);
            }
        } catch (Exception ignored) {

        }

    }

    /**
     * Same as getNonProductionCerts for the three production slots, in primary, backup 1, backup 2
     * order.
     */
    public Certificate[] getProductionCerts() throws StorageException {
        final List<Certificate> certs = new ArrayList<>();

        certs.add(CoreUtils.parseCertificate(secureStore.getCertData(StorageField.kCertProduction)));
        certs.add(CoreUtils.parseCertificate(secureStore.getCertData(StorageField.kCertProduction_Backup_1)));
        certs.add(CoreUtils.parseCertificate(secureStore.getCertData(StorageField.kCertProduction_Backup_2)));

        return certs.toArray(new Certificate[0]);
    }

    public String getDeviceId() throws StorageException {
        // Returns the push token, not the value setDeviceId writes.
        return secureStore.getPushToken();
    }

    public void setRegion(Priority regions) throws StorageException {
        // Stored as the BLE power level that getRegion returns.
        secureStore.setBlePowerLevel(regions);
    }

    public void addEntry(final SdkFile request) throws StorageException {
        // Saves one file through saveFile.
        secureStore.saveFile(request);
    }

    public void setDeviceState(final LcMessage info) throws StorageException {
        // Saves one LC message; getTableRows returns all of them as a JSONArray.
        secureStore.saveLcMessage(info);
    }

    public void setLogLevel(final OsType status) throws StorageException {
        // Stored as the OS type; initAllTables resets it to UNKNOWN when upgrading a version-1
        // device-info table.
        secureStore.setOsType(status);
    }

    public void setPushType(final PushType type) throws StorageException {
        secureStore.setPushType(type);
    }

    public void setTransportConfig(final RfInterfaces transport) throws StorageException {
        secureStore.setRegisteredCapabilities(transport);
    }

    public void setSyncEnabled(boolean isEnabled) throws StorageException {
        // Stored as the registered flag that isFirstRun returns.
        secureStore.setRegistered(isEnabled);
    }

    public void setTxPower(final int power) throws StorageException {
        // Stored as the RSSI value that getRetryCount returns.
        secureStore.setRssi(power);
    }
}
