/*
 * Implements the CertStore hooks for a layout where records pass through a record store and a
 * secure channel. onUpdate must supply the channel and both record stores first; until then, the
 * methods that use them fail and the null pointer error is rethrown as StorageException. File and
 * message records are JSON encoded with Encoding and get an id from a record store and an IV read
 * from the channel. handleError appends a tag to file data, and reportError checks the last 32
 * bytes against a recomputed one. Fields are addressed by the numeric ids from
 * getCertificateStatus, while the string lookup getCertificateData always throws.
 */
package app.certs;

import app.common.error.CoreUtils;
import app.common.error.ResultCode;
import app.plugin.message.FileSource;
import app.plugin.message.SdkStatus;
import app.plugin.request.LcMessage;
import app.plugin.request.SdkFile;
import app.storage.manager.BlobRecord;
import app.storage.manager.Encoding;
import app.storage.manager.EncryptedRecord;
import app.storage.manager.ManagerException;
import app.storage.manager.MessageRecord;
import app.storage.sqlite.RecordStore;
import app.transport.SecureChannel;

import java.util.Arrays;

final class V24Format extends CertStore {
    /**
     * Five of the seven tables share this key; only TABLE_FILES and TABLE_LC_MESSAGES have keys of
     * their own (see getTableKey).
     */
    private static String defaultTable = "AFSPV";
    /**
     * Used both as the TABLE_FILES key and as the table that readTable adds each file record to.
     */
    private static String fileTable = "NRIVT";
    /**
     * Used both as the TABLE_LC_MESSAGES key and as the table whose size readResponse takes as the
     * next message id.
     */
    private static String lcTable = "WZBXN";

    /**
     * The three collaborators stay null until onUpdate sets them.
     */
    private RecordStore idGenerator = null;
    private RecordStore versionProvider = null;
    private SecureChannel cipher = null;

    /**
     * Reads the next buffer from the channel to serve as a record's IV. Any failure, including an
     * unset channel, becomes StorageException with GENERAL_ERROR.
     */
    private byte[] generateIv() throws StorageException {
        try {
            return this.cipher.readBuffer();
        }
        catch (Exception e) {
            SdkStatus error = CoreUtils.createErrorWithCause(ResultCode.GENERAL_ERROR, "Error", e);
            throw new StorageException(error, e);
        }
    }

    /**
     * Encodes the spec's JSON, adds the spec to the file table to get its id, and returns a record
     * with that id, a fresh IV and a remote identifier. The id is written back through
     * setTimestamp only after the JSON string was taken, so the blob reflects the spec as it was
     * before that call.
     */
    @Override
    EncryptedRecord readTable(SdkFile fileSpec) throws StorageException {
        try {
            String value = SdkFile.toJson(fileSpec).toString();
            byte[] blob = Encoding.encode(value);
            long id = this.idGenerator.addRecord(fileTable, fileSpec);
            byte[] iv = generateIv();
            String remoteIdentifier, remoteIdentifierType;
            fileSpec.setTimestamp(id);
            // A file identifier takes priority: the record is tagged FILE with that identifier's
            // encoded key, otherwise DEF with the file definition identifier's key.
            if (fileSpec.hasFileIdentifier()) {
                remoteIdentifier = fileSpec.getFileIdentifier().getEncodedKey();
                remoteIdentifierType = "FILE";
            } else {
                remoteIdentifier = fileSpec.getFileDefinitionIdentifier().getEncodedKey();
                remoteIdentifierType = "DEF";
            }
            return new EncryptedRecord(id, blob, remoteIdentifierType, remoteIdentifier, iv);
        }
        catch (Exception e) {
            SdkStatus error = CoreUtils.createErrorWithCause(ResultCode.GENERAL_ERROR, "Error", e);
            throw new StorageException(error, e);
        }
    }

