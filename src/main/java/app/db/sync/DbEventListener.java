/*
 * Callback contract for events on records, sessions, blobs and interface state, each call naming
 * the CommInterface involved. Session callbacks carry both file ids, the access mode, a session
 * UUID, a key and a version. onBlobChecked is the only callback that returns a value, giving its
 * caller a boolean answer.
 */
package app.db.sync;

import app.types.AddressingModeNative;
import app.types.BlobWrapper;
import app.types.CommInterface;
import app.types.InterfaceState;
import app.plugin.message.FileId;

import java.util.UUID;

public interface DbEventListener {
    void onRecordInserted(long key, AddressingModeNative addressingMode, CommInterface iface);
    void onRecordUpdated(long key, AddressingModeNative addressingMode, CommInterface iface);
    void onSessionOpened(FileId fileId1, FileId fileId2, boolean writeAccess, CommInterface iface, UUID sid, long key, long version);
    void onSessionClosed(FileId fileId1, FileId fileId2, boolean writeAccess, CommInterface iface, UUID sid, long key, long version);
    void onBlobStored(byte[] id, BlobWrapper blobWrapper, CommInterface iface, UUID uuid);
    void onBlobRequested(BlobWrapper blobWrapper, CommInterface iface, UUID uuid);
    boolean onBlobChecked(byte[] id, CommInterface iface, FileId fileId1, UUID uuid);
    void onBlobDeleted(byte[] messageId, CommInterface iface, UUID uuid);
    void onStateChanged(CommInterface iface, InterfaceState newState);
    /**
     * The parameter order differs from onRecordInserted: here the AddressingModeNative argument
     * comes second and is named key, and it is followed by an int named addressingMode.
     */
    void onRecordRemoved(long position, AddressingModeNative key, int addressingMode, CommInterface iface);
}
