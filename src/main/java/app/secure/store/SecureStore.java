/*
 * Opens a plugin database protected by a CryptoChannel and moves legacy files from FileStorage
 * into it. configure must run first: it picks the channel, creates the PluginStorage and
 * FileStorage, and runs setupDatabase, wiping the tables and retrying once on failure. load then
 * imports legacy entries inside a transaction. The record methods delegate directly to
 * PluginStorage, with beginTransaction, commit and rollback mapped to index flush, reset and
 * commit calls.
 */
package app.secure.store;

import android.content.Context;

import app.types.FileManagerConfig;
import app.crypto.CryptoChannel;
import app.crypto.CryptoException;
import app.db.spec.PluginDbSpec;
import app.db.spec.PluginStorage;
import app.db.spec.PluginStorageException;
import app.db.spec.SpecKey;
import app.plugin.message.FileId;
import app.plugin.message.KeystoreUsage;
import app.plugin.message.SecurityCategory;
import app.securechannel.KeyStoreSecureChannel;
import app.securechannel.NoneSecureChannel;
import app.securechannel.SoftwareSecureChannel;
import app.storage.file.FileStorage;
import app.storage.file.Storage;
import app.util.FileStore;
import app.util.StoredBlob;
import file.sync.SecureFile;
import file.sync.StorageException;

import java.util.ArrayList;
import java.util.List;

public class SecureStore {

    private Context context;

    private PluginStorage database;

    private Storage storage;

    private CryptoChannel cipher;

    /**
     * Created only by load when legacy storage lists at least one entry, and read by importEntry.
     */
    private FileStore session;

    /**
     * Handed to initStorage. It is true before configure and for the NONE config, and false for
     * the four protection levels.
     */
    private boolean protectionEnabled;

    public SecureStore(Context context){
        this.context = context;

        this.session = null;
        this.protectionEnabled = true;
    }

    /**
     * Reloads an existing table's key material. It picks the config keys for the table, reads the
     * stored IV and secret, then either hands the stored key back to a channel that is not ready
     * or verifies against a ready one.
     */
    private void decryptTable(PluginDbSpec.TableId tbl) throws SecureStoreException
    {
        try {
            SpecKey theTable;
            SpecKey theKey;
            SpecKey theKeyVersion;
            SpecKey theSecret;

            int theId;

            switch (tbl) {
                case TABLE_PLUGIN_CONFIG:
                    theTable = SpecKey.kDbConfigIv;
                    theKey = SpecKey.kDbConfigKey;
                    theKeyVersion = SpecKey.kDbConfigKeyVersion;
                    theSecret = SpecKey.kDbConfigTableSecret;
                    theId = 10;
                    break;
                case TABLE_PLUGIN_FILES:
                    theTable = SpecKey.kPluginFilesIv;
                    theKey = SpecKey.kPluginFilesKey;
                    theKeyVersion = SpecKey.kPluginFilesKeyVersion;
                    theSecret = SpecKey.kkPluginFilesTableSecret;
                    theId = 11;
                    break;
                default:
                    throw new SecureStoreException("Error");
            }

            byte[] tableIv = database.readConfigBytes(theTable);

            byte[] secret;

            // A connected channel gets an empty secret. Otherwise the raw secret stored by
            // encryptTable is used.
            if(this.cipher.isConnected())
                secret = new byte[0];
            else
                secret = database.readConfigRaw(theSecret);

            if (!this.cipher.isReady()) {
                this.database.readConfigInt(theKeyVersion);

                byte[] key = this.database.readConfigData(theKey);
                this.cipher.sendSecure(theId, secret, tableIv, key);
            }
            else {
                this.cipher.verify(theId, secret, tableIv);
            }
        }
        catch (Exception ex)
        {
            // Every failure, including an unsupported table, reaches callers as a
            // SecureStoreException.
            throw new SecureStoreException(ex);
        }
    }

