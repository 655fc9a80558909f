/*
 * Contract for asking the user to authenticate, with the outcome reported through an AuthCallback.
 */
package app.auth;

public interface BiometricAuthenticator {
    void authenticate2(String title, String info, AuthCallback cb);
}
