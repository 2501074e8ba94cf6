/*
 * Implements the CertStore hooks with fixed lookup tables and plain UTF-8 JSON records, and keeps
 * no state of its own. Each table and each listed storage field maps to a fixed string key, and
 * unlisted fields throw StorageException with GENERAL_ERROR. Records carry no IV: readTable keys
 * file records by the spec's title, and readResponse gives every message id 0. checkCertificate
 * relies on the string lookup getCertificateData, while the numeric getCertificateStatus always
 * throws. Both error hooks do nothing, so file data is written and read back without an integrity
 * tag.
 */
package app.certs;

import app.common.error.CoreUtils;
import app.common.error.ResultCode;
import app.plugin.message.FileSource;
import app.plugin.message.SdkStatus;
import app.plugin.request.LcMessage;
import app.plugin.request.SdkFile;
import app.storage.manager.BlobRecord;
import app.storage.manager.EncryptedRecord;
import app.storage.manager.MessageRecord;

final class V23Format extends CertStore {
    /**
     * Serializes the file spec to JSON and returns its UTF-8 bytes keyed by the spec's title. Any
     * failure, including an unsupported charset, is rethrown as StorageException with
     * GENERAL_ERROR and the original cause.
     */
    @Override
    EncryptedRecord readTable(SdkFile fileSpec) throws StorageException {
        try {
            // refreshTitle runs first, so the JSON and the title read below are both taken after
            // it has run.
            fileSpec.refreshTitle();
            byte[] blob = SdkFile.toJson(fileSpec).toString().getBytes("UTF-8");
            return new EncryptedRecord(fileSpec.getTitle(), blob);
        }
        catch (Exception e) {
            SdkStatus error = CoreUtils.createErrorWithCause(ResultCode.GENERAL_ERROR, "Error", e);
            throw new StorageException(error, e);
        }
    }

    /**
     * Wraps the message JSON as UTF-8 bytes in a MessageRecord with id 0, the byte count as length
     * and an empty fourth array; for example, 20 bytes of JSON give the record (0, 20, bytes, []).
     */
    @Override
    MessageRecord readResponse(LcMessage message) throws StorageException {
        try  {
            String value = LcMessage.toJson(message).toString();
            byte[] blob = value.getBytes("UTF-8");
            return new MessageRecord(0L, blob.length, blob, new byte[0]);
        }
        catch (Exception e) {
            SdkStatus error = CoreUtils.createErrorWithCause(ResultCode.GENERAL_ERROR, "Error", e);
            throw new StorageException(error, e);
        }
    }

    /**
     * Pairs the data, passed through as given, with the field's key from getCertificateData, so a
     * field missing from that table throws StorageException before any record is built.
     */
    @Override
    BlobRecord checkCertificate(StorageField field, byte[] data) throws StorageException {
        String serial = getCertificateData(field);
        return new BlobRecord(serial, data);
    }

    /**
     * Maps each listed table to its fixed key. An unlisted TableId reaches default and throws
     * StorageException, and a null id throws NullPointerException from the enum switch.
     */
    @Override
    String getTableKey(TableId id) throws StorageException {
        switch (id) {
            case TABLE_SDK_CONFIG:
                return "JDRJK";
            case TABLE_REGISTRATION:
                return "LHTEG";
            case TABLE_FILES:
                return "TPBYN";
            case TABLE_BLE_CONFIG:
                return "HVGAO";
            case TABLE_DEVICE_INFO:
                return "RUNWC";
            case TABLE_CERT_DATA:
                return "JPXBG";
            case TABLE_LC_MESSAGES:
                return "OWPAC";
            default:
                SdkStatus error = CoreUtils.createError(ResultCode.GENERAL_ERROR, "table not found");
                throw new StorageException(error);
        }
    }

    /**
     * No-op: the file source is left as it is, so no integrity tag is added on write.
     */
    @Override
    void handleError(FileSource value) {
    }