    /**
     * Migrates one legacy entry. The session blob supplies the FileId bytes and storage supplies
     * the old file. A missing blob or a read failure skips the entry silently.
     */
    private void importEntry(String entry)
    {
        FileId objId;
        byte[] oldBytes;

        try {
            StoredBlob blob = this.session.readBlob(entry);
            if (blob == null)
                return;

            byte[] bytes = blob.getBytes();

            objId = new FileId(bytes);

            oldBytes = this.storage.read(objId);
        }
        catch (Exception ex) {
            return;
        }

        try {
            SecureFile oldFile = SecureFile.fromLegacyBytes(oldBytes);

            // Only file type 0 is converted; other types stay in legacy storage.
            if (oldFile.getFileType() != 0)
                return;

            // The file id and caller id both become the legacy object id.
            oldFile.setFileIds(objId, objId);
            byte[] r = SecureFile.toBytes(oldFile);

            this.writeRecord(oldFile.getFileId(), oldFile.getCallerId(), r);
            // Deleting only after writeRecord succeeds keeps the legacy copy if the write throws.
            this.storage.delete(objId);
        }
        catch (StorageException | SecureStoreException ignored) {}
    }

    /**
     * Imports the whole list in one transaction. If the batch throws, rollback is attempted and a
     * failure in it is ignored, so this method never throws.
     */
    private void importEntries(List<String> objList)
    {
        try {
            this.beginTransaction();
            for (String obj : objList)
                importEntry(obj);
            this.commit();
        }
        catch (Exception ex)
        {
            try {
                this.rollback();
            }
            catch (PluginStorageException ignored) {}
        }
    }

    /**
     * Creates key material for a new table. It stores the channel's IV, and for a channel that is
     * not ready it stores the read key with version 1 plus a signed secret when the channel is not
     * connected. A ready channel instead stores the decrypted value as the secret.
     */
    private void encryptTable(PluginDbSpec.TableId tbl) throws SecureStoreException
    {
        try {
            SpecKey theTable;
            SpecKey theKey;
            SpecKey theKeyVersion;
            SpecKey theSecret;

            int theId;

            switch (tbl)
            {
                case TABLE_PLUGIN_CONFIG:
                    theTable = SpecKey.kDbConfigIv;
                    theKey = SpecKey.kDbConfigKey;
                    theKeyVersion = SpecKey.kDbConfigKeyVersion;
                    theSecret = SpecKey.kDbConfigTableSecret;
                    theId = 10;
                    break;
                case TABLE_PLUGIN_FILES:
                    theTable = SpecKey.kPluginFilesIv;
                    theKey = SpecKey.kPluginFilesKey;
                    theKeyVersion = SpecKey.kPluginFilesKeyVersion;
                    theSecret = SpecKey.kkPluginFilesTableSecret;
                    theId = 11;
                    break;
                default:
                    throw new SecureStoreException("Error");
            }

            byte[] tableIv = this.cipher.getKey();
            this.database.writeConfigRaw(theTable, tableIv);

            byte[] key;

            if (!this.cipher.isReady()) {
                key = this.cipher.readData();
                this.database.writeConfigBytes(theKey, key);
                this.database.writeConfigInt(theKeyVersion, 1);

                if(!this.cipher.isConnected()) {
                    byte[] enc = this.cipher.sign(theId, tableIv, key);
                    this.database.writeConfigData(theSecret, enc);
                }
            }
            else {
                key = this.cipher.decrypt(theId, tableIv);
                this.database.writeConfigData(theSecret, key);
            }
        }
        catch (Exception ex)
        {
            throw new SecureStoreException(ex);
        }
    }

    /**
     * initTable stores readConfigKey's value as the magic word, so both tables pass only when the
     * stored strings still equal what readConfigKey returns now.
     */
    private boolean verifyMagicWords() throws PluginStorageException
    {
        String stored;
        String computed;

        stored = this.database.readConfigString(SpecKey.kDbConfigMagicWord);
        computed = this.database.readConfigKey(SpecKey.kDbConfigMagicWord);

        if(!stored.equals(computed))
            return false;

        stored = this.database.readConfigString(SpecKey.kPluginFilesMagicWord);
        computed = this.database.readConfigKey(SpecKey.kPluginFilesMagicWord);

        if(!stored.equals(computed))
            return false;

        return true;
    }

    private void clearDatabase()
    {
        this.database.clearTables();
    }

