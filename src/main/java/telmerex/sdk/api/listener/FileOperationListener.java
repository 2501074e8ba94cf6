package telmerex.sdk.api.listener;

import telmerex.sdk.api.model.FileInfo;
import telmerex.sdk.api.model.FileMarker;
import telmerex.sdk.api.model.Transport;

/**
 * Extends the legacy file callbacks with lock and unlock events that carry a FileMarker.
 */
public interface FileOperationListener extends EventListener {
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

    /**
     * Reports that the file has been locked.
     *
     * @param marker    The file marker.
     * @param file      The updated file.
     * @param iface     The interface type on which the file is synced.
     */
    void onFileLocked(FileMarker marker, FileInfo file, Transport iface);

    /**
     * Reports that the file has been unlocked.
     *
     * @param marker    The file marker.
     * @param file      The updated file.
     * @param iface     The interface type on which the file is synced.
     */
    void onFileUnlocked(FileMarker marker, FileInfo file, Transport iface);
}