    /**
     * Returns a fixed version per table and 10000 for any unlisted table. The same numbers
     * reappear in getCertificateSize and getCertificateFlags for that table's version and
     * magic-word fields; for example, TABLE_BLE_CONFIG, kBleConfigDataVersion and
     * kBleConfigDataMagicWord all give 5.
     */
    @Override
    int getTableVersion(TableId id) {
        switch (id) {
            case TABLE_SDK_CONFIG:
                return 1;
            case TABLE_REGISTRATION:
                return 2;
            case TABLE_FILES:
                return 3;
            case TABLE_BLE_CONFIG:
                return 5;
            case TABLE_DEVICE_INFO:
                return 6;
            case TABLE_CERT_DATA:
                return 4;
            case TABLE_LC_MESSAGES:
                return 7;
            default:
                return 10000;
        }
    }

    /**
     * Second key lookup, covering only the seven magic-word fields. Its keys differ from those
     * getCertificateData returns for the same fields (kSdkConfigDataMagicWord gives WMJYL here and
     * TOLYM there), so the choice of lookup changes the key.
     */
    @Override
    String getCertificateSerial(StorageField id) throws StorageException {
        switch (id) {
            case kSdkConfigDataMagicWord:
                return "WMJYL";
            case kRegistrationDataMagicWord:
                return "RYIBO";
            case kFileDataMagicWord:
                return "HHPHM";
            case kBleConfigDataMagicWord:
                return "YNCRK";
            case kDeviceInfoDataMagicWord:
                return "BEXKM";
            case kCertDataMagicWord:
                return "IXPZN";
            case kLcMessageDataMagicWord:
                return "FJEAI";
            default:
                SdkStatus error = CoreUtils.createError(ResultCode.GENERAL_ERROR, "error");
                throw new StorageException(error);
        }
    }

    /**
     * No-op counterpart of handleError: data is read back with no tag to strip or check.
     */
    @Override
    void reportError(FileSource fileSpec) {
    }

    /**
     * Always throws StorageException, so numeric field ids are unavailable in this format;
     * checkCertificate uses the string keys from getCertificateData instead.
     */
    @Override
    int getCertificateStatus(StorageField id) throws StorageException {
        SdkStatus error = CoreUtils.createError(ResultCode.GENERAL_ERROR, "Not implemented in V2.3");
        throw new StorageException(error);
    }

