// Stand-in for sardine-android (com.thegrizzlylabs.sardineandroid), a WebDAV client that is not
// served by the registry here. A small WebDAV client on OkHttp with only the members the app
// calls: PUT, MKCOL, HEAD, GET and a depth-1 PROPFIND listing.
package com.thegrizzlylabs.sardineandroid.impl;

import android.util.Xml;

import com.thegrizzlylabs.sardineandroid.DavResource;
import com.thegrizzlylabs.sardineandroid.Sardine;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class OkHttpSardine implements Sardine {
    private static final String DAV = "DAV:";
    private static final String PROPFIND_BODY = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<D:propfind xmlns:D=\"DAV:\"><D:allprop/></D:propfind>";
    // creationdate is ISO 8601, getlastmodified is RFC 1123; servers vary in the details.
    private static final String[] DATE_FORMATS = {
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "EEE, dd MMM yyyy HH:mm:ss zzz",
            "EEEE, dd-MMM-yy HH:mm:ss zzz",
            "EEE MMM d HH:mm:ss yyyy",
    };

    private final OkHttpClient client;

    public OkHttpSardine(OkHttpClient client) {
        this.client = client;
    }

    @Override
    public List<DavResource> list(String url) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .header("Depth", "1")
                .method("PROPFIND", RequestBody.create(PROPFIND_BODY,
                        MediaType.parse("text/xml; charset=utf-8")))
                .build();
        try (Response response = client.newCall(request).execute()) {
            check(response, "PROPFIND " + url);
            ResponseBody body = response.body();
            if (body == null) {
                return new ArrayList<>();
            }
            try {
                return parseMultistatus(body.byteStream());
            } catch (XmlPullParserException e) {
                throw new IOException("Bad PROPFIND answer from " + url, e);
            }
        }
    }

    @Override
    public InputStream get(String url) throws IOException {
        Request request = new Request.Builder().url(url).get().build();
        Response response = client.newCall(request).execute();
        try {
            check(response, "GET " + url);
        } catch (IOException e) {
            response.close();
            throw e;
        }
        // Closing the stream closes the response.
        return response.body().byteStream();
    }

    @Override
    public void put(String url, File localFile, String contentType) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .put(RequestBody.create(localFile, MediaType.parse(contentType)))
                .build();
        try (Response response = client.newCall(request).execute()) {
            check(response, "PUT " + url);
        }
    }

    @Override
    public void createDirectory(String url) throws IOException {
        Request request = new Request.Builder().url(url).method("MKCOL", null).build();
        try (Response response = client.newCall(request).execute()) {
            check(response, "MKCOL " + url);
        }
    }

    @Override
    public boolean exists(String url) throws IOException {
        Request request = new Request.Builder().url(url).head().build();
        try (Response response = client.newCall(request).execute()) {
            if (response.code() == 404) {
                return false;
            }
            check(response, "HEAD " + url);
            return true;
        }
    }

    private static void check(Response response, String what) throws SardineException {
        if (!response.isSuccessful()) {
            throw new SardineException(what + " failed: " + response.message(), response.code());
        }
    }

    /**
     * Reads a 207 multistatus body. Properties count only from a propstat whose status is 2xx.
     */
    private static List<DavResource> parseMultistatus(InputStream in)
            throws XmlPullParserException, IOException {
        List<DavResource> resources = new ArrayList<>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(in, null);

        String href = null;
        Date creation = null;
        Date modified = null;
        Date propCreation = null;
        Date propModified = null;
        String propStatus = null;
        boolean inProp = false;

        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                event = parser.next()) {
            if (event == XmlPullParser.START_TAG && DAV.equals(parser.getNamespace())) {
                String name = parser.getName();
                if ("response".equals(name)) {
                    href = null;
                    creation = null;
                    modified = null;
                } else if ("propstat".equals(name)) {
                    propCreation = null;
                    propModified = null;
                    propStatus = null;
                } else if ("prop".equals(name)) {
                    inProp = true;
                } else if ("href".equals(name) && !inProp) {
                    href = parser.nextText().trim();
                } else if ("status".equals(name) && !inProp) {
                    propStatus = parser.nextText().trim();
                } else if (inProp && "creationdate".equals(name)) {
                    propCreation = parseDate(parser.nextText());
                } else if (inProp && "getlastmodified".equals(name)) {
                    propModified = parseDate(parser.nextText());
                }
            } else if (event == XmlPullParser.END_TAG && DAV.equals(parser.getNamespace())) {
                String name = parser.getName();
                if ("prop".equals(name)) {
                    inProp = false;
                } else if ("propstat".equals(name)) {
                    if (isOk(propStatus)) {
                        if (propCreation != null) creation = propCreation;
                        if (propModified != null) modified = propModified;
                    }
                } else if ("response".equals(name) && href != null) {
                    resources.add(new DavResource(toPath(href), creation, modified));
                }
            }
        }
        return resources;
    }

    private static boolean isOk(String status) {
        // "HTTP/1.1 200 OK"; a propstat without a status line is taken as found.
        if (status == null) return true;
        String[] parts = status.split(" ");
        return parts.length > 1 && parts[1].startsWith("2");
    }

    private static String toPath(String href) {
        try {
            String path = new URI(href).getPath();
            return path == null ? href : path;
        } catch (URISyntaxException e) {
            return href;
        }
    }

    private static Date parseDate(String text) {
        if (text == null) return null;
        text = text.trim();
        for (String pattern : DATE_FORMATS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            try {
                return format.parse(text);
            } catch (ParseException ignored) {
                // try the next pattern
            }
        }
        return null;
    }
}
