package unnamed;

public final class ResponseData {
    public String hint;
    public String text;
    public String title;
    public String message;
    public String[] lines;
    public int level;
    public byte[] body;
    public byte[] header;
    public int readCount;
    public String mimeType;
    public String contentType;
    public int code;
    public HttpRequest callback;
    public String cookie;
    public int timeout;
    public int retries = 0;
}
