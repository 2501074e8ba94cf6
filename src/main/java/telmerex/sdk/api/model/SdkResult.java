/*
 * Describes a result by its message and nests two enums: ErrorCode for integer error codes and
 * ErrorOrigin for where an error arose. The error codes are sparse and grouped in tens, with 3, 4
 * and 6 to 9 among the unused values, so the numbers must be mapped back explicitly.
 */
package telmerex.sdk.api.model;

public interface SdkResult {
    String getMessage();

    enum ErrorCode {
        OK(0),
        GENERAL_ERROR(1),
        WRONG_PARAMETER(2),
        NOT_STARTED(5),
        FILE_NOT_FOUND(10),
        FILE_IN_WRONG_STATE(11),
        INTERFACE_NOT_REGISTERED(20),
        BACKEND_CONFIGURATION_ERROR(30),
        BACKEND_COMMUNICATION_ERROR(31),
        SDK_NOT_REGISTERED(40),
        LC_MESSAGE_QUEUE_FULL(50),
        LC_MESSAGE_QUEUE_FOR_BACKEND_FULL(51),
        PASSWORD_QUEUE_FULL(60),
        DEVICE_STORAGE_FULL(70);

        private int mValue;

        ErrorCode(int value) {
            this.mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Maps a raw integer to its constant with a switch, because the codes are sparse and
         * ordinal() would not match them; for example, 31 gives BACKEND_COMMUNICATION_ERROR and 5
         * gives NOT_STARTED.
         */
        public static ErrorCode fromInt(int error) {
            switch (error) {
                case 0: return OK;
                case 1: return GENERAL_ERROR;
                case 2: return WRONG_PARAMETER;
                case 5: return NOT_STARTED;
                case 10: return FILE_NOT_FOUND;
                case 11: return FILE_IN_WRONG_STATE;
                case 20: return INTERFACE_NOT_REGISTERED;
                case 30: return BACKEND_CONFIGURATION_ERROR;
                case 31: return BACKEND_COMMUNICATION_ERROR;
                case 40: return SDK_NOT_REGISTERED;
                case 50: return LC_MESSAGE_QUEUE_FULL;
                case 51: return LC_MESSAGE_QUEUE_FOR_BACKEND_FULL;
                case 60: return PASSWORD_QUEUE_FULL;
                case 70: return DEVICE_STORAGE_FULL;
            }
            // Any code not listed, such as 3 or a negative number, becomes GENERAL_ERROR instead
            // of null or an exception, so callers can't tell an unknown code from a real 1.
            return GENERAL_ERROR;
        }
    }

    /**
     * Where an error came from, with integer codes 0 to 3; its OK shares code 0 with ErrorCode.OK.
     */
    enum ErrorOrigin {
        OK(0),
        SDK_ERROR(1),
        HTTP_ERROR(2),
        BACKEND_ERROR(3);

        private int mValue;

        ErrorOrigin(int value) {
            this.mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }
}
