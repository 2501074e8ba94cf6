/*
 * Handles a deploy request that writes a main file and its subfiles in one storage transaction.
 * loadFileList turns the JSON entries into SecureFile objects and fills the static fields.
 * deployFiles then registers all ids as read-write requests, waits for them, and checks the
 * ownership and preconditions of the main file and each subfile against what is stored. It then
 * calls commitDeploy, retrying after five seconds whenever that throws InvalidFileException. A
 * successful response lists the name and precondition of each deployed file.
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

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Implements command deployFiles.
 *
 */
public class DeployCommand extends CommandHelper {

    /**
     * Shared static state filled by loadFileList and read by deployFiles and commitDeploy;
     * deployFiles is synchronized so deploy calls do not overwrite each other's values.
     */
    private static FileId mainFileName = null;
    /**
     * Stays null when the request does not list the main file; in that case commitDeploy saves
     * only subfiles.
     */
    private static SecureFile mainFile = null;
    /**
     * Listed files other than the main file, in request order.
     */
    private static LinkedList<SecureFile> subFiles = null;
    /**
     * Ids of every listed entry, the main file included, used as the connection context's
     * requests.
     */
    private static LinkedList<FileId> fileNames = null;

    /** Returns info about the newly deployed file.
     *
     * @param file The created file object.
     * @return A JSON object containing file details.
     * @throws OperationException If the details can not be encoded.
     */
    private static JSONObject describeFile(SecureFile file) throws OperationException {
        // Any failure, including the codec error already wrapped in the inner catch, leaves as
        // GENERAL_ERROR, because the outer catch rewraps it with its message.
        JSONObject info = new JSONObject();
        try {
            info.put("fileName", FileId.toJson(file.getFileId()));
            try {
                info.put("precondition", ByteUtils.encode(file.getPrecondition()));
            } catch (CodecException e) {
                throw new OperationException(ResultCode.GENERAL_ERROR, e.getLocalizedMessage());
            }
            return info;
        } catch (Exception e) {
            throw new OperationException(ResultCode.GENERAL_ERROR, e.getLocalizedMessage());
        }
    }

