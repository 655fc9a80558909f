/*
 * Receives an authentication outcome: success, user cancellation, or an error with a message.
 */
package app.auth;

public interface AuthCallback {
    void onSuccess();

    void onCancelled();

    void onError(String error);
}
