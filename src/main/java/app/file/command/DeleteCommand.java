/*
 * Handles a delete request by reading the main file name and the file list, registering all listed
 * ids as read-write requests and waiting until they are free. It then checks that the caller owns
 * the main file. deleteAll removes every listed file inside one storage transaction while the
 * connection manager is suspended, and uses deleteOne for the per-file ownership and precondition
 * checks. An InvalidFileException makes deleteFiles wait five seconds and run the whole
 * transaction again; every other failure becomes an error response.
 */
package app.file.command;

import app.ble.CommandProcessor;
import app.lc.connection.ConnectionContext;
import app.lc.connection.ConnectionManager;
import app.lc.connection.JsonResponses;
import app.lc.connection.OperationException;
import app.lc.connection.ResultCode;
import app.plugin.message.FileId;
import app.plugin.message.FileIdException;
import file.sync.FileObjectManager;
import file.sync.InvalidFileException;
import file.sync.SecureFile;
import file.sync.StorageException;
import app.util.ByteUtils;
import app.util.CodecException;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Implements command deleteFiles.
 *
 */
public class DeleteCommand extends CommandHelper {

    /** Entry point for delete command.
     *
     * @param jin JSON input object.
     * @return A JSON response object.
     */
    public static JSONObject deleteFiles(JSONObject jin, FileObjectManager fileManager, ConnectionManager connectionManager, ConnectionContext context) {
        JSONObject jout;
        try {
            FileId mainFileId;
            try {
                mainFileId = FileId.fromJson(jin.getJSONObject("mainFileName"));
                HashMap<FileId, JSONObject> fileList = parseFileList(jin);
                if (null == fileList) {
                    throw new OperationException(ResultCode.INVALID_PARAMETER, "no file list");
                }
                if (fileList.size() < 1) {
                    throw new OperationException(ResultCode.INVALID_PARAMETER, "empty fileList");
                }
                // The listed ids become this context's requests with a read-write key type.
                // waitUntilFree must return true before any file is opened, otherwise the command
                // fails with GENERAL_ERROR.
                context.setRequests(new LinkedList<FileId>(fileList.keySet()));
                context.setKeyType(CommandProcessor.KeyType.eLC_KeyType_RW);
                if (!connectionManager.waitUntilFree(context, 0.0)) {
                    throw new OperationException(ResultCode.GENERAL_ERROR, "File not accessible");
                }
                SecureFile mainFile = openFile(mainFileId, fileManager);
                // Files may only be deleted under a main file for which isOwner is true; otherwise
                // the command fails with INVALID_MAIN_OR_SUBFILE_USAGE carrying the main file's
                // name.
                if (!mainFile.isOwner()) {
                    throw new OperationException(ResultCode.INVALID_MAIN_OR_SUBFILE_USAGE,
                                                  mainFile.getFileId().toFilenameBytes());
                }
                // Reruns the whole transaction after each InvalidFileException, sleeping 5000 ms
                // between tries, and an interrupted sleep retries at once. The loop ends only when
                // deleteAll returns or throws another exception.
                for (;;) {
                    try {
                        deleteAll(mainFileId, fileList, fileManager, connectionManager);
                        break;
                    } catch (InvalidFileException ife) {
                        try {
                            Thread.sleep(5000L);
                        } catch (InterruptedException e) {
                            continue;
                        }
                    }
                }
                // Caches are cleared only after a committed delete.
                fileManager.clearCaches();
                jout = JsonResponses.successResponse("LC_DELETE_2");
            } catch (JSONException e) {
                throw new OperationException(ResultCode.INVALID_PARAMETER, e.getLocalizedMessage());
            }
        } catch (Exception e) {
            // Any failure, including JSON errors mapped to INVALID_PARAMETER above, yields an
            // error response under the same command tag as success.
            jout = JsonResponses.errorResponse("LC_DELETE_2", e);
        }
        return jout;
    }