    /**
     * Builds a message record whose id is the current size of the message table (a size of 5 gives
     * id 5), together with the encoded JSON, its byte length and a fresh IV.
     */
    @Override
    MessageRecord readResponse(LcMessage message) throws StorageException {
        try  {
            String value = LcMessage.toJson(message).toString();
            byte[] blob = Encoding.encode(value);
            long messageLength = blob.length;
            long messageId = this.versionProvider.getStorageSize(lcTable);
            byte[] iv = this.generateIv();
            return new MessageRecord(messageId, messageLength, blob, iv);
        }
        catch (Exception e) {
            SdkStatus error = CoreUtils.createErrorWithCause(ResultCode.GENERAL_ERROR, "Error", e);
            throw new StorageException(error, e);
        }
    }

    /**
     * Looks up the field's numeric id and pairs it with the data and a fresh channel buffer as IV.
     * A StorageException for an unmapped field is caught here too and rethrown as a new
     * GENERAL_ERROR StorageException that wraps it.
     */
    @Override
    BlobRecord checkCertificate(StorageField field, byte[] data) throws StorageException {
        try {
            int id = getCertificateStatus(field);
            // Reads the channel directly rather than through generateIv; the catch below gives the
            // same GENERAL_ERROR wrapping.
            byte[] iv = this.cipher.readBuffer();
            return new BlobRecord(id, data, iv);
        }
        catch (Exception e) {
            SdkStatus error = CoreUtils.createErrorWithCause(ResultCode.GENERAL_ERROR, "Error", e);
            throw new StorageException(error, e);
        }
    }

    /**
     * TABLE_FILES and TABLE_LC_MESSAGES get their own keys, and the other five listed tables all
     * map to defaultTable. An unlisted id throws StorageException.
     */
    @Override
    String getTableKey(TableId id) throws StorageException {
        switch (id) {
            case TABLE_SDK_CONFIG:
                return defaultTable;
            case TABLE_REGISTRATION:
                return defaultTable;
            case TABLE_FILES:
                return fileTable;
            case TABLE_BLE_CONFIG:
                return defaultTable;
            case TABLE_DEVICE_INFO:
                return defaultTable;
            case TABLE_CERT_DATA:
                return defaultTable;
            case TABLE_LC_MESSAGES:
                return lcTable;
            default:
                SdkStatus error = CoreUtils.createError(ResultCode.GENERAL_ERROR, "table not found");
                throw new StorageException(error);
        }
    }

    /**
     * Replaces the spec's data with its key bytes followed by the channel's encrypt output over
     * them, which is the form reportError takes apart. For example, a 10-byte key and a 32-byte
     * tag give a 42-byte array with the tag at bytes 10 to 41. Failures are rethrown as
     * GENERAL_ERROR, with the cause attached to the exception rather than to the status.
     */
    @Override
    void handleError(FileSource fileSpec) throws StorageException {
        try {
            byte[] blob = fileSpec.getKey();
            byte[] hash = this.cipher.encrypt(blob);
            // data followed by its integrity tag
            byte[] digest = new byte[blob.length + hash.length];
            System.arraycopy(blob, 0, digest, 0, blob.length);
            System.arraycopy(hash, 0, digest, blob.length, hash.length);
            fileSpec.setData(digest);
        } catch (Exception e) {
            SdkStatus error = CoreUtils.createError(ResultCode.GENERAL_ERROR, "Error");
            throw new StorageException(error, e);
        }
    }

    /**
     * Injects the channel and the two record stores. It must run before readTable, readResponse,
     * checkCertificate, handleError or reportError, since all of them use these.
     */
    @Override
    void onUpdate(SecureChannel cipher, RecordStore idGenerator, RecordStore versionProvider) {
        this.cipher = cipher;
        this.idGenerator = idGenerator;
        this.versionProvider = versionProvider;
    }

    /**
     * Returns version 1 for the five tables sharing defaultTable, 3 for files, 7 for messages and
     * 10000 otherwise. getCertificateSize and getCertificateFlags repeat these numbers for the
     * matching version and magic-word fields.
     */
    @Override
    int getTableVersion(TableId id) {
        switch (id) {
            case TABLE_SDK_CONFIG:
            case TABLE_REGISTRATION:
                return 1;
            case TABLE_FILES:
                return 3;
            case TABLE_BLE_CONFIG:
            case TABLE_DEVICE_INFO:
            case TABLE_CERT_DATA:
                return 1;
            case TABLE_LC_MESSAGES:
                return 7;
            default:
                return 10000;
        }
    }

