/*
 * Contract for the user, update, sync, terms and privacy URLs that one server set provides.
 */
package app.server.endpoints;

public interface ServerUrls {
    String getUserUrl();

    String getTermsUrl();

    String getUpdateUrl();

    String getPrivacyUrl();

    String getSyncUrl();
}
