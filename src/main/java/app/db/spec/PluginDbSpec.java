/*
 * Defines the per-version contract that maps logical databases, tables and keys (DbId, TableId,
 * SpecKey) to storage names and numbers, builds records and value blocks, and transforms file
 * payloads for a plugin store. Subclasses supply every mapping except database codes, which
 * getDbCode resolves the same way for all versions. bindCrypto hands a version its cipher and SQL
 * storage, and a version that uses them needs it called before it builds records or processes
 * payloads.
 */
package app.db.spec;

import app.crypto.CryptoChannel;
import app.plugin.message.FileId;
import app.plugin.message.FileSource;
import app.secure.store.PlainRecord;
import app.secure.store.SecureRecord;
import app.storage.sqlite2.SqlStorage;

public abstract  class PluginDbSpec {
    abstract String getTableCode(TableId id) throws PluginStorageException;
    abstract String getMagicWord(SpecKey codeId) throws PluginStorageException;
    abstract void bindCrypto (CryptoChannel crypto, SqlStorage store);
    abstract String getKeyName (SpecKey codeId) throws  PluginStorageException;
    abstract int getTableNumber (TableId codeId);
    abstract int getKeyNumber (SpecKey codeId) throws  PluginStorageException;
    abstract int getDataVersionNumber(SpecKey codeId);
    abstract int getMagicWordNumber(SpecKey codeId);
    abstract void encryptPayload (FileSource msg) throws PluginStorageException;
    abstract void verifyChecksum (FileSource msg) throws PluginStorageException;

    abstract SecureRecord createRecord(long key, FileId fileId1, FileId fileId2, byte[] content) throws PluginStorageException;

    abstract SecureRecord createRecordFromIds(FileId fileId1, FileId fileId2, byte[] content) throws PluginStorageException;

    abstract PlainRecord createValueBlock(SpecKey codeId, byte[] content) throws  PluginStorageException;

    /**
     * Neither shown version overrides this. The default branch throws for any DbId constant that
     * has no case here, so a new constant needs a case added.
     */
    String getDbCode(DbId codeId) throws  PluginStorageException {
        switch (codeId) {
            case DB_PLUGIN_CONFIG:
                return "FHEH";
            case DB_PLUGIN_FILES:
                return "FIZF";
            default:
                throw new PluginStorageException("ID not found");
        }
    }

    /**
     * Logical table identifiers; each version turns them into its own table name and number
     * through getTableCode and getTableNumber.
     */
    public enum TableId {
        TABLE_PLUGIN_CONFIG(0), TABLE_PLUGIN_FILES(1);

        TableId(int code) {}
    }

    public enum DbId {
        DB_PLUGIN_CONFIG(0), DB_PLUGIN_FILES(1);

        DbId(int code) {}
    }
}