    /**
     * Maps only the SDK config, file and message magic-word fields, using the same keys V23Format
     * returns for them. Any other field, including the other four magic words, throws
     * StorageException.
     */
    @Override
    String getCertificateSerial(StorageField id) throws StorageException {
        switch (id) {
            case kSdkConfigDataMagicWord:
                return "WMJYL";
            case kFileDataMagicWord:
                return "HHPHM";
            case kLcMessageDataMagicWord:
                return "FJEAI";
            default:
                SdkStatus error = CoreUtils.createError(ResultCode.GENERAL_ERROR, "error");
                throw new StorageException(error);
        }
    }

    /**
     * Reverses handleError: it splits the input into data and a trailing 32-byte tag, recomputes
     * the tag over the data and stores only the data if the two match. For example, a 42-byte
     * input gives 10 data bytes and a tag from bytes 10 to 41. An input shorter than 32 bytes
     * gives a negative array size and ends in the catch.
     */
    @Override
    void reportError(FileSource fileSpec) throws StorageException {
        try {
            byte[] digest = fileSpec.getKey();
            // the last 32 bytes hold the integrity tag of the data before them
            byte[] mac = new byte[32];
            int dataLength = digest.length - 32;
            byte[] blob = new byte[dataLength];
            System.arraycopy(digest, 0, blob, 0, digest.length - 32);
            System.arraycopy(digest, dataLength, mac, 0, 32);
            byte[] hash = this.cipher.encrypt(blob);
            // The mismatch exception is caught by the catch below, so callers get a GENERAL_ERROR
            // StorageException whose cause carries INVALID_STORAGE_DATA.
            if (!Arrays.equals(hash, mac)) {
                SdkStatus error = CoreUtils.createError(ResultCode.INVALID_STORAGE_DATA, "Error");
                throw new ManagerException(error);
            }
            // setData is reached only after the tag check passes, so a failed check never stores
            // the unverified bytes.
            fileSpec.setData(blob);
        }
        catch (Exception e) {
            SdkStatus error = CoreUtils.createError(ResultCode.GENERAL_ERROR, "Error");
            throw new StorageException(error, e);
        }
    }

