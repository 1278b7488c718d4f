/*
 * Holder for one HTTP exchange: request and cache identifiers, header values, a read buffer and
 * body bytes, result codes and a status that starts at 0.
 */
package unnamed;

public final class ResponseData {
    public String requestUrl;
    public String encodingType;
    public String cacheKey;
    public String url;
    public String[] headerValues;
    public int priority;
    public byte[] readBuffer;
    public byte[] body;
    public int readCount;
    public String mimeType;
    public String resultCode;
    public int code;
    public HttpRequest request;
    public String cookie;
    public int stage;
    public int httpStatus = 0;
}
