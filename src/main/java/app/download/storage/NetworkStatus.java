/*
 * Abstraction for asking whether a network connection is currently available.
 */
package app.download.storage;

public interface NetworkStatus {
    boolean isNetworkAvailable();
}