    /** Entry point for deployFiles command.
     *
     * @param jin JSON input object.
     * @param fileManager Manger for file storage.
     * @return A JSON object, either response or an error object.
     */
    public static synchronized JSONObject deployFiles(JSONObject jin, FileObjectManager fileManager, ConnectionManager connectionManager, ConnectionContext context) {
        JSONObject jout;
        try {
            boolean existingMainFile = false;
            SecureFile existingFile = null;
            // These two must be reset before loadFileList, which rejects a second main file
            // whenever mainFile is already set; a value left from an earlier call would fail that
            // check.
            mainFileName = null;
            mainFile = null;
            JSONArray jfiles = new JSONArray();
            loadFileList(jin, fileManager);
            if (subFiles == null) {
                throw new OperationException(ResultCode.GENERAL_ERROR, "subfile list not valid");
            }
            if (fileNames == null) {
                throw new OperationException(ResultCode.GENERAL_ERROR, "filename list not valid");
            }
            context.setRequests(fileNames);
            context.setKeyType(CommandProcessor.KeyType.eLC_KeyType_RW);
            if (!connectionManager.waitUntilFree(context, 0.0)) {
                throw new OperationException(ResultCode.GENERAL_ERROR, "File not accessible");
            }
            // Without a new main file in the list, the stored main file must exist and be owned,
            // so FILE_NOT_FOUND is not tolerated here. The flag stays false, so commitDeploy does
            // not save a main file.
            if (mainFile == null) {
                if (mainFileName == null) {
                    throw new OperationException(ResultCode.GENERAL_ERROR, "mainfilename not valid");
                }
                existingFile = openFile(mainFileName, fileManager);
                if (!existingFile.isOwner()) {
                    throw new OperationException(ResultCode.INVALID_MAIN_OR_SUBFILE_USAGE,
                                                 existingFile.getFileId().toFilenameBytes());
                }
                existingMainFile = false;
            } else {
                // With a new main file, a missing stored one is allowed and existingFile becomes
                // null, but a stored one must be owned. The new file's precondition is checked
                // against it before the flag is set, so that commitDeploy saves the new main file.
                try {
                    existingFile = openFile(mainFileName, fileManager);
                    if (!existingFile.isOwner()) {
                        throw new OperationException(ResultCode.INVALID_MAIN_OR_SUBFILE_USAGE,
                                                     existingFile.getFileId().toFilenameBytes());
                    }
                } catch (OperationException e) {
                    if (e.getErrorCode() != ResultCode.FILE_NOT_FOUND) {
                        throw e;
                    }
                    existingFile = null;
                } catch (Exception e) {
                    throw new OperationException(ResultCode.GENERAL_ERROR, e.getLocalizedMessage());
                }
                checkPrecondition(mainFile, existingFile, fileManager);
                existingMainFile = true;
            }
            // Each stored subfile must be a non-owner whose caller id is the main file name. A
            // subfile not yet stored passes only if it has no precondition, and its size must
            // still be aligned.
            for (SecureFile subfile : subFiles) {
                try {
                    existingFile = openFile(subfile.getFileId(), fileManager);
                    if (existingFile.isOwner()) {
                        throw new OperationException(ResultCode.INVALID_MAIN_OR_SUBFILE_USAGE,
                                                     existingFile.getFileId().toFilenameBytes());
                    }
                    if (!mainFileName.equals(existingFile.getCallerId())) {
                        throw new OperationException(ResultCode.INVALID_MAIN_OR_SUBFILE_USAGE,
                                                    existingFile.getFileId().toFilenameBytes());
                    }
                } catch (OperationException e) {
                    if (e.getErrorCode() != ResultCode.FILE_NOT_FOUND) {
                        throw e;
                    }
                    existingFile = null;
                } catch (Exception e) {
                    throw new OperationException(ResultCode.GENERAL_ERROR, e.getLocalizedMessage());
                }
                // Check preconditions of subfile
                checkPrecondition(subfile, existingFile, fileManager);
            }
            // Retries commitDeploy after each InvalidFileException with a 5000 ms sleep, and an
            // interrupted sleep retries at once. The ownership and precondition checks above are
            // not repeated on a retry.
            for (;;) {
                try {
                    // Saves the listed files and commits the deployment.
                    commitDeploy(existingMainFile, mainFileName, mainFile, subFiles, fileManager,connectionManager);
                    break;
                } catch (InvalidFileException ife) {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        continue;
                    }
                }
            }
            fileManager.clearCaches();
            // Lists the deployed files in the OK response.
            jout = JsonResponses.successResponse("LC_DEPLOY_2");
            // The main file entry comes first and is present only when it was in the request; the
            // subfiles follow in request order.
            if (mainFile != null) {
                jfiles.put(describeFile(mainFile));
            }
            for (SecureFile subfile : subFiles) {
                jfiles.put(describeFile(subfile));
            }
            jout.put("fileList", jfiles);
        } catch (Exception e) {
            // Any exception, from parsing through describing the deployed files, becomes an error
            // response under the command tag.
            jout = JsonResponses.errorResponse("LC_DEPLOY_2", e);
        }
        return jout;
    }

    /**
     * Validates one new file against its stored version. The new file's physical size must be a
     * multiple of 16: 48 passes, while 40 leaves 8 and fails. A precondition on the new file needs
     * a stored file whose precondition matches it according to hashMatches. A new file without a
     * precondition passes whether or not a stored file exists.
     */
    private static void checkPrecondition(SecureFile newFile, SecureFile existingFile, FileObjectManager objectManager)
                                           throws OperationException {
        long fileSize = newFile.getPhysicalSize();
        if (fileSize % 16L != 0) {
            throw new OperationException(ResultCode.INVALID_PARAMETER, "dataLength is not page aligned");
        }
        // check preconditions
        if (newFile.hasPrecondition()) {
            byte[] newPrecondition = newFile.getPrecondition();
            if (existingFile == null) {
                // deploy needs existing file for precondition check
                throw new OperationException(ResultCode.FILE_NOT_FOUND,
                                             "file not deployed, precondition can not be checked");
            }
            if (!objectManager.hashMatches(existingFile.getPrecondition(), newPrecondition)) {
                // current precondition does not fit, return with error
                throw new OperationException(ResultCode.FILE_WRONG_PRECONDITION, existingFile.getPrecondition());
            }
        }
    }

    // Loads file list from JSONObject jdeploy.
    private static void loadFileList(JSONObject jdeploy, FileObjectManager objectManager) throws OperationException {
        try {
            JSONObject jfile;
            mainFileName = FileId.fromJson(jdeploy.getJSONObject("mainFileName"));
            JSONArray jfiles = jdeploy.getJSONArray("fileList");
            int count = jfiles.length();
            // The array may not be empty, but it may hold only the main file, which leaves
            // subFiles empty.
            if (count == 0) {
                throw new OperationException(ResultCode.INVALID_PARAMETER, "subfile list must not be empty");
            }
            LinkedList<SecureFile> files = new LinkedList<SecureFile>();
            LinkedList<FileId> names = new LinkedList<FileId>();
            for (int i = 0; i < count; i++) {
                jfile = jfiles.getJSONObject(i);
                try {
                    // Creates a secure file object from the given JSON.
                    SecureFile currentFile = objectManager.fromJson(jfile, mainFileName);
                    // Duplicates are detected with SecureFile equality among the subfiles
                    // collected so far. A repeated main file is caught by the mainFile check below
                    // instead, as GENERAL_ERROR.
                    if (files.contains(currentFile)) {
                        throw new OperationException(ResultCode.INVALID_PARAMETER, "subfile is only allowed once in file list");
                    }
                    FileId currentFileId = currentFile.getFileId();
                    if (currentFile.getFileId().equals(mainFileName)) {
                        if (mainFile != null) {
                            throw new OperationException(ResultCode.GENERAL_ERROR, "mainfile object not valid");
                        }
                        mainFile = currentFile;
                    } else {
                        files.add(currentFile);
                    }
                    // Every entry's id, main file included, is recorded for the connection
                    // requests.
                    names.add(currentFileId);
                } catch (StorageException e) {
                    throw new OperationException(ResultCode.INVALID_PARAMETER, e.getLocalizedMessage());
                }
            }
            // The static lists are replaced only after every entry has parsed; on failure the
            // previous lists stay, but the command already ends in error.
            subFiles = files;
            fileNames = names;
        } catch (FileIdException | JSONException e) {
            // JSON and file id errors become INVALID_PARAMETER, as does a StorageException from
            // building an entry above.
            throw new OperationException(ResultCode.INVALID_PARAMETER, e.getLocalizedMessage());
        }
    }

    /** Deploys main file and all subfiles.
     *
     * @param existingMainFile True: the main file is saved too.
     * @param mainFileName Name of main file.
     * @param mainFile New main file.
     * @param subFiles List of new subfiles.
     * @param objectManager The Java wraper classes for storage access.
     * @param connectionManager Handles request handling.
     * @throws OperationException If saving fails.
     * @throws InvalidFileException If the storage reports an invalid file; the caller retries.
     */
    private static void commitDeploy(boolean existingMainFile, FileId mainFileName, SecureFile mainFile,
                          LinkedList<SecureFile> subFiles, FileObjectManager objectManager, ConnectionManager connectionManager)
    throws OperationException, InvalidFileException {
        try {
            // All saves and the commit happen while the connection manager is suspended, between
            // clearStorage and commit. A checkNotBusy before each step lets a busy manager abort
            // the transaction, which the catch then resets.
            connectionManager.checkNotBusy();
            connectionManager.setSuspended(true);
            objectManager.clearStorage();
            // The flag is true only when the request carried a new main file, so a stored main
            // file that is not being replaced is not rewritten.
            if (existingMainFile) {
                connectionManager.checkNotBusy();
                objectManager.save(mainFile);
            }
            for (SecureFile subfile : subFiles) {
                connectionManager.checkNotBusy();
                objectManager.save(subfile);
            }
            // Requests are released for the main file and each subfile before the commit; the
            // static subFiles is the same list deployFiles passed in.
            connectionManager.releaseRequest(mainFileName);
            for (SecureFile subfile : DeployCommand.subFiles) {
                connectionManager.releaseRequest(subfile.getFileId());
                connectionManager.checkNotBusy();
            }
            connectionManager.checkNotBusy();
            objectManager.commit();
            connectionManager.setSuspended(false);
       } catch (Exception e) {
            // On failure, storage is reset with reset errors ignored, and the suspension is
            // lifted. InvalidFileException is rewrapped so deployFiles retries, and every other
            // exception, an OperationException included, becomes FILE_SAVE_ERROR.
            try {
                objectManager.resetStorage();
            } catch (StorageException ex) {
            }
            connectionManager.setSuspended(false);
            if (e instanceof InvalidFileException) {
                throw new InvalidFileException(e);
            }
            throw new OperationException(ResultCode.FILE_SAVE_ERROR, e.getLocalizedMessage());
        }
    }

}
