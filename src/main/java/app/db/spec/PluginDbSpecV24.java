/*
 * Version 2.4 of the spec keys tables and values by number, attaches a newly drawn random IV to
 * every record and value block, and adds or checks a cipher-derived trailer on file payloads.
 * bindCrypto must run first: generateIv sizes the IV from the bound cipher's key,
 * createRecordFromIds asks the bound storage for the record key, and both payload hooks call the
 * cipher. Failures from either collaborator, including the null fields before binding, surface as
 * PluginStorageException. getKeyName always throws, so identifiers go through getKeyNumber.
 */
package app.db.spec;

import app.crypto.CryptoChannel;
import app.plugin.message.FileId;
import app.plugin.message.FileSource;
import app.secure.store.PlainRecord;
import app.secure.store.SecureRecord;
import app.storage.sqlite2.SqlStorage;

import java.security.SecureRandom;
import java.util.Arrays;

class PluginDbSpecV24 extends PluginDbSpec{

    private static String configTableName = "ZKZNF";
    private static String filesTableName = "OAJCO";
    private CryptoChannel cipher = null;
    private SqlStorage keyStore = null;
    /**
     * One static SecureRandom, shared by all instances, fills every IV.
     */
    private static final SecureRandom ivRandom = new SecureRandom();

    /**
     * The IV is as long as the cipher's key, so a 32-byte key yields a 32-byte IV; with no cipher
     * bound the call fails and is rethrown as PluginStorageException.
     */
    private byte[] generateIv () throws PluginStorageException {
        try {
            byte[] iv = new byte[cipher.getKey().length];
            ivRandom.nextBytes(iv);
            return iv;
        } catch (Exception e) {
            throw new  PluginStorageException(e);
        }
    }


    @Override
    SecureRecord createRecord(long key, FileId fileId1, FileId fileId2, byte[] data) throws PluginStorageException {
        try {
            // Each call draws a new IV, so two records with the same key and data still carry
            // different IVs.
            byte[] iv = generateIv();
            return new SecureRecord(key, data, fileId1, fileId2, iv);
        } catch (Exception e) {
            throw new  PluginStorageException(e);
        }
    }

    @Override
    SecureRecord createRecordFromIds(FileId fileId1, FileId fileId2, byte[] content) throws PluginStorageException {
        try {
            // The record key comes from the bound storage for the files table and this pair of
            // ids, instead of the fixed 0 used by V23.
            long number = keyStore.estimateSize(filesTableName,fileId1,fileId2);

            return createRecord(number, fileId1, fileId2, content);
        } catch (Exception e) {
            throw new  PluginStorageException(e);
        }
    }


    @Override
    PlainRecord createValueBlock(SpecKey codeId, byte[] content) throws PluginStorageException {
        try {
            // Throws for a key that getKeyNumber does not map before any IV is drawn.
            int name = getKeyNumber(codeId);
            byte[] iv = generateIv();
            return new PlainRecord(name, content, iv);
        } catch (Exception e) {
            throw new  PluginStorageException(e);
        }
    }

    // Appends the checksum computed over the payload to its end
    @Override
    void encryptPayload(FileSource msg) throws PluginStorageException {
        try {
            // The bytes from getKey are kept as a prefix and the cipher output is appended; a
            // 16-byte input with 32 bytes of cipher output gives 48 bytes written back through
            // setData.
            byte[] key = msg.getKey();
            byte[] baseKey = cipher.encrypt(key);
            byte[] fullKey = new byte[key.length + baseKey.length];
            System.arraycopy(key, 0, fullKey, 0, key.length);
            System.arraycopy(baseKey, 0, fullKey, key.length, baseKey.length);
            msg.setData(fullKey);
        } catch (Exception e) {
            throw new PluginStorageException(e);
        }
    }

    // Splits off the trailing 32-byte checksum, verifies it and keeps only the payload
    @Override
    void verifyChecksum(FileSource msg) throws PluginStorageException {
        try {
            byte[] key = msg.getKey();
            // The trailer length is fixed at 32, so this matches what encryptPayload appended only
            // when the cipher output is 32 bytes long; an input shorter than 32 bytes makes the
            // array size negative and ends as PluginStorageException.
            byte[] hash = new byte[32];
            // For a 48-byte input the first 16 bytes become the payload and bytes 16 to 47 the
            // stored trailer.
            byte[] uuid = new byte[key.length - hash.length];
            System.arraycopy(key, 0, uuid, 0, key.length - hash.length);
            System.arraycopy(key, uuid.length, hash, 0, hash.length);
            // The prefix goes through the same cipher call as in encryptPayload, so the check
            // passes only if the same cipher is bound and it gives the same output for the same
            // input.
            byte[] calculatedHash = cipher.encrypt(uuid);
            if (!Arrays.equals(calculatedHash, hash)) {
                throw new PluginStorageException("Invalid checksum");
            }
            // Only the prefix is written back, so after a successful check msg no longer holds the
            // trailer.
            msg.setData(uuid);
        } catch (Exception e) {
            throw new PluginStorageException(e);
        }
    }

    @Override
    String getTableCode(TableId codeId) throws PluginStorageException {
        switch (codeId) {
            case TABLE_PLUGIN_CONFIG:
                return configTableName;
            case TABLE_PLUGIN_FILES:
                return filesTableName;
            default:
                throw new PluginStorageException("ID not found");
        }
    }

    @Override
    String getMagicWord(SpecKey codeId) throws PluginStorageException {
        switch (codeId) {
            case kDbConfigMagicWord:
                return "IYCAM";
            case kPluginFilesMagicWord:
                return "DNBKP";
            default:
                throw new PluginStorageException("ID not found");
        }
    }

    @Override
    void bindCrypto(CryptoChannel crypto, SqlStorage store) {
        // Stores both collaborators for later calls; calling again replaces them.
        cipher = crypto;
        keyStore = store;
    }

    @Override
    String getKeyName(SpecKey codeId) throws PluginStorageException {
        throw new PluginStorageException(" Not implemented in V2.4");
    }

    @Override
    int getDataVersionNumber(SpecKey codeId) {
        switch (codeId){
            case kDbConfigDataVersion:
                return 10;
            case kPluginFilesDataVersion:
                return 11;
        }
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
        return 10000;
    }

    @Override
    int getTableNumber(TableId codeId) {
        switch (codeId){
            case TABLE_PLUGIN_CONFIG:
                return 10;
            case TABLE_PLUGIN_FILES:
                return 11;
        }
        return 10000;
    }

    @Override
    int getKeyNumber(SpecKey codeId) throws PluginStorageException {
        // Each of the twelve SpecKey constants gets a distinct number from 100 to 111, so the
        // exception after the switch is reached only by a constant added later without a case.
        switch (codeId){
            case kDbConfigDataVersion:
                return 100;
            case kPluginFilesDataVersion:
                return 101;
            case kDbConfigMagicWord:
                return 110;
            case kPluginFilesMagicWord:
                return 111;
            case kDbConfigTableSecret:
                return 102;
            case kkPluginFilesTableSecret:
                return 103;

            case kDbConfigIv:
                return 104;
            case kDbConfigKey:
                return 105;
            case kDbConfigKeyVersion:
                return 106;

            case kPluginFilesIv:
                return 107;
            case kPluginFilesKey:
                return 108;
            case kPluginFilesKeyVersion:
                return 109;
        }
        throw new PluginStorageException("ID not found");
    }

}