    /**
     * Writes the table's magic word and data version, which is 2 for the config table and 1 for
     * the files table.
     */
    private void initTable(PluginDbSpec.TableId tbl) throws SecureStoreException
    {
        try {

            switch (tbl)
            {
                case TABLE_PLUGIN_CONFIG:
                {
                    SpecKey magicWord;
                    magicWord = SpecKey.kDbConfigMagicWord;
                    this.database.writeConfigString(magicWord, this.database.readConfigKey(magicWord));

                    SpecKey dataVersion;
                    dataVersion = SpecKey.kDbConfigDataVersion;
                    this.database.writeVersion(dataVersion, 2);
                    break;
                }
                case TABLE_PLUGIN_FILES:
                {
                    SpecKey magicWord;
                    magicWord = SpecKey.kPluginFilesMagicWord;
                    this.database.writeConfigString(magicWord, this.database.readConfigKey(magicWord));

                    SpecKey dataVersion;
                    dataVersion = SpecKey.kPluginFilesDataVersion;
                    this.database.writeVersion(dataVersion, 1);
                    break;
                }
                default:
                    throw new SecureStoreException("Error");
            }
        }
        catch (Exception ex)
        {
            throw new SecureStoreException(ex);
        }

    }

    /**
     * Reports failure as false instead of throwing, so configure can wipe the tables and retry.
     */
    private boolean setupDatabase() {

        try {
            boolean success;

            this.database.flushConfig();

            // A missing config entry marks a fresh database. Both tables get key material from
            // encryptTable before initTable writes the magic words, and an existing database is
            // decrypted instead.
            if (!this.database.hasEntry(PluginDbSpec.TableId.TABLE_PLUGIN_CONFIG)) {

                this.database.flushTable(PluginDbSpec.TableId.TABLE_PLUGIN_CONFIG);

                this.encryptTable(PluginDbSpec.TableId.TABLE_PLUGIN_CONFIG);
                this.encryptTable(PluginDbSpec.TableId.TABLE_PLUGIN_FILES);

                this.initTable(PluginDbSpec.TableId.TABLE_PLUGIN_CONFIG);
                this.initTable(PluginDbSpec.TableId.TABLE_PLUGIN_FILES);
            }
            else {
                this.decryptTable(PluginDbSpec.TableId.TABLE_PLUGIN_CONFIG);
                this.decryptTable(PluginDbSpec.TableId.TABLE_PLUGIN_FILES);
            }

            // An empty files table is cleared and seeded with three index rows, and errors while
            // seeding are ignored.
            if (!this.database.hasEntry(PluginDbSpec.TableId.TABLE_PLUGIN_FILES)) {

                this.database.clearTable(PluginDbSpec.TableId.TABLE_PLUGIN_FILES);
                this.database.clearTableData(PluginDbSpec.TableId.TABLE_PLUGIN_FILES);

                try {
                    this.database.updateTableRow(PluginDbSpec.TableId.TABLE_PLUGIN_FILES, "index0", "val0");
                    this.database.updateTableRow(PluginDbSpec.TableId.TABLE_PLUGIN_FILES, "index1","val2");
                    this.database.updateTableRow(PluginDbSpec.TableId.TABLE_PLUGIN_FILES, "index2","val0,val1");
                }
                catch (Exception ignored) {}
            }

            success = this.verifyMagicWords();
            if(!success)
                return false;

            this.database.resetConfig();

            success = this.database.migrateDatabase();

            if (!success)
                return false;
        }
        catch (Exception ex)
        {
            // commitConfig is attempted before failure is reported, and its own error is
            // swallowed.
            try {
                this.database.commitConfig();
            }
            catch (Exception ignored) {}

            return false;
        }

        return true;
    }

    /**
     * beginTransaction flushes the index, commit resets it and rollback commits it; importEntries
     * is the in-class caller of this bracket.
     */
    public void beginTransaction() throws PluginStorageException {
        this.database.flushIndex();
    }

    public void saveRecord(long serial, FileId keyA, FileId keyB, byte[] blob) throws PluginStorageException {
        this.database.saveIndexDataRecord(serial, keyA, keyB, blob);
    }

