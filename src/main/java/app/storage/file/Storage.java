/*
 * Contract for a folder-backed store: init prepares the folder, then files addressed by FileId are
 * listed, read or deleted.
 */
package app.storage.file;

import android.content.Context;

import app.plugin.message.FileId;

import java.util.List;

/**
 * File storage.
 */
public interface Storage {

    List<String> list() throws StorageException;

    void init(String directoryName, Context context) throws StorageException;

    void delete(FileId fileId) throws StorageException;

    byte[] read(FileId fileId) throws StorageException;

}
