/*
 * Serves a read request by parsing the main file name and the file list, where each entry has its
 * own dataOffset and dataLength. It registers the ids as read-only requests and waits for them.
 * For each entry it then opens the file, checks the range against the file's physical size and
 * returns its metadata with the requested data slice. Nothing is written, so no transaction or
 * retry is involved, and the first failing entry turns the whole reply into an error.
 */
package app.file.command;

import app.ble.CommandProcessor;
import app.lc.connection.ConnectionContext;
import app.lc.connection.ConnectionManager;
import app.lc.connection.JsonResponses;
import app.lc.connection.OperationException;
import app.lc.connection.ResultCode;
import app.plugin.message.FileId;
import app.plugin.message.RfInterfaces;
import file.sync.FileObjectManager;
import file.sync.SecureFile;
import app.util.ByteUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Implements command readFiles.
 *
 */
public class ReadCommand extends CommandHelper {

    // Returns a JSONObject containing data of given file.
    private static JSONObject describeFileData(SecureFile file, FileId mainFileId, long dataOffset, long dataLength)
    throws OperationException {
        JSONObject result = new JSONObject();
        try {
            // A file is returned only if its caller id equals the given main file name; otherwise
            // the read fails with INVALID_MAIN_OR_SUBFILE_USAGE.
            if (!file.getCallerId().equals(mainFileId)) {
                throw new OperationException(ResultCode.INVALID_MAIN_OR_SUBFILE_USAGE, file.getFileId().toFilenameBytes());
            }
            // Add the rest of the metadata
            int interfaceBits = file.getInterfaces();
            // Bit 0 and bit 1 of the interface mask become the two RfInterfaces flags; for
            // example, 2 gives false and true, and 3 gives true for both.
            RfInterfaces intf = new RfInterfaces((interfaceBits & 1) == 1,
                                                (interfaceBits & 2) == 2);
            result.put("fileName", FileId.toJson(file.getFileId()));
            result.put("fileType", file.getFileType());
            result.put("fileSize", file.getFileSize());
            result.put("rfInterfaces", RfInterfaces.toJson(intf));
            result.put("keyDeriveInfo", ByteUtils.encode(file.getKeyDeriveInfo()));
            result.put("keyK2EHash", ByteUtils.encode(file.getKeyHashE()));
            result.put("keyK2ROHash", ByteUtils.encode(file.getKeyHashAro()));
            result.put("keyK2RWHash", ByteUtils.encode(file.getKeyHashArw()));
            result.put("keyK2WOHash", ByteUtils.encode(file.getKeyHashAwo()));
            // Only the requested slice is encoded, after readFiles has checked it against the
            // physical size.
            result.put("data", ByteUtils.encode(file.readData(dataOffset, dataLength)));
            result.put("precondition", ByteUtils.encode(file.getPrecondition()));
        } catch (OperationException e) {
            throw e;
        } catch (Exception e) {
            throw new OperationException(ResultCode.GENERAL_ERROR, e.getLocalizedMessage());
        }
        return result;
    }

    /** Entry point for readFiles command.
     *
     * @param jin input object.
     * @return jout output object.
     */
    public static JSONObject readFiles(JSONObject jin, FileObjectManager fileManager, ConnectionManager connectionManager, ConnectionContext context) {
        JSONObject jout;
        JSONArray jfiles = new JSONArray();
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
                context.setRequests(new LinkedList<FileId>(fileList.keySet()));
                // Uses the read-only key type, unlike the read-write type used by delete and
                // deploy.
                context.setKeyType(CommandProcessor.KeyType.eLC_KeyType_RO);
                if (!connectionManager.waitUntilFree(context, 0.0)) {
                    throw new OperationException(ResultCode.GENERAL_ERROR, "File not accessible");
                }
                for (Map.Entry<FileId, JSONObject> entry : fileList.entrySet()) {
                    FileId fileId = entry.getKey();
                    JSONObject jfile = entry.getValue();
                    // Both values are read with getInt and widened to long; a missing or
                    // non-numeric value raises JSONException, which is reported as
                    // INVALID_PARAMETER.
                    long dataLength = jfile.getInt("dataLength");
                    long dataOffset = jfile.getInt("dataOffset");
                    SecureFile file = openFile(fileId, fileManager);
                    // The range is checked before describeFileData reads anything.
                    checkDataRange(dataLength, dataOffset, file.getPhysicalSize());
                    JSONObject jfiledata = describeFileData(file, mainFileId, dataOffset, dataLength);
                    // Entries appear in the map's iteration order, which HashMap does not tie to
                    // the request order.
                    jfiles.put(jfiledata);
                }
                jout = JsonResponses.successResponse("LC_READ_2");
                jout.put("fileList", jfiles);
            } catch (JSONException e) {
                throw new OperationException(ResultCode.INVALID_PARAMETER, e.getLocalizedMessage());
            }
        } catch (Exception e) {
            jout = JsonResponses.errorResponse("LC_READ_2", e);
        }
        return jout;
    }

}
