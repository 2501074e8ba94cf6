/*
 * Version 2.3 of the spec maps tables, magic words and keys to fixed string names, builds records
 * without an IV and leaves payloads as they are. Its value blocks are keyed by the name from
 * getKeyName, while getKeyNumber always throws, so key identifiers are reached here only by name.
 * bindCrypto stores nothing, so this version works without a cipher or storage being bound.
 */
package app.db.spec;

import app.crypto.CryptoChannel;
import app.plugin.message.FileId;
import app.plugin.message.FileSource;
import app.secure.store.PlainRecord;
import app.secure.store.SecureRecord;
import app.storage.sqlite2.SqlStorage;

class PluginDbSpecV23 extends PluginDbSpec{

    @Override
    SecureRecord createRecord(long key, FileId fileId1, FileId fileId2, byte[] data) {
        // The caller's key and data pass straight through and no IV is generated, unlike in V24.
        return new SecureRecord(key, fileId1, fileId2, data);
    }

    @Override
    SecureRecord createRecordFromIds(FileId fileId1, FileId fileId2, byte[] content)  {
        // Every record built from ids alone gets key 0 in this version.
        return new SecureRecord(0L, fileId1, fileId2, content);
    }

    @Override
    PlainRecord createValueBlock(SpecKey codeId, byte[] content) throws PluginStorageException {
        // Throws for kDbConfigTableSecret and kkPluginFilesTableSecret, which getKeyName does not
        // map, so no value block can be built for those keys here.
        String name = getKeyName(codeId);
        return new PlainRecord(name, content);
    }

    /**
     * Both payload hooks leave msg untouched, so payloads handled by this version carry no
     * trailing 32-byte block of the kind V24's verifyChecksum splits off.
     */
    @Override
    void encryptPayload(FileSource msg) {
        //  in 23 we do not encrypt
    }
    @Override
    void verifyChecksum(FileSource msg) {
        // in 23 we do not perform the checksum
    }

    @Override
    String getTableCode(TableId codeId) throws PluginStorageException {
        switch (codeId) {
            case TABLE_PLUGIN_CONFIG:
                return "ROURI";
            case TABLE_PLUGIN_FILES:
                return "XUVNB";
            default:
                throw new PluginStorageException("ID not found");
        }
    }

    @Override
    String getMagicWord(SpecKey codeId) throws PluginStorageException {
        switch (codeId) {
            case kDbConfigMagicWord:
                return "SIPFU";
            case kPluginFilesMagicWord:
                return "LTOZB";
            default:
                throw new PluginStorageException("ID not found");
        }
    }

    @Override
    void bindCrypto(CryptoChannel crypto, SqlStorage store) {
        // In db23 we do not bind on crypto
    }

    @Override
    String getKeyName(SpecKey codeId) throws PluginStorageException {
        // There is no default branch; keys without a case, here the two table-secret keys, fall
        // through to the exception after the switch.
        switch (codeId){
            case kDbConfigDataVersion:
                return "XPOVP";
            case kPluginFilesDataVersion:
                return "LACQJ";
            case kDbConfigMagicWord:
                return "YTVCU";
            case kPluginFilesMagicWord:
                return "YFYVS";
            case kDbConfigIv:
                return "PGDEI";
            case kDbConfigKey:
                return "DBVTH";
            case kDbConfigKeyVersion:
                return "LHBLY";
            case kPluginFilesIv:
                return "UADKL";
            case kPluginFilesKey:
                return "ONANV";
            case kPluginFilesKeyVersion:
                return "FIJPS";
        }
        throw new PluginStorageException("ID not found");
    }

    @Override
    int getTableNumber(TableId codeId) {
        switch (codeId){
            case TABLE_PLUGIN_CONFIG:
                return 10;
            case TABLE_PLUGIN_FILES:
                return 11;
        }
        // Not reached for the two current TableId constants; a constant added later without a case
        // gets 10000 instead of an exception.
        return 10000;
    }

    @Override
    int getDataVersionNumber(SpecKey codeId) {
        switch (codeId){
            case kDbConfigDataVersion:
                return 10;
            case kPluginFilesDataVersion:
                return 11;
        }
        // Any SpecKey other than the two data-version keys, for example kDbConfigIv, yields 10000
        // here.
        return 10000;
    }

    @Override
    int getMagicWordNumber(SpecKey codeId) {
        switch (codeId){
            case kDbConfigMagicWord:
                return 10;
            case kPluginFilesMagicWord:
                return 11;
        }
        // Same fallback: only the two magic-word keys map to 10 and 11, and every other key
        // returns 10000.
        return 10000;
    }

    @Override
    int getKeyNumber(SpecKey codeId) throws PluginStorageException {
        // Always throws; createValueBlock in this version uses getKeyName, so it never calls this.
        throw new PluginStorageException(" Not implemented in V2.3");
    }

}
