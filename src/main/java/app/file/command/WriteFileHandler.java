/*
 * Handles a write request. It parses the target file, hex data, a byte offset and an optional
 * precondition from the JSON, then checks the range and the precondition. It then claims the
 * connection for read-write use, writes the chunk and answers with the file's precondition in hex.
 * JSON and hex-decoding failures become INVALID_PARAMETER responses. Every other exception,
 * including the OperationExceptions thrown along the way, becomes an LC_WRITE error response
 * instead of propagating.
 */
package app.file.command;

import app.ble.CommandProcessor;
import app.lc.connection.ConnectionContext;
import app.lc.connection.ConnectionManager;
import app.lc.connection.JsonResponses;
import app.lc.connection.OperationException;
import app.lc.connection.ResultCode;
import app.plugin.message.FileId;
import app.util.ByteUtils;
import app.util.CodecException;
import file.sync.FileObjectManager;
import file.sync.SecureFile;

import org.json.JSONException;
import org.json.JSONObject;

public class WriteFileHandler extends CommandHelper{

    public static JSONObject writeFile(JSONObject json, FileObjectManager fileObjectManager, ConnectionManager connectionManager, ConnectionContext connectionContext){
        try {
            FileId fileId = FileId.fromJson(json.getJSONObject("fileName"));
            byte[] data = ByteUtils.fromHex(json.getString("data"));
            // optString yields an empty string when the key is absent, so a missing precondition
            // is decoded from an empty string, and the check below skips the comparison for a null
            // or zero-length result.
            byte[] preCondition = ByteUtils.fromHex(json.optString("precondition"));
            long dataLength = data.length;
            long dataOffset = json.getLong("dataOffset");

            SecureFile file = openFile(fileId, fileObjectManager);

            checkDataRange(dataLength, dataOffset, file.getPhysicalSize());

            // This runs before the connection context is touched, so a mismatch returns the file's
            // current precondition and leaves the context unchanged.
            if((preCondition !=null && preCondition.length > 0) && !fileObjectManager.hashMatches(file.getPrecondition(), preCondition))
                throw new OperationException(ResultCode.FILE_WRONG_PRECONDITION, file.getPrecondition());

            connectionContext.setFirstRequest(fileId);
            connectionContext.setKeyType(CommandProcessor.KeyType.eLC_KeyType_RW);
            // A zero wait means the request fails at once if the connection is not free.
            if (!connectionManager.waitUntilFree(connectionContext, 0.0))
                throw new OperationException(ResultCode.GENERAL_ERROR, "File not accessable");

            try {
                fileObjectManager.updateChunk(file, dataOffset, data);
            } catch (Exception e) {
                throw new OperationException(ResultCode.FILE_SAVE_ERROR, e.getLocalizedMessage());
            }

            JSONObject jsonResult = JsonResponses.successResponse("LC_WRITE");
            // This is read after updateChunk returns, so the response carries the file's
            // precondition as it stands after the write.
            jsonResult.put("precondition", ByteUtils.toHex(file.getPrecondition()));
            return jsonResult;
        } catch (JSONException | CodecException e) {
            return JsonResponses.errorResponse("LC_WRITE", new OperationException(ResultCode.INVALID_PARAMETER, e.getLocalizedMessage()));
        } catch (Exception e) {
            return JsonResponses.errorResponse("LC_WRITE", e);
        }
    }


}
