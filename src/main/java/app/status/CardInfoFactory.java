/*
 * Turns plugin-side file records into SDK model objects: toFileInfo builds an SdkFileImpl from an
 * SdkFile, and toSubFile builds a SubFileMarker from a SubFile. toFileInfo maps the deployed
 * state, copies each metadata entry into a MetadataValue, and sorts the entries into system
 * attributes keyed by parameter label and custom metadata keyed by parameter name. A few system
 * attributes are then read by fixed keys to fill display name, icon, description, the VCP flag and
 * the list of enabled transports. Both methods wrap any exception raised during conversion in a
 * FileManagerException carrying GENERAL_ERROR, with the original exception as its cause.
 */
package app.status;

import telmerex.sdk.api.model.FileAttribute;
import telmerex.sdk.api.model.FileInfo;
import telmerex.sdk.api.model.FileMarker;
import telmerex.sdk.api.model.FileStatus;
import telmerex.sdk.api.model.Transport;
import telmerex.sdk.api.model.ValueType;
import app.common.error.CoreUtils;
import app.common.error.ResultCode;
import app.file.manager.FileManagerException;
import app.plugin.request.MetaValue;
import app.plugin.request.ParamName;
import app.plugin.request.ParamReference;
import app.plugin.request.SdkFile;
import app.plugin.request.SubFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Converts card info to sdk file info
 */
public class CardInfoFactory {

