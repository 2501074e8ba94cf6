/*
 * Collects device info updates and collapses them into one pending record. Each enqueue drains the
 * whole deque, merging field by field so that later non-null values override earlier ones, and
 * then puts back a single merged record. flushQueue() takes that record, and unless it is forced,
 * reduces it with DeviceInfo.diff against the current session info. If any data remains, it
 * becomes the current snapshot and is applied through setCardProfile. getCurrent() therefore fails
 * until a flush has stored something.
 */
package app.device;

import android.os.Build;

import app.common.error.CoreInterface;
import app.common.error.CoreUtils;
import app.common.error.ErrorException;
import app.common.error.ResultCode;
import app.config.DeviceInfo;
import app.plugin.message.RfInterfaces;
import app.plugin.message.SdkStatus;
import app.plugin.message.SecurityCategory;
import app.plugin.request.OsType;
import app.plugin.request.PushType;

import java.util.concurrent.LinkedBlockingDeque;

public class DeviceInfoQueue {
    // Pending device info updates
    private LinkedBlockingDeque<DeviceInfo> pending;
    // Current device info snapshot
    private DeviceInfo current;
    private CoreInterface properties;

    public DeviceInfoQueue(CoreInterface properties) {
        this.properties = properties;
        // Capacity 11 is never approached in normal use, because each enqueue leaves at most one
        // merged record behind.
        this.pending = new LinkedBlockingDeque<>(11);
        this.current = null;
    }

    /**
     * Builds a new DeviceInfo from the queue, oldest first, copying only non-null fields. For
     * example, {model A} followed by {vendor V, model B} gives {vendor V, model B}. The forced
     * flag is sticky: if any merged record is forced, the result is too. The deque is empty
     * afterwards.
     */
    private DeviceInfo mergeQueue() {
        boolean merged = false;
        DeviceInfo combined = new DeviceInfo();
        while (!this.pending.isEmpty()) {
            DeviceInfo next = this.pending.poll();
            String value = next.getPhoneVendor();
            if (value != null) {
                combined.setPhoneVendor(value);
            }
            value = next.getPhoneModel();
            if (value != null) {
                combined.setPhoneModel(value);
            }
            value = next.getPhoneOsVersion();
            if (value != null) {
                combined.setPhoneOsVersion(value);
            }
            value = next.getSdkVersion();
            if (value != null) {
                combined.setSdkVersion(value);
            }

            PushType push = next.getPushType();
            if (push != null) {
                combined.setPushType(push);
            }

            String token = next.getPushToken();
            if (token != null) {
                combined.setPushToken(token);
            }
            RfInterfaces iface = next.getInterfaces();
            if (iface != null) {
                combined.setInterfaces(iface);
            }

            OsType osType = next.getOsType();
            if (osType != null) {
                combined.setOsType(osType);
            }

            SecurityCategory status = next.getSecurityCategory();
            if (status != null) {
                combined.setSecurityCategory(status);
            }

            if (next.isForced()) {
                merged = true;
            }
        }
        if (merged) {
            combined.setForced(true);
        }
        return combined;
    }

    /**
     * Removes all on-going device information updates
     */
    public void clearQueue() {
        this.pending.clear();
    }

    /**
     * After this returns, the deque holds exactly one record that combines everything queued so
     * far with pcdRecord, pcdRecord winning on conflicts.
     */
    public void enqueue(DeviceInfo pcdRecord) {
        pending.add(pcdRecord);
        DeviceInfo merged = mergeQueue();
        pending.add(merged);
    }


    public DeviceInfo buildLocalInfo() throws DeviceInfoError {
        try {
            // Phone vendor, model and OS release come from android.os.Build, and the rest from the
            // properties provider. Any ErrorException from the provider is rethrown as
            // DeviceInfoError with the same status.
            return new DeviceInfo(Build.MANUFACTURER,
                    Build.MODEL,
                    Build.VERSION.RELEASE,
                    this.properties.getVersion(),
                    this.properties.getAppSettings(),
                    this.properties.getSerialNumber(),
                    this.properties.getChannel(),
                    OsType.ANDROID,
                    this.properties.getStatusInfo());
        } catch (ErrorException ex) {
            throw new DeviceInfoError(ex.getStatus());
        }
    }

    /**
     * pcdRecord goes to the front, so it is merged first and any value already queued overrides
     * it. This is the opposite priority to enqueue.
     */
    public void enqueueFirst(DeviceInfo pcdRecord) {
        this.pending.addFirst(pcdRecord);
        DeviceInfo merged = mergeQueue();
        pending.add(merged);
    }

    /**
     * Creates device info object for the device to connect
     */
    public DeviceInfo buildRemoteInfo() throws DeviceInfoError {
        try {
            return new DeviceInfo(this.properties.getSessionId(),
                    this.properties.getLastError(),
                    this.properties.getFirmwareVersion(),
                    this.properties.getStatus(),
                    this.properties.getAppSettings(),
                    this.properties.getSerialNumber(),
                    this.properties.getCommunicationChannel(),
                    this.properties.getSettings(),
                    this.properties.getDeviceInfo());
        } catch (ErrorException ex) {
            throw new DeviceInfoError(ex.getStatus());
        }
    }

    // Returns current device information applied to the remote device
    public DeviceInfo getCurrent() throws DeviceInfoError {
        DeviceInfo dev = this.current;
        if (dev == null) {
            // Thrown whenever no flush has yet stored a record with data.
            SdkStatus ex = CoreUtils.createError(ResultCode.GENERAL_ERROR, "device info should not be null");
            throw new DeviceInfoError(ex);
        }
        return dev;
    }

    // Applies pending device information to the remote device
    // It submits all the information gathered since the last time
    // every parameter that is different from remote device
    public void flushQueue() throws DeviceInfoError {
        // An empty queue is a no-op and leaves the current snapshot as it was.
        if (pending.isEmpty()) {
            return;
        }
        try {
            DeviceInfo combined = this.pending.poll();
            if (combined == null) {
                SdkStatus status = CoreUtils.createError(ResultCode.GENERAL_ERROR, "device info should not be null");
                throw new DeviceInfoError(status);
            }

            // Forced records skip the diff and are applied as queued, even if they match the
            // session info.
            if (!combined.isForced()) {
                combined = DeviceInfo.diff(this.properties.getSessionInfo(), combined);
            }

            // A record with no data left after the diff is dropped: current is not updated and the
            // profile is not written. The queue stays empty either way.
            if (combined.hasData()) {
                this.current = combined;
                this.properties.setCardProfile(combined);
            }
        } catch (ErrorException ex) {
            throw new DeviceInfoError(ex.getStatus());
        }
    }
}
