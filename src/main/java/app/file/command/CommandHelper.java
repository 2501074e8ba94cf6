/*
 * Shared static helpers for the file commands that extend this class. They open a stored file and
 * turn storage failures into result codes, parse the request's fileList into a map keyed by
 * FileId, and check a read range against a file size. Every failure leaves as an
 * OperationException, so callers can report a single exception type.
 */
package app.file.command;

import app.lc.connection.OperationException;
import app.lc.connection.ResultCode;
import app.plugin.message.FileId;
import app.plugin.message.FileIdException;
import file.sync.FileObjectManager;
import file.sync.FileStorageException;
import file.sync.SecureFile;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommandHelper {

    /**
     * Loads the file with the second argument false. A FileStorageException becomes FILE_NOT_FOUND
     * carrying the filename bytes, and an OperationException passes through unchanged. Any other
     * exception, including one raised while building those filename bytes, becomes GENERAL_ERROR
     * with its message.
     */
    static SecureFile openFile(FileId fileId, FileObjectManager fileManager) throws OperationException {
        try {
            try {
                return fileManager.loadFile(fileId, false);
            } catch (FileStorageException e) {
                throw new OperationException(ResultCode.FILE_NOT_FOUND, fileId.toFilenameBytes());
            }
        } catch (OperationException e) {
            throw e;
        } catch (Exception e) {
            throw new OperationException(ResultCode.GENERAL_ERROR, e.getLocalizedMessage());
        }
    }

    /** Parses input parameter for commands deleteFiles and readFiles.
     *
     * @param jin JSON input object.
     * @return The parsed object.
     */
    static HashMap<FileId, JSONObject> parseFileList(JSONObject jin) throws OperationException {
        HashMap<FileId, JSONObject> result = new HashMap<FileId, JSONObject>();
        try {
            // A missing or non-array fileList, a non-object entry or an entry without a fileName
            // object raises JSONException, which is reported as INVALID_PARAMETER.
            JSONArray files = jin.getJSONArray("fileList");
            int count = files.length();
            if (count == 0) {
                throw new OperationException(ResultCode.INVALID_PARAMETER, "file list must not be empty");
            }
            for (int i = 0; i < count; i++) {
                JSONObject file = files.getJSONObject(i);
                FileId fileId;
                fileId = FileId.fromJson(file.getJSONObject("fileName"));
                // Duplicates are found through the map's key equality, so two entries naming the
                // same FileId fail the whole request instead of the later one overwriting the
                // earlier.
                if (result.containsKey(fileId)) {
                    throw new OperationException(ResultCode.INVALID_PARAMETER, "file is only allowed once in file list");
                }
                result.put(fileId, file);
            }
        } catch (JSONException e) {
            throw new OperationException(ResultCode.INVALID_PARAMETER, e.getLocalizedMessage());
        }
        return result;
    }

    // Part of a file is addressed by offset and length.
    //
    // Lengths and offsets of read operations must be 16-byte aligned,
    // function checks for validity.
    static void checkDataRange(long dataLength, long dataOffset, long fileSize) throws OperationException {
        // Checks run in this order and the first failure wins. With fileSize 64, offset 32 and
        // length 32 end at 64 and pass, while offset 48 and length 32 end at 80 and fail. A length
        // of 8 fails earlier, as below the 16-byte minimum.
        if (dataOffset < 0) {
            throw new OperationException(ResultCode.INVALID_PARAMETER, "dataOffset out of range");
        }
        if (dataLength < 16L) {
            throw new OperationException(ResultCode.INVALID_PARAMETER, "dataLength out of range");
        }
        if (dataOffset % 16L != 0) {
            throw new OperationException(ResultCode.INVALID_PARAMETER, "dataOffset is not page aligned");
        }
        if (dataLength % 16L != 0) {
            throw new OperationException(ResultCode.INVALID_PARAMETER, "dataLength is not page aligned");
        }
        if (dataOffset + dataLength > fileSize) {
            throw new OperationException(ResultCode.INVALID_PARAMETER, "dataOffset + dataLength out of file range");
        }
    }

}
