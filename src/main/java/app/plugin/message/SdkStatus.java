/*
 * Pairs an error code with a StatusReason; the no-argument form means success, with the default OK
 * reason.
 */
package app.plugin.message;

final public class SdkStatus {

    /**
     * Codes are grouped by area: 1 general, 20 core, 30 to 32 backend, 60 plugin.
     */
    public enum ErrorCode {
        OK(0),
        GENERAL_ERROR(1),
        CORE_ERROR(20),
        BACKEND_ERROR(30),
        BACKEND_REMOTE_ERROR(31),
        BACKEND_HTTP_ERROR(32),
        PLUGIN_ERROR(60);

        ErrorCode(int value) {
        }
    }

    private ErrorCode status;
    private StatusReason reason;

    public SdkStatus() {
        status = ErrorCode.OK;
        reason = new StatusReason();
    }

    public SdkStatus(ErrorCode status, StatusReason reason) {
        this.status = status;
        this.reason = reason;
    }

    public ErrorCode getStatus() {
        return status;
    }

    public StatusReason getReason() {
        return reason;
    }

    /**
     * Only the code decides success; the reason is not consulted.
     */
    public boolean isOk() {
        return status == ErrorCode.OK;
    }

    @Override
    public String toString() {
        return "Sdk Status (code: " + status + ", reason: " + reason + ")";
    }
}