    public void configure(FileManagerConfig config) throws SecureStoreException {

        try {
            switch (config) {
                // NONE keeps protectionEnabled true. NO and SW protection use the software
                // channel, OS and HW protection use the keystore channel, and all four set
                // protectionEnabled false.
                case NONE:
                    this.cipher = new NoneSecureChannel();
                    this.cipher.open(SecurityCategory.NONE, KeystoreUsage.READER_PLUGIN);
                    this.protectionEnabled = true;
                    break;
                case NO_PROTECTION:
                    this.cipher = new SoftwareSecureChannel();
                    this.cipher.open(SecurityCategory.NO_PROTECTION, KeystoreUsage.READER_PLUGIN);
                    this.protectionEnabled = false;
                    break;
                case SW_PROTECTION:
                    this.cipher = new SoftwareSecureChannel();
                    this.cipher.open(SecurityCategory.SW_PROTECTION, KeystoreUsage.READER_PLUGIN);
                    this.protectionEnabled = false;
                    break;
                case OS_PROTECTION:
                    this.cipher = new KeyStoreSecureChannel();
                    this.cipher.open(SecurityCategory.OS_PROTECTION, KeystoreUsage.READER_PLUGIN);
                    this.protectionEnabled = false;
                    break;
                case HW_PROTECTION:
                    this.cipher = new KeyStoreSecureChannel();
                    this.cipher.open(SecurityCategory.HW_PROTECTION, KeystoreUsage.READER_PLUGIN);
                    this.protectionEnabled = false;
                    break;
                default:
                    throw new CryptoException("Error");
            }

        }
        catch (CryptoException ex) {
            throw new SecureStoreException(ex);
        }

        this.database = new PluginStorage(this.context);
        this.database.initStorage(this.protectionEnabled);
        // The storage is given the channel as its callback after initStorage and before
        // setupDatabase runs.
        this.database.setCallback(this.cipher);

        this.storage = new FileStorage();
        this.storage.init("telmerex", this.context);

        // a database that cannot be opened is wiped and set up once more
        if (!this.setupDatabase()) {
            this.clearDatabase();

            if(!this.setupDatabase())
                throw new SecureStoreException("Database not readable..abort");

        }
    }

    /**
     * Deletion is recorded through addIndexRecord, not by removing the record here.
     */
    public void deleteEntry(FileId fileId) throws PluginStorageException {
        this.database.addIndexRecord(fileId);
    }

    public void writeRecord(FileId fileId, FileId callerId, byte[] blob) throws PluginStorageException {
        this.database.saveFileRecord(fileId, callerId, blob);
    }

    public SecureRecord findRecord(FileId fileId) throws PluginStorageException {
        return this.database.loadFileRecord(fileId);
    }

    public void updateRecord(long serial, FileId keyA, FileId keyB, byte[] blob) throws PluginStorageException {
        this.database.saveDataRecord(serial, keyA, keyB, blob);
    }

    public void commit() throws PluginStorageException {
        this.database.resetIndex();
    }

    /**
     * Uses storage, so configure must run first. With an empty legacy list no session is created
     * and nothing is imported.
     */
    public void load() throws SecureStoreException {
        try {
            List<String> list = this.storage.list();
            if (list.size() != 0){
                this.session = new FileStore(this.context);
                this.importEntries(list);
            }
        }
        catch (Exception ex) {
            throw new SecureStoreException(ex);
        }
    }

    /**
     * Requires configure to have created the database, since it delegates to clearFileTable.
     */
    public void closeDatabase()
    {
        this.database.clearFileTable();
    }

    public void sync() throws PluginStorageException {
        this.database.pruneIndex();
    }

    public ArrayList<FileId> listRecords() throws SecureStoreException {
        try {
            List<String> list = this.database.listFiles();
            // An empty file list gives an empty result, and a single unparsable name aborts the
            // whole listing as a SecureStoreException.
            ArrayList<FileId> ret = new ArrayList<>(list.size());
            for (String item: list) {
                // Database file names are the encoded names of the file ids.
                ret.add(FileId.fromString(item));
            }
            return ret;
        }
        catch (Exception ex) {
            throw new SecureStoreException(ex);
        }
    }

    public void rollback() throws PluginStorageException {
        this.database.commitIndex();
    }
}