    /**
     * Removes one listed file after two checks. Its caller id must equal the main file name, and
     * this check applies to the main file itself when it is listed. When the request supplied a
     * precondition, the stored precondition must also match it according to
     * objectManager.hashMatches.
     */
    private static void deleteOne(FileId fileName, FileId mainFileName, FileObjectManager objectManager, byte[] precondition)
    throws OperationException {
        // Deletes one file of the list.
        try {
            SecureFile subfile;
            try {
                subfile = openFile(fileName, objectManager);
                if (!subfile.getCallerId().equals(mainFileName)) {
                    throw new OperationException(ResultCode.INVALID_MAIN_OR_SUBFILE_USAGE,
                                                 subfile.getFileId().toFilenameBytes());
                }
                if (precondition != null) {
                    byte[] hashedPrecondition = subfile.getPrecondition();
                    if (!objectManager.hashMatches(hashedPrecondition, precondition)) {
                        // The error carries the stored precondition, not the supplied one.
                        throw new OperationException(ResultCode.FILE_WRONG_PRECONDITION, subfile.getPrecondition());
                    }
                }
                objectManager.removeFile(fileName);
            } catch (StorageException e) {
                try {
                    throw new OperationException(ResultCode.FILE_NOT_FOUND, fileName.toFilenameBytes());
                } catch (FileIdException e1) {
                    throw new OperationException(ResultCode.GENERAL_ERROR, e1.getLocalizedMessage());
                }
            }
        } catch (OperationException e) {
            throw e;
        } catch (Exception e) {
            throw new OperationException(ResultCode.GENERAL_ERROR, e.getLocalizedMessage());
        }
    }

    /** Deletes all files: main file and subfiles. Checks that files belong
     *  to main file and removes them.
     *
     * @param mainFileName Name of main file.
     * @param fileList List of filenames and preconditions.
     *
     * @throws OperationException Normal command failure.
     * @throws StorageException Storage failure; on InvalidFileException the caller retries.
     */
    private static void deleteAll(FileId mainFileName, HashMap<FileId, JSONObject> fileList,
                                  FileObjectManager objectManager, ConnectionManager connectionManager)
    throws OperationException, StorageException {
        try {
            // Suspends the connection manager and groups every removal between clearStorage and
            // commit, so the deletes are committed together; both exit paths lift the suspension
            // again.
            connectionManager.setSuspended(true);
            objectManager.clearStorage();
            for (Map.Entry<FileId, JSONObject> entry : fileList.entrySet()) {
                FileId fileName = entry.getKey();
                JSONObject jsonFile = entry.getValue();
                // checkNotBusy runs before each file. An exception from it aborts the loop and
                // goes to the catch below, which resets storage.
                connectionManager.checkNotBusy();
                byte[] precondition = null;
                // The optional precondition is a string decoded by ByteUtils.decode. A decode
                // failure is INVALID_PARAMETER, while a non-string value or any other problem is
                // GENERAL_ERROR.
                if (jsonFile.has("precondition")) {
                    try {
                        String jstr = jsonFile.getString("precondition");
                        if (null == jstr) {
                            throw new OperationException(ResultCode.GENERAL_ERROR, "invalid precondition object");
                        }
                        precondition = ByteUtils.decode(jstr);
                    } catch (CodecException e) {
                        throw new OperationException(ResultCode.INVALID_PARAMETER, e.getLocalizedMessage());
                    } catch (Exception e) {
                        throw new OperationException(ResultCode.GENERAL_ERROR, e.getLocalizedMessage());
                    }
                }
                deleteOne(fileName, mainFileName, objectManager, precondition);
                if (fileName.equals(mainFileName)) {
                    // The deleted main file's request is removed.
                    connectionManager.removeRequest(fileName);
                }
            }
            // Commits all delete operations.
            objectManager.flushPending();
            objectManager.commit();
            connectionManager.setSuspended(false);
        } catch (Exception e) {
            // On any failure, storage is reset with reset errors ignored, and the suspension is
            // lifted. InvalidFileException and OperationException propagate unchanged, so
            // deleteFiles can retry the former; everything else becomes GENERAL_ERROR.
            try {
                objectManager.resetStorage();
            } catch (StorageException ex) {
            }
            connectionManager.setSuspended(false);
            if (e instanceof InvalidFileException) {
                throw e;
            }
            if (e instanceof OperationException) {
                throw e;
            }
            throw new OperationException(ResultCode.GENERAL_ERROR, e.getLocalizedMessage());
        }
    }

}
