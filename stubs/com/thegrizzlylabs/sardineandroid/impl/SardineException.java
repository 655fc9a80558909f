// Stand-in for sardine-android (com.thegrizzlylabs.sardineandroid), a WebDAV client that is not
// served by the registry here. Thrown for an unexpected HTTP status; only the members the app
// calls.
package com.thegrizzlylabs.sardineandroid.impl;

import java.io.IOException;

public class SardineException extends IOException {
    private final int statusCode;

    public SardineException(String message, int statusCode) {
        super(message + " (" + statusCode + ")");
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
