/*
 * Gives the same set of endpoints as DefaultServerUrls, but on the us. host and with the terms and
 * privacy pages under the en path. The user and sync URLs end in ? for appended query parameters.
 */
package app.server.endpoints;

public class GlobalServerUrls implements ServerUrls {
    @Override
    public String getUserUrl() {
        return "https://us.app.vendor.example/api/user?";
    }

    @Override
    public String getTermsUrl() {
        return "https://vendor.example/en/docs/terms-of-use.html";
    }

    @Override
    public String getUpdateUrl() {
        return "https://us.app.vendor.example/api/update";
    }

    @Override
    public String getPrivacyUrl() {
        return "https://vendor.example/en/docs/privacy-policy.html";
    }

    @Override
    public String getSyncUrl() {
        return "https://us.app.vendor.example/api/sync?";
    }
}
