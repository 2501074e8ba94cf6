package app.plugin.request;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import app.common.error.CoreUtils;
import telmerex.sdk.callback.SdkException;
import app.config.ConnectionType;

/**
 * LcMessage is the class which contains all data needed for exchanging messages between mobile and
 * tags
 */
public final class LcMessage {
    /**
     * These are the JSON keys written by toJson. Renaming any of them changes the wire format.
     */
    private static String storageVersionKey = "storageVersion";
    private static String lcMessageVersionKey = "lcMessageVersion";
    private static String sourceKey = "source";
    private static String destinationKey = "destination";
    private static String dataKey = "data";
    private static String fileInfoKey = "fileInfo";
    private static String fileNameKey = "fileName";
    private static String mobileAppIdKey = "mobileAppId";
    private static String mobileAppInstanceIdKey = "mobileAppInstanceId";
    private static String rfInterfaceKey = "rfInterface";

    private int lcMessageVersion;
    private int storageVersion;
    private DeviceRole source;
    private EndpointType destination;
    private byte[] data;
    private long mobileAppId;
    ConnectionType rfInterface;
    String mobileAppInstanceId;
    FileName fileInfo;

    /**
     * Constructor for LC Message
     *
     * @param storageVersion    Version ID for the storage
     * @param lcMessageVersion  Version ID for the LC message
     * @param source            Source of the LC message
     * @param destination       Destination of the LC message
     * @param fileInfo          File Name details
     * @param mobileAppId       ID of the Mobile Application
     * @param mobileAppInstanceId Instance of the mobile application
     * @param rfInterface Interface to be used by the LC message
     * @param data              Byte data of the message
     */
    public LcMessage(int storageVersion, int lcMessageVersion, DeviceRole source,
                     EndpointType destination, FileName fileInfo, long mobileAppId,
                     String mobileAppInstanceId, ConnectionType rfInterface, byte[] data) {
        this.storageVersion = storageVersion;
        this.lcMessageVersion = lcMessageVersion;
        this.source = source;
        this.destination = destination;
        this.fileInfo = fileInfo;
        this.mobileAppId = mobileAppId;
        this.mobileAppInstanceId = mobileAppInstanceId;
        // The data is copied on the way in, and getData copies it on the way out. A null data
        // argument throws NullPointerException here, so the null check in toJson never fires for
        // constructed messages.
        this.data = data.clone();
        this.rfInterface = rfInterface;
    }


    /**
     * Helper Function to convert an LC message into a JSONObject
     *
     * @param msg LCMessage to be transformed into a JSONObject
     * @return JSONObject
     * @throws JSONException
     */
    public static JSONObject toJson(LcMessage msg) throws JSONException {
        JSONObject lcMsgJson = new JSONObject();

        lcMsgJson.put(storageVersionKey, msg.getStorageVersion());
        lcMsgJson.put(lcMessageVersionKey, msg.getLcMessageVersion());
        lcMsgJson.put(sourceKey, msg.getSource());
        lcMsgJson.put(destinationKey, msg.getDestination());
        lcMsgJson.put(mobileAppIdKey, msg.getMobileAppId());
        lcMsgJson.put(mobileAppInstanceIdKey, msg.getMobileAppInstanceId());

        String rfInterfaceName = "UNKNOWN";
        // A null rfInterface makes this switch throw NullPointerException. Any connection type
        // other than BLE or HCE is written as "UNKNOWN".
        switch(msg.getRfInterface()) {
            case BLE:
                rfInterfaceName = "BLE";
                break;
            case HCE:
                rfInterfaceName = "HCE";
                break;
        }
        lcMsgJson.put(rfInterfaceKey, rfInterfaceName);

        // fileInfo is optional. When it is present it is nested as fileInfo.fileName instead of
        // being placed directly under fileInfo.
        if (msg.getFileInfo() != null) {
            JSONObject nameObj = FileName.toJson(msg.getFileInfo());
            JSONObject fileInfoJson = new JSONObject();
            fileInfoJson.put(fileNameKey, nameObj);
            lcMsgJson.put(fileInfoKey, fileInfoJson);
        }

        // Add data in base64 if there is any
        byte[] data = msg.getData();
        if (data != null) {
            try {
                lcMsgJson.put(dataKey, CoreUtils.encodeBase64(data));
            } catch (SdkException e) {
                throw new JSONException(e.getStatus().toString());
            }
        } else {
            throw new JSONException("Data must not be null");
        }

        return lcMsgJson;
    }

