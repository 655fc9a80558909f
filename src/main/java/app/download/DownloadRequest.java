/*
 * Mutable holder for one download request. It carries the source URL, the HTTP headers to send
 * (user agent, cookie, referer), the server-reported content disposition, MIME type and length,
 * the target directory and file name, and whether resuming is allowed. DownloadRequestBuilder
 * fills it fluently. Its build returns the builder's single instance, not a copy, so builder calls
 * made after build still change the returned request.
 */
package app.download;

@SuppressWarnings("unused")
public class DownloadRequest {
    public String url, userAgent;
    public String cookie, referer;
    public String contentDisposition, mimeType;
    public String path, fileName;
    /**
     * 0 until set, the same value as a request whose length was never reported.
     */
    public long contentLength;
    /**
     * True unless a caller turns it off through the setter or builder.
     */
    public boolean resumable = true;

    public DownloadRequest() {
    }

    public String getCookie() {
        return cookie;
    }

    public String getContentDisposition() {
        return contentDisposition;
    }

    public long getContentLength() {
        return contentLength;
    }

    public String getFileName() {
        return fileName;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getPath() {
        return path;
    }

    public String getReferer() {
        return referer;
    }

    public String getUrl() {
        return url;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public boolean isResumable() {
        return resumable;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public void setContentDisposition(String contentDisposition) {
        this.contentDisposition = contentDisposition;
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setResumable(boolean resumable) {
        this.resumable = resumable;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public String toString() {
        return "DownloadRequest{" +
                "url='" + url + '\'' +
                ", userAgent='" + userAgent + '\'' +
                ", contentDisposition='" + contentDisposition + '\'' +
                ", mimeType='" + mimeType + '\'' +
                ", contentLength=" + contentLength +
                ", path='" + path + '\'' +
                ", fileName='" + fileName + '\'' +
                ", referer='" + referer + '\'' +
                '}';
    }

    /**
     * Each setter method changes one field of the shared instance and returns this for chaining.
     * Calling a setter method twice keeps the last value.
     */
    public static class DownloadRequestBuilder {
        public final DownloadRequest request;

        public DownloadRequestBuilder() {
            // Created once per builder, and every call, build included, works on this one object.
            this.request = new DownloadRequest();
        }

        public DownloadRequestBuilder cookie(String cookie) {
            this.request.setCookie(cookie);
            return this;
        }

        public DownloadRequestBuilder contentDisposition(String contentDisposition) {
            this.request.setContentDisposition(contentDisposition);
            return this;
        }

        public DownloadRequestBuilder contentLength(long contentLength) {
            this.request.setContentLength(contentLength);
            return this;
        }

        public DownloadRequestBuilder fileName(String fileName) {
            this.request.setFileName(fileName);
            return this;
        }

        public DownloadRequestBuilder resumable(boolean resumable) {
            this.request.setResumable(resumable);
            return this;
        }

        public DownloadRequestBuilder mimeType(String mimeType) {
            this.request.setMimeType(mimeType);
            return this;
        }

        public DownloadRequestBuilder path(String path) {
            this.request.setPath(path);
            return this;
        }

        public DownloadRequestBuilder referer(String referer) {
            this.request.setReferer(referer);
            return this;
        }

        public DownloadRequestBuilder url(String url) {
            this.request.setUrl(url);
            return this;
        }

        public DownloadRequestBuilder userAgent(String userAgent) {
            this.request.setUserAgent(userAgent);
            return this;
        }

        /**
         * Returns the same object on every call, so two builds from one builder share state.
         */
        public DownloadRequest build() {
            return this.request;
        }
    }
}
