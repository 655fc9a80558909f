package app.crash;

/**
 * Thrown on the main thread to leave the crash-catching loop in CrashHandler; any other throwable
 * is passed to the listener and the loop goes on.
 */
public class UnknowException extends RuntimeException {
}
