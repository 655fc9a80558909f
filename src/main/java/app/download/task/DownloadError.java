/*
 * Describes a download failure as an integer code plus a throwable. Every static factory funnels
 * through create, which wraps the given message, or describeCode's label when none is given, in a
 * DownloaderException along with any cause. describeCode labels the package's own small codes,
 * while fromHttpError passes the HTTP status through as the code, so one field holds both kinds.
 */
package app.download.task;

import downloader.DownloaderException;

public class DownloadError{
    
    public final int code;
    public final Throwable throwable;
    
    public DownloadError(int code, Throwable throwable) {
        this.code = code;
        this.throwable = throwable;
    }
    
    public int getCode() {
        return code;
    }
    
    /**
     * Returns the throwable's message, or null when there is no throwable or it has no message.
     */
    public String getMessage() {
        if (throwable != null && throwable.getMessage() != null)
            return throwable.getMessage();
        return null;
    }
    
    public Throwable getThrowable() {
        return throwable;
    }
    
    /**
     * runChunkDownloads requeues a failed chunk only when this is true; any other code cancels the
     * remaining chunks of the round.
     */
    public boolean isRetryable() {
        return code == 503 || code == 500 || code == 20;
    }
    
    @Override
    public String toString() {
        return "DownloadError{" + "code=" + code + ", throwable=" + throwable + '}';
    }
    
    /**
     * Returns null for unlisted codes, including HTTP statuses, so create may then wrap a null
     * message.
     */
    public static String describeCode(int code) {
        switch (code) {
            case 1:
                return "User Cancel";
            case 2:
                return "Unsupported Protocol";
            case 11:
                return "Can Not Create File";
            case 12:
                return "Can Not Write File";
            case 20:
                return "Http Data Error";
            case 21:
                return "Http Bad Request";
            case 22:
                return "Certificate Error";
            case 23:
                return "Network Timeout";
            case 24:
                return "Non Resumable";
            case 25:
                return "Too Many Redirects";
            case 30:
                return "Task Submit Failed";
            case 31:
                return "Chunk Verify Failed";
            case 32:
                return "No Network Connection";
            case 40:
                return "Decode Error";
            default:
                return null;
        }
    }
    
    /**
     * Example: fromCode(1) gives code 1 with an exception built from the "User Cancel" label and
     * no cause.
     */
    public static DownloadError fromCode(int code) {
        return create(code, null, null);
    }
    
    public static DownloadError create(int code, String message, Throwable t) {
        if (message == null)
            message = describeCode(code);
        return new DownloadError(code, new DownloaderException(message, t));
    }
    
    public static DownloadError fromException(int code, Throwable t) {
        return create(code, null, t);
    }
    
    /**
     * Example: fromHttpError(404, "Not Found") gives code 404 and the text "HTTP Error: 404 Not
     * Found"; a null message is appended as "null".
     */
    public static DownloadError fromHttpError(int code, String message) {
        return create(code, "HTTP Error: " + code + " " + message, null);
    }
}
