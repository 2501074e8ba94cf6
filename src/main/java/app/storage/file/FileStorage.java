package app.storage.file;

import android.content.Context;

import app.plugin.message.FileId;
import app.plugin.message.FileIdException;
import app.secure.store.SecureStoreException;

import app.util.ByteUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileStorage implements Storage {

    // Attributes
    private String folderPath;


    /**
     * Constructor.
     */
    public FileStorage() {

    }

    /**
     * Create the data storage folder in the file system.
     * @param folderPath Path
     */
    private void createFolder(String folderPath) throws StorageException {

        // An existing directory is reused as is; only a missing path is created, including any
        // missing parents.
        File folder = new File(folderPath);
        if (!folder.exists()) {
            if (!folder.mkdirs()) {
                throw new StorageException("Error while creating folder on filesystem");
            }
        }

        // Checked after creation too, so a plain file already at this path fails init instead of
        // being used as the folder.
        if (!folder.isDirectory()) {
            throw new StorageException("Folder name already taken by a file");
        }
    }

    /**
     * Delete a file in the data storage folder in the file system.
     * @param folderPath Path of the data storage folder
     * @param filename Name of the file
     * @see java.io.File#delete()
     */
    private void deleteFile(String folderPath, String filename) throws StorageException {

        // The NullPointerException catch turns a null folderPath, from calling before init, into a
        // StorageException.
        try {
            String path = folderPath + "/" + filename;
            File file = new File(path);

            if (!file.exists()) {
                throw new StorageException("File not found");
            }

            if (file.isDirectory()) {
                throw new StorageException("File is a directory");
            }

            // The boolean result of delete is ignored, so a file that exists but cannot be removed
            // raises no error.
            file.delete();
        } catch (NullPointerException e) {
            throw new StorageException(e);
        }
    }

    /**
     * Read the file from the disk (folder)
     * @param folderPath Path of the data storage folder
     * @param filename Name of the file
     * @return The byte array from the file contents.
     */
    private byte[] readFile(String folderPath, String filename) throws StorageException {
        // folderPath is null until init runs, which would give a path beginning with "null/".
        String path = folderPath + "/" + filename;
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(path);
            // reads up to the available size and keeps only the bytes actually read
            int availableSize = fileInputStream.available();
            // Sized from available(), so the whole file is read only if the stream reports its
            // full length up front.
            byte[] fileContent = new byte[availableSize];
            int countOfBytesRead = fileInputStream.read(fileContent, 0, availableSize);
            // Trims the buffer to the count actually read; read returns -1 on an empty file at end
            // of stream, which copyOf rejects with an exception.
            return Arrays.copyOf(fileContent, countOfBytesRead);

        } catch (FileNotFoundException e) {
            throw new StorageException("Unable to open file on filesystem", e);
        } catch (IOException e) {
            throw new StorageException("Unable to read file on filesystem", e);
        } finally {
            // A failure to close replaces any result or exception from the try block with a close
            // error.
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (IOException e) {
                throw new StorageException("Unable to close file on filesystem", e);
            }
        }
    }

    /**
     * Retrieve a list of the stored file names.
     *
     * @param folderPath Path of the data storage folder
     * @return A list of all file names
     * @see java.io.File#list()
     * @throws StorageException in case the given {@code folderPath} is not a folder.
     */
    private String[] listFolder(String folderPath) throws StorageException {
        try {
            File folder = new File(folderPath);

            // Throws a SecureStoreException that the catch below wraps, so callers always see a
            // StorageException.
            if (!folder.isDirectory()) {
                throw new SecureStoreException("Unable to inventory folder");
            }

            // File.list can still return null on an I/O error, which list() turns into an empty
            // result.
            String[] result = folder.list();
            return result;
        } catch (Exception e) {
            throw new StorageException(e);
        }
    }
    
    // Interface Methods

    /**
     * Get the list of all file names from the file system (folder), m.f. {@link #listFolder(String)}.
     * @return List of appropriate filenames.
     * @see #listFolder(String)
     */
    @Override
    public List<String> list() throws StorageException {

        String[] names = listFolder(folderPath);

        // A null listing becomes an empty list, so callers never receive null.
        if (names == null) {
            return new ArrayList<>(0);
        } else {
            final List<String> result = new ArrayList<>(names.length);

            for (String element : names) {
                result.add(element);
            }

            return result;
        }
    }

    /**
     * Set parameters and create the folder.
     * @param folderName Name of the folder
     * @param context Application context
     */
    @Override
    public void init(String folderName, Context context) throws StorageException {
        StringBuilder sb = new StringBuilder();
        // The folder sits under the app's private files directory, e.g. "<filesDir>/msgs" for
        // folderName "msgs".
        sb.append(context.getFilesDir());
        sb.append('/');
        sb.append(folderName);
        this.folderPath = sb.toString();

        createFolder(folderPath);
    }

    /**
     * Delete a file in the folder, m.f. {@link #deleteFile(String, String)}.
     * @param fileId Id of the file
     * @throws StorageException in case the file name cannot be found.
     * @see #deleteFile(String, String)
     */
    @Override
    public void delete(FileId fileId) throws StorageException {
        try {
            // The file name is the UTF-8 text of the id's filename bytes; read uses the same
            // conversion, so both address the same file.
            String filename = ByteUtils.toUtf8Bytes(fileId.toFilenameBytes());

            deleteFile(folderPath, filename);
        } catch (FileIdException e) {
            throw new StorageException(e);
        }
    }

    /**
     * Read the file from the folder, m.f. {@link #readFile(String, String)}.
     * @param fileId Id of the file
     * @return The byte content of the file
     * @see #readFile(String, String)
     */
    @Override
    public byte[] read(FileId fileId) throws StorageException {
        try {
            String filename = ByteUtils.toUtf8Bytes(fileId.toFilenameBytes());

            return readFile(folderPath, filename);
        } catch (FileIdException e) {
            throw new StorageException(e);
        }
    }
}
