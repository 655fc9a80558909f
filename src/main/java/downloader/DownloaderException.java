package downloader;

/**
 * A download failure with a readable message and the cause, if any.
 */
public class DownloaderException extends Exception {

    /**
     * The cause may be null when the failure has no underlying exception.
     */
    public DownloaderException(String message, Throwable cause) {
        super(message, cause);
    }
}