    /**
     * Converts card info to file
     * @param file SdkFile
     *
     * @return FileInfo
     * @throws             FileManagerException if operation failed.
     */
    public static FileInfo toFileInfo(final SdkFile file) throws FileManagerException {
        try {
            SdkFileImpl f = new SdkFileImpl();
            switch (file.getDeployedState()) {
                case unknown: {
                    final app.plugin.message.SdkStatus error = CoreUtils.createError(ResultCode.GENERAL_ERROR, "Unknown Filestate");
                    // The catch block at the end of this method also receives this exception, so
                    // the caller gets it as the cause of a new General Error rather than directly.
                    throw new FileManagerException(error);
                }
                case available:
                    f.setState(FileStatus.AVAILABLE);
                    break;
                case deployed:
                    f.setState(FileStatus.DEPLOYED);
                    break;
                case request_add:
                    f.setState(FileStatus.REQUEST_ADD);
                    break;
                case deploy_in_progress:
                    f.setState(FileStatus.DEPLOY_IN_PROGRESS);
                    break;
                case request_remove:
                    f.setState(FileStatus.REQUEST_REMOVE);
                    break;
                case remove_in_progress:
                    f.setState(FileStatus.REMOVE_IN_PROGRESS);
                    break;
                case removed:
                    f.setState(FileStatus.REMOVED);
                    break;
                case rejected:
                    f.setState(FileStatus.REJECTED);
                    break;
            }

            f.setVersion(file.getMetadataVersion());

            // System parameters go into attributes and custom ones into metaValues; because these
            // are HashMaps, a later entry with the same key replaces an earlier one, and an entry
            // whose name is null is dropped.
            Map<String, FileAttribute> attributes = new HashMap<String, FileAttribute>();
            Map<String, FileAttribute> metaValues = new HashMap<String, FileAttribute>();
            Iterator<ParamReference> it = file.getMetadataEntries().iterator();
            while (it.hasNext()) {
                ParamReference ref = it.next();

                // Create metadata value
                MetaValue metaValue = ref.getValue();
                MetadataValue value = new MetadataValue();
                // Exactly one of the three value kinds is stored; any other value type leaves the
                // MetadataValue at its defaults of empty strings and 0.
                switch (metaValue.getValueType()) {
                    case base64Value:
                        value.setValue(metaValue.getBase64Value(), ValueType.base64Value);
                        break;
                    case longValue:
                        value.setLongValue(metaValue.getLongValue(), ValueType.longValue);
                        break;
                    case stringValue:
                        value.setValue(metaValue.getStringValue(), ValueType.stringValue);
                        break;
                }

                // Add it
                if (ref.isSystemParam()) {
                    ParamName param = ref.getSystemParam();
                    if (param != null) {
                        attributes.put(param.getLabel(), value);
                    }
                } else if (ref.isCustomParam()) {
                    String param = ref.getCustomParamName();
                    if (param != null) {
                        metaValues.put(param, value);
                    }
                }

            }

            // Order matters here: when both identifiers are present, the project id from the
            // definition identifier overwrites the one taken from the file identifier.
            if (file.getFileIdentifier() != null) {
                f.setFileId(file.getFileIdentifier().getFileId());
                f.setProjectId(file.getFileIdentifier().getProjectId());
            }
            if (file.getFileDefinitionIdentifier() != null) {
                f.setDefaultName(file.getFileDefinitionIdentifier().getFileDefinitionName());
                f.setProjectId(file.getFileDefinitionIdentifier().getProjectId());
            }
            // A missing attribute falls back to an empty string instead of null.
            if (attributes.containsKey("displayName")) {
                f.setDisplayName(attributes.get("displayName").getBase64Value());
            } else {
                f.setDisplayName("");
            }
            if (attributes.containsKey("icon")) {
                f.setIcon(attributes.get("icon").getStringValue());
            } else {
                f.setIcon("");
            }
            if (attributes.containsKey("description")) {
                f.setDescription(attributes.get("description").getBase64Value());
            } else {
                f.setDescription("");
            }
            // Only a long value above zero enables VCP; a missing attribute, 0 or a negative value
            // leaves it disabled.
            if (attributes.containsKey("vcp")
                && attributes.get("vcp").getLongValue() > 0) {
                f.setVcpEnabled(true);
            } else {
                f.setVcpEnabled(false);
            }


            // Transports are added in a fixed order with BLE first; for example
            // rfInterfaceBleEnabled 1 and rfInterfaceHceEnabled 0 give a list holding only BLE,
            // and if neither attribute is present the list is empty.
            List<Transport> enabledInterfaces = new ArrayList<Transport>(2);
            if (attributes.containsKey("rfInterfaceBleEnabled")
                && attributes.get("rfInterfaceBleEnabled").getLongValue() > 0) {
                enabledInterfaces.add(Transport.BLE);
            }
            if (attributes.containsKey("rfInterfaceHceEnabled")
                && attributes.get("rfInterfaceHceEnabled").getLongValue() > 0) {
                enabledInterfaces.add(Transport.NFC_HCE);
            }
            f.setRfInterfaces(enabledInterfaces);

            f.setMetadata(metaValues);
            f.setAutoDelete(file.isActive());
            f.setLocked(file.isProjectDefault());
            f.setTransient(file.isGlobalDefault());
            return f;
        } catch (Exception e) {
            // Any failure above, including a null field or the unknown-state error, ends here and
            // is rethrown with the original exception as its cause.
            final app.plugin.message.SdkStatus error = CoreUtils.createErrorWithCause(ResultCode.GENERAL_ERROR,
                    "General Error.",
                    e);
            throw new FileManagerException(error);
        }
    }

    /**
     * Converts card info to subfile
     * @param file SubFile
     *
     * @return FileMarker
     * @throws             FileManagerException if operation failed.
     */
    public static FileMarker toSubFile(final SubFile file) throws FileManagerException {
        try {
            SubFileMarker f = new SubFileMarker();
            // Without a file reference the marker keeps no file id and a project id of 0.
            if (file.getFile() != null) {
                f.setFileId(file.getFile().getFileId());
                f.setProjectId(file.getFile().getProjectId());
            }
            return f;
        }
        catch (Exception e) {
            final app.plugin.message.SdkStatus status = CoreUtils.createErrorWithCause(ResultCode.GENERAL_ERROR,
                                                                    "General Error.",
                                                                     e);
            throw new FileManagerException(status);
        }
    }
}