    /**
     * Main field-to-key table. It covers the version, magic-word, IV, key and key-version fields
     * of all seven tables, plus the certificate slots and the registration, BLE and device info
     * fields. The table-secret fields are absent, so they fall to default and throw
     * StorageException, as does any other unlisted field.
     */
    @Override
    String getCertificateData(StorageField id) throws StorageException {
        switch (id) {
            case kSdkConfigDataVersion:
                return "CDVHX";
            case kRegistrationDataVersion:
                return "WSMMZ";
            case kFileDataVersion:
                return "TSRIU";
            case kBleConfigDataVersion:
                return "YONUT";
            case kDeviceInfoDataVersion:
                return "ZNWRW";
            case kCertDataVersion:
                return "BOFAJ";
            case kLcMessageDataVersion:
                return "YBTKZ";
            case kSdkConfigDataMagicWord:
                return "TOLYM";
            case kRegistrationDataMagicWord:
                return "NJRLJ";
            case kFileDataMagicWord:
                return "VVZMW";
            case kBleConfigDataMagicWord:
                return "YMKXY";
            case kDeviceInfoDataMagicWord:
                return "QTJQP";
            case kCertDataMagicWord:
                return "TYVEI";
            case kLcMessageDataMagicWord:
                return "ZXTAF";
            case kSdkConfigDataIv:
                return "VZZGG";
            case kRegistrationDataIv:
                return "GBDEJ";
            case kFileDataIv:
                return "GNMUQ";
            case kBleConfigDataIv:
                return "YBHEY";
            case kDeviceInfoDataIv:
                return "OMXXQ";
            case kCertDataIv:
                return "XLMUM";
            case kLcMessageDataIv:
                return "NJSGS";
            case kSdkConfigDataKey:
                return "FNCXI";
            case kRegistrationDataKey:
                return "LDDAB";
            case kFileDataKey:
                return "HLZGL";
            case kBleConfigDataKey:
                return "SSCVY";
            case kDeviceInfoDataKey:
                return "EATIO";
            case kCertDataKey:
                return "FILCM";
            case kLcMessageDataKey:
                return "MVPPR";
            case kSdkConfigDataKeyVersion:
                return "FSKSV";
            case kRegistrationDataKeyVersion:
                return "FFHBZ";
            case kFileDataKeyVersion:
                return "OYRDM";
            case kBleConfigDataKeyVersion:
                return "DBIYD";
            case kDeviceInfoDataKeyVersion:
                return "YZIRQ";
            case kCertDataKeyVersion:
                return "ZZATF";
            case kLcMessageDataKeyVersion:
                return "ZGUKU";
            case kCurrentSecurityCategory:
                return "FEFLA";
            case kCertProduction:
                return "UZWEW";
            case kCertProduction_Backup_1:
                return "AOSMK";
            case kCertProduction_Backup_2:
                return "FCMCZ";
            case kCertNonProduction:
                return "FIYJZ";
            case kCertNonProduction_Backup_1:
                return "CEASO";
            case kCertNonProduction_Backup_2:
                return "KMQUI";
            case kIsRegistered:
                return "FBOAO";
            case kBleRegistered:
                return "HLSJL";
            case kHceRegistered:
                return "IKOZH";
            case kMobileInstanceId:
                return "UWXTR";
            case kMobileAppId:
                return "TXXGD";
            case kDeviceId:
                return "RZCGT";
            case kBleRole:
                return "FHZOD";
            case kRSSI:
                return "CCWFM";
            case kBlePowerLevel:
                return "CDTRZ";
            case kPhoneVendor:
                return "TQSCU";
            case kPhoneModel:
                return "FPUIB";
            case kOsVersion:
                return "NIAPE";
            case kSdkVersion:
                return "IGSPQ";
            case kPushType:
                return "QBQDJ";
            case kPushToken:
                return "HUEJX";
            case kBleSupported:
                return "UEJZW";
            case kHceSupported:
                return "XXAHE";
            case kOsType:
                return "LXQNF";
            case kDeviceInfoSecurityCategory:
                return "TQMPA";
            default:
                SdkStatus error = CoreUtils.createError(ResultCode.GENERAL_ERROR, "error");
                throw new StorageException(error);
        }
    }

    /**
     * Returns each table's version for that table's version field, matching getTableVersion
     * (kFileDataVersion gives 3, like TABLE_FILES); every other field gets 10000.
     */
    @Override
    int getCertificateSize(StorageField id) {
        switch (id) {
            case kSdkConfigDataVersion:
                return 1;
            case kRegistrationDataVersion:
                return 2;
            case kFileDataVersion:
                return 3;
            case kBleConfigDataVersion:
                return 5;
            case kDeviceInfoDataVersion:
                return 6;
            case kCertDataVersion:
                return 4;
            case kLcMessageDataVersion:
                return 7;
            default:
            return 10000;
        }
    }

    /**
     * Same numbers as getCertificateSize but keyed by magic-word fields; for example,
     * kCertDataMagicWord gives 4, like TABLE_CERT_DATA. Any other field returns 10000 rather than
     * throwing.
     */
    @Override
    int getCertificateFlags(StorageField id) {
        switch (id) {
            case kSdkConfigDataMagicWord:
                return 1;
            case kRegistrationDataMagicWord:
                return 2;
            case kFileDataMagicWord:
                return 3;
            case kBleConfigDataMagicWord:
                return 5;
            case kDeviceInfoDataMagicWord:
                return 6;
            case kCertDataMagicWord:
                return 4;
            case kLcMessageDataMagicWord:
                return 7;
            default:
                return 10000;
        }
    }
}
