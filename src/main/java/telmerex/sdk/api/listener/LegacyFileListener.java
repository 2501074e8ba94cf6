package telmerex.sdk.api.listener;

import telmerex.sdk.api.model.FileInfo;
import telmerex.sdk.api.model.Transport;

/**
 * Same three callbacks as the first part of FileOperationListener, without the lock and unlock
 * events.
 */
@Deprecated
public interface LegacyFileListener extends EventListener {
    /**
     * Reports that the file has been added.
     *
     * @param file      The updated file
     * @param iface     The interface type on which the file is synced.
     */
    void onFileAdded(FileInfo file, Transport iface);

    /**
     * Reports that the file has been removed.
     *
     * @param file      The updated file
     */
    void onFileRemoved(FileInfo file);

    /**
     * Reports that the file has been synced.
     *
     * @param file      The updated file.
     * @param iface     The interface type on which the file is synced.
     */
    void onFileSynced(FileInfo file, Transport iface);
}
