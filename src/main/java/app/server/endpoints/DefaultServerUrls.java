/*
 * Supplies fixed endpoints on the default host, with the terms and privacy pages under the zh-cn
 * path. The user and sync URLs end in ? so callers can append query parameters, while the update
 * URL does not.
 */
package app.server.endpoints;

public class DefaultServerUrls implements ServerUrls {
    @Override
    public String getUserUrl() {
        return "https://app.vendor.example/api/user?";
    }

    @Override
    public String getTermsUrl() {
        return "https://vendor.example/zh-cn/docs/terms-of-use.html";
    }

    @Override
    public String getUpdateUrl() {
        return "https://app.vendor.example/api/update";
    }

    @Override
    public String getPrivacyUrl() {
        return "https://vendor.example/zh-cn/docs/privacy-policy.html";
    }

    @Override
    public String getSyncUrl() {
        return "https://app.vendor.example/api/sync?";
    }
}
