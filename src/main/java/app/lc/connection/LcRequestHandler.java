/*
 * Runs one LC request given as a JSON object and always returns a JSON reply. It fetches the LC
 * context from the ConnectionManager, checks apiVersion, caller and operation, then hands the
 * request, the file transport, the manager and the context to the deploy, read, write or delete
 * command. While it runs, the context's pending-answer flag is true, which makes the LC context
 * count as ready to send when other contexts ask canAcquire. Every exception becomes an error
 * reply through JsonResponses.
 */
package app.lc.connection;

import app.file.command.DeleteCommand;
import app.file.command.DeployCommand;
import app.file.command.ReadCommand;
import app.file.command.WriteFileHandler;
import app.types.CommInterface;
import file.sync.FileObjectManager;
import org.json.JSONObject;

public class LcRequestHandler {
    private ConnectionManager contextManager;
    private FileObjectManager transport;

    public LcRequestHandler( FileObjectManager  obj, ConnectionManager  ctx ) {
        this.transport = obj;
        this.contextManager = ctx;
    }


    public JSONObject execute(JSONObject jObject) {

        // Returns null when no slot is left for the LC interface, which is reported as an error
        // below.
        ConnectionContext context = contextManager.getContext(CommInterface.LC);

        JSONObject result = null;
        String operation = "Unknown Operation";

        try {
            if (context == null) {
                throw new OperationException(ResultCode.GENERAL_ERROR, "No context found");
            }
            context.setPendingAnswer(true);
            operation = jObject.optString("operation", "EMPTY");
            String caller = jObject.optString("caller");
            // Long.MAX_VALUE marks a missing apiVersion; both a missing version and any value
            // other than 3 report WRONG_API_VERSION with the manager's context data as message.
            long apiVersion = jObject.optLong("apiVersion", Long.MAX_VALUE);

            if ( apiVersion == Long.MAX_VALUE) {
                throw new OperationException(ResultCode.WRONG_API_VERSION, contextManager.getContextData() );
            }
            if ( apiVersion != 3) {
                throw new OperationException(ResultCode.WRONG_API_VERSION, contextManager.getContextData() );
            }
            // optString without a default gives an empty string for a missing caller, which fails
            // this check.
            if ( caller == null || !caller.equals( CallerType.LC.name()) ) {
                throw new OperationException(ResultCode.INVALID_PARAMETER, "Invalid Caller" );

            }
            if (operation == null || operation.equals("EMPTY")) {
                // a missing operation is reported as LC_UNKNOWN
                operation = "LC_UNKNOWN";
                throw new OperationException(ResultCode.INVALID_PARAMETER, "Invalid Operation" );
            }
            else {
                switch (operation) {
                    case "LC_DEPLOY_2":
                        result = DeployCommand.deployFiles(jObject, transport, contextManager, context);
                        break;
                    case "LC_READ_2":
                        result = ReadCommand.readFiles(jObject, transport, contextManager, context );
                        break;
                    case "LC_WRITE":
                        result = WriteFileHandler.writeFile(jObject, transport, contextManager, context);
                        break;
                    case "LC_DELETE_2":
                        result = DeleteCommand.deleteFiles(jObject, transport, contextManager, context);
                        break;
                    default:
                        // An unrecognised operation is answered as an error reply directly,
                        // without throwing.
                        result = JsonResponses.errorResponse(operation, new OperationException(ResultCode.UNKNOWN_OPERATION, operation ));
                        break;
                }
            }

            context.setPendingAnswer(false);
        } catch (Exception x) {
            if (context != null) {
                // The pending flag is cleared on failure too, so a failed request does not leave
                // the LC context looking ready to other contexts.
                context.setPendingAnswer(false);
            }
            result = JsonResponses.errorResponse(operation, x );
        }

        return result;
    }
}