    /**
     * Numeric id for each field. Per-table fields step by 5 from 100, in the table order SDK
     * config, registration, file, BLE config, device info, cert, message, with offsets IV 0,
     * version 1, key 2, magic word 3 and key version 4; for example, kFileDataKey is 100 + 5 times
     * 2 + 2 = 112. The remaining groups start at 135, 137, 200, 300, 400 and 500, every id is
     * distinct, and unlisted fields throw StorageException.
     */
    @Override
    int getCertificateStatus(StorageField id) throws StorageException {
        switch (id) {
            case kSdkConfigDataVersion:
                return 101;
            case kRegistrationDataVersion:
                return 106;
            case kFileDataVersion:
                return 111;
            case kBleConfigDataVersion:
                return 116;
            case kDeviceInfoDataVersion:
                return 121;
            case kCertDataVersion:
                return 126;
            case kLcMessageDataVersion:
                return 131;
            case kSdkConfigDataMagicWord:
                return 103;
            case kRegistrationDataMagicWord:
                return 108;
            case kFileDataMagicWord:
                return 113;
            case kBleConfigDataMagicWord:
                return 118;
            case kDeviceInfoDataMagicWord:
                return 123;
            case kCertDataMagicWord:
                return 128;
            case kLcMessageDataMagicWord:
                return 133;
            case kSdkConfigDataIv:
                return 100;
            case kRegistrationDataIv:
                return 105;
            case kFileDataIv:
                return 110;
            case kBleConfigDataIv:
                return 115;
            case kDeviceInfoDataIv:
                return 120;
            case kCertDataIv:
                return 125;
            case kLcMessageDataIv:
                return 130;
            case kSdkConfigDataKey:
                return 102;
            case kRegistrationDataKey:
                return 107;
            case kFileDataKey:
                return 112;
            case kBleConfigDataKey:
                return 117;
            case kDeviceInfoDataKey:
                return 122;
            case kCertDataKey:
                return 127;
            case kLcMessageDataKey:
                return 132;
            case kSdkConfigDataKeyVersion:
                return 104;
            case kRegistrationDataKeyVersion:
                return 109;
            case kFileDataKeyVersion:
                return 114;
            case kBleConfigDataKeyVersion:
                return 119;
            case kDeviceInfoDataKeyVersion:
                return 124;
            case kCertDataKeyVersion:
                return 129;
            case kLcMessageDataKeyVersion:
                return 134;
            case kCurrentSecurityCategory:
                return 135;
            case kSdkConfigDataTableSecret:
                return 137;
            case kRegistrationDataTableSecret:
                return 138;
            case kFileDataTableSecret:
                return 139;
            case kBleConfigDataTableSecret:
                return 140;
            case kDeviceInfoDataTableSecret:
                return 141;
            case kCertDataTableSecret:
                return 142;
            case kLcMessageDataTableSecret:
                return 143;
            case kCertProduction:
                return 500;
            case kCertProduction_Backup_1:
                return 501;
            case kCertProduction_Backup_2:
                return 502;
            case kCertNonProduction:
                return 503;
            case kCertNonProduction_Backup_1:
                return 504;
            case kCertNonProduction_Backup_2:
                return 505;
            case kIsRegistered:
                return 200;
            case kBleRegistered:
                return 201;
            case kHceRegistered:
                return 202;
            case kMobileInstanceId:
                return 203;
            case kMobileAppId:
                return 204;
            case kDeviceId:
                return 205;
            case kBleRole:
                return 300;
            case kRSSI:
                return 301;
            case kBlePowerLevel:
                return 302;
            case kPhoneVendor:
                return 400;
            case kPhoneModel:
                return 401;
            case kOsVersion:
                return 402;
            case kSdkVersion:
                return 403;
            case kPushType:
                return 404;
            case kPushToken:
                return 405;
            case kBleSupported:
                return 406;
            case kHceSupported:
                return 407;
            case kOsType:
                return 408;
            case kDeviceInfoSecurityCategory:
                return 409;
            default:
                SdkStatus error = CoreUtils.createError(ResultCode.GENERAL_ERROR, "error");
                throw new StorageException(error);
        }
    }

    /**
     * Always throws: this format has no per-field string keys, so checkCertificate goes through
     * getCertificateStatus instead.
     */
    @Override
    String getCertificateData(StorageField id) throws StorageException {
        SdkStatus error = CoreUtils.createError(ResultCode.GENERAL_ERROR, "Not implemented in V2.4");
        throw new StorageException(error);
    }

    /**
     * Mirrors getTableVersion through each table's version field (kFileDataVersion gives 3); any
     * other field gets 10000 instead of an error.
     */
    @Override
    int getCertificateSize(StorageField id) {
        switch (id) {
            case kSdkConfigDataVersion:
            case kRegistrationDataVersion:
                return 1;
            case kFileDataVersion:
                return 3;
            case kBleConfigDataVersion:
            case kDeviceInfoDataVersion:
            case kCertDataVersion:
                return 1;
            case kLcMessageDataVersion:
                return 7;
            default:
            return 10000;
        }
    }

    /**
     * Same numbers keyed by magic-word fields: 1 for the five tables sharing defaultTable, 3 for
     * files, 7 for messages and 10000 for anything else.
     */
    @Override
    int getCertificateFlags(StorageField id) {
        switch (id) {
            case kSdkConfigDataMagicWord:
            case kRegistrationDataMagicWord:
                return 1;
            case kFileDataMagicWord:
                return 3;
            case kBleConfigDataMagicWord:
            case kDeviceInfoDataMagicWord:
            case kCertDataMagicWord:
                return 1;
            case kLcMessageDataMagicWord:
                return 7;
            default:
                return 10000;
        }
    }
}
