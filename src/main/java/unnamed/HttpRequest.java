/*
 * Describes one HTTP request and the page that receives its result: the target URL, optional
 * request headers and body, and slots for the connection, status code and response header names
 * that other code fills in later. The three constructors differ only in requestType and bodyMode.
 * URL alone leaves both 0, URL with headers sets requestType 1, and URL with body and headers sets
 * both to 1. Headers and a non-null body are copied into new arrays, so later changes to the
 * caller's arrays do not reach the request.
 */
package unnamed;

import javax.microedition.io.HttpConnection;

public final class HttpRequest {
    public boolean skipCache;
    public String url;
    public String cacheKey;
    public int requestType;
    public int state;
    public ContentPage listener;
    public int bodyMode;
    public byte[] body;
    public String[] headers;
    public String[] responseHeaderNames;
    public int priority;
    public int actionCode;
    public int code;
    public HttpConnection connection;
    /**
     * Read from configuration once when the request is built and final afterwards, so each request
     * keeps the encoding setting that was current at its creation.
     */
    public final String encodingType;

    public HttpRequest(String url, ContentPage listener) {
        this.url = null;
        this.requestType = 0;
        this.state = 0;
        this.listener = null;
        this.bodyMode = 0;
        this.body = null;
        this.headers = null;
        this.responseHeaderNames = null;
        this.connection = null;
        this.encodingType = ImageUtil.getConfig("EncodingType");
        this.url = url;
        this.listener = listener;
        this.bodyMode = 0;
    }

    public HttpRequest(String url, String[] headers, ContentPage listener) {
        this.url = null;
        this.requestType = 0;
        this.state = 0;
        this.listener = null;
        this.bodyMode = 0;
        this.body = null;
        this.headers = null;
        this.responseHeaderNames = null;
        this.connection = null;
        this.encodingType = ImageUtil.getConfig("EncodingType");
        this.url = url;
        this.listener = listener;
        this.bodyMode = 0;
        this.requestType = 1;
        this.setHeaders(headers);
    }

    public HttpRequest(String url, byte[] body, String[] headers, ContentPage listener) {
        this.url = null;
        this.requestType = 0;
        this.state = 0;
        this.listener = null;
        this.bodyMode = 0;
        this.body = null;
        this.headers = null;
        this.responseHeaderNames = null;
        this.connection = null;
        this.encodingType = ImageUtil.getConfig("EncodingType");
        this.url = url;
        // A null body is accepted and leaves body null, while bodyMode is still set to 1 below.
        if (body != null) {
            this.body = new byte[body.length];
            System.arraycopy(body, 0, this.body, 0, body.length);
        }

        this.listener = listener;
        this.bodyMode = 1;
        this.requestType = 1;
        this.setHeaders(headers);
    }

    /**
     * headers must be non-null, because headers.length throws NullPointerException on a null
     * array.
     */
    private void setHeaders(String[] headers) {
        this.headers = new String[headers.length];
        System.arraycopy(headers, 0, this.headers, 0, headers.length);
    }
}
