/*
 * Carries a failed sync step as a numeric code with an optional message and cause, and renders
 * them as readable text.
 */
package app.sync;

public class SyncError {
    public static final int ERROR_CANNOT_PULL_OVERRIDE = 301;
    public static final int ERROR_CANNOT_PULL_MERGE = 101;
    public static final int ERROR_CANNOT_PUSH = 201;

    public int code;
    public String message;
    public Throwable exception;

    public SyncError(int code, String message, Throwable exception) {
        this.code = code;
        this.message = message;
        this.exception = exception;
    }

    /**
     * Example: code 201 with a null message and a cause reading "timeout" gives "Cannot push:
     * timeout"; an unknown code gives the message with no prefix, and no message or cause gives
     * "No message".
     */
    public String describe(){
        String msg = getMessage();
        if (msg == null) {
            msg = "No message";
        }

        String prefix = "";

        switch (code) {
            case ERROR_CANNOT_PULL_OVERRIDE:
                prefix = "Cannot pull: ";
                break;
            case ERROR_CANNOT_PULL_MERGE:
                prefix = "Cannot merge: ";
                break;
            case ERROR_CANNOT_PUSH:
                prefix = "Cannot push: ";
                break;
            default:
                return prefix + msg;
        }

        return prefix + msg;
    }

    public String getMessage() {
        if (message == null && exception != null) {
            return exception.getMessage();
        }
        return message;
    }

    @Override
    public String toString() {
        // Prints the raw message field, not the cause's message that getMessage() falls back to.
        return "SyncingError{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", exception=" + exception +
                '}';
    }
}
