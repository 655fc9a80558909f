/*
 * Value object for the outcome of one update step, with code 0 for success and 1 for failure plus
 * a message and optional cause.
 */
package app.update;

import app.util.ObjectUtils;

public class UpdateResult {
    public int code;
    public String message;
    public Throwable error;

    public UpdateResult(int code, String message) {
        this(code, message, null);
    }

    public UpdateResult(int code, String message, Throwable error) {
        this.code = code;
        this.message = message;
        this.error = error;
    }

    public static UpdateResult success(String successMessage) {
        return new UpdateResult(0, successMessage);
    }

    public static UpdateResult failure(String errorMessage) {
        return new UpdateResult(1, errorMessage);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requires the exact same class, so a subclass instance never equals an UpdateResult;
        // code, message and error all have to match, and hashCode uses the same three fields.
        if (o == null || UpdateResult.class != o.getClass()) {
            return false;
        }
        UpdateResult that = (UpdateResult) o;
        return code == that.code && ObjectUtils.areEqual(message, that.message) && ObjectUtils.areEqual(error, that.error);
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hash(code, message, error);
    }

    @Override
    public String toString() {
        return "UpdateResult{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", error=" + error +
                '}';
    }
}