    /**
     * Getter for Data in the LC Message
     *
     * @return Data represented as a Byte Array
     */
    public byte[] getData() {
        return data.clone();
    }

    /**
     * Getter for Destination of the LC Message
     *
     * @return EndpointType of the destination
     */
    public EndpointType getDestination() {
        return destination;
    }

    /**
     * Getter for FileName details
     *
     * @return FileName details
     */
    public FileName getFileInfo() {
        return fileInfo;
    }

    /**
     * Getter for Mobile App Id
     *
     *
     * @return Id of the mobile application
     */
    public long getMobileAppId() {
        return mobileAppId;
    }

    /**
     * Getter for Mobile App Instance Id
     *
     *
     * @return Id of the mobile application instance
     */
    public String getMobileAppInstanceId() {
        return mobileAppInstanceId;
    }

    /**
     * Getter for LC message Version
     *
     * @return version of the LC message
     */
    public int getLcMessageVersion() {
        return lcMessageVersion;
    }

    /**
     * Getter for RF interface used by the LC message
     *
     * @return RfInterface used by the LC message
     */
    public ConnectionType getRfInterface() {
        return rfInterface;
    }

    /**
     * Getter for Source of the LC Message
     *
     * @return DeviceRole for LC Message source
     */
    public DeviceRole getSource() {
        return source;
    }

    /**
     * Getter for Storage Version
     *
     * @return version of the storage
     */
    public int getStorageVersion() {
        return storageVersion;
    }

    /**
     * Function to compare two LCMessages
     *
     * @param o Object to compare LC Message to
     * @return boolean that is true if o is the same as LC Message
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || o.getClass() != LcMessage.class) {
            return false;
        }

        LcMessage lcMessage = (LcMessage) o;

        // Only source, destination, data, fileInfo and the app ids are compared; the versions and
        // rfInterface are ignored, which matches what hashCode uses.
        if (this.source != lcMessage.getSource()) {
            return false;
        }

        if (this.destination != lcMessage.getDestination()) {
            return false;
        }


        if (!Arrays.equals(this.data, lcMessage.getData())) {
            return false;
        }


        if (this.fileInfo == null) {
            if (lcMessage.getFileInfo() != null) {
                return false;
            }
        } else if (!this.fileInfo.equals(lcMessage.getFileInfo())) {
            return false;
        }


        if (this.mobileAppId != lcMessage.getMobileAppId()) {
            return false;
        }

        // A null mobileAppInstanceId equals only another null one, which matches hashCode.
        if (this.mobileAppInstanceId == null ? lcMessage.getMobileAppInstanceId() != null
                : !this.mobileAppInstanceId.equals(lcMessage.getMobileAppInstanceId())) {
            return false;
        }

        return true;
    }

    /**
     * Function to get hashCode for LC Message
     *
     * @return int that is the hashCode
     */
    @Override
    public int hashCode() {
        // A null source or destination throws NullPointerException here.
        int result = (source.hashCode() + 11129) * 31 + destination.hashCode();
        result = (31 * result + (data != null ? Arrays.hashCode(data) : 0));
        result = (31 * result + (fileInfo != null ? fileInfo.hashCode() : 0));
        result = (31 * result + Long.valueOf(mobileAppId).hashCode());
        result = (31 * result + (mobileAppInstanceId != null ? mobileAppInstanceId.hashCode() : 0));
        return result;
    }

    /**
     * Function to get String representation of LC Message
     *
     * @return String that is representation of LC Message
     */
    @Override
    public String toString() {
        // Only the data length is shown, not the bytes themselves.
        return "LC Message with " + data.length + " bytes, source: " + source + " / destination: "
                + destination;
    }
}
