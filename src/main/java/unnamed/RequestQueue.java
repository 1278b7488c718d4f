package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * HTTP 请求队列管理类
 * 负责请求的串行执行、去重、合并等管理功能。
 * 采用单例队列设计，通过独立线程循环处理请求。
 */
public final class RequestQueue implements Runnable {
    /**
     * 待处理的请求队列
     */
    private static Vector pending;

    /**
     * 队列同步对象
     */
    private static Object lock = new Object();

    /**
     * 是否使用代理服务器访问
     */
    private static boolean useProxy = true;

    /**
     * 单例实例
     */
    private static RequestQueue instance;

    /**
     * 当前正在处理的请求
     */
    private HttpRequest current;

    /**
     * 下一个待处理的请求
     */
    private HttpRequest next;

    /**
     * 当前请求的响应数据
     */
    private ResponseData response;

    /**
     * 收到 WML 页面后的重试计数器
     */
    private int wmlRedirects;

    /**
     * 节流机制的起始时间
     */
    private static long throttleStart;

    /**
     * 上次请求开始时间（用于超时检测）
     */
    private long startTime;

    /**
     * 队列运行状态标记
     */
    private boolean running = true;

    /**
     * 错误码缓存
     */
    private String errorCode;

    /**
     * 队列线程主体方法
     * 采用阻塞等待模式处理请求队列
     */
    public final void run() {
        // The loop ends only when running is cleared, which enqueue does when it replaces a
        // stalled queue with a fresh instance and thread.
        while (running) {
            if (current == null) {
                synchronized (lock) {
                    if (pending.size() <= 0) {
                        try {
                            // With nothing pending the thread sleeps here until addToQueue calls
                            // notify. The continue re-checks the queue and the running flag after
                            // waking.
                            lock.wait();
                            continue;
                        } catch (Exception e) {
                        }
                    } else {
                        next = (HttpRequest) pending.firstElement();
                        // A head request of type 5 is held back until it has waited at least 1000
                        // ms. It stays at the front, so everything behind it waits too.
                        if (next.priority == 5) {
                            if (throttleStart == 0) {
                                throttleStart = System.currentTimeMillis();
                            }
                            // Within the 1000 ms window this goes back to the loop top without
                            // sleeping, so the loop spins and keeps taking and releasing the lock
                            // until the window has passed.
                            if (System.currentTimeMillis() - throttleStart <= 1000) {
                                continue;
                            }
                            throttleStart = 0;
                        }
                        current = next;
                        next = null;
                        // The request is removed only while lock is held, so removeMatching and
                        // addToQueue never see it half taken.
                        pending.removeElementAt(0);
                    }
                }
            }
            // A nonzero startTime marks a request in flight. enqueue treats more than 60000 ms
            // since this point as a stalled thread.
            startTime = System.currentTimeMillis();

            if (running) {
                MenuPanel.touchProgress(startTime);
            }
            try {
                sendRequest();
                Thread.yield();
            } catch (CancelException cancel) {
                try {
                    response.stage = 3;
                    current.listener.handleRequest(response);
                } catch (Exception ignored) {
                }
            } catch (IOException e) {
                try {
                    response.stage = 13;
                    // An errorCode set while reading the body is passed to the listener once and
                    // then cleared, so it cannot leak into the next request.
                    response.resultCode = errorCode;
                    errorCode = null;
                    current.listener.handleRequest(response);
                } catch (Exception ignored) {
                }
            } catch (Exception e) {
                try {
                    response.stage = 2;
                    current.listener.handleRequest(response);
                } catch (Exception ignored) {
                }
            }
            // These are reset so the next loop pass takes a new request from pending, and so
            // abortMatching sees no current request while idle. current and response are cleared
            // under lock, which abortCurrent and abortMatching's callers hold while they read them.
            startTime = 0;
            synchronized (lock) {
                response = null;
                current = null;
            }

        }
    }

    /**
     * 执行单个请求
     * 完整实现 HTTP 请求的生命周期管理，包括连接、响应处理、WML 页面重试等
     */
    private void sendRequest() throws Exception {
        ContentPage listener = null;
        try {
            listener = current.listener;
            response = new ResponseData();
            response.request = current;
            response.code = current.code;
            response.priority = current.priority;
            response.url = current.url;
            response.cacheKey = current.cacheKey;

            // The start notice (11) goes out only for a request that is not cancelled and not
            // already aborted. A request with state 3 skips it.
            if (!current.skipCache && current.state != 3) {
                response.stage = 11;
                listener.handleRequest(response);
            }
            boolean retry = true;
            // The loop repeats only while readResponseBody returns true, which happens when the
            // server answers with a WML page. wmlRedirects caps this at two extra attempts for
            // each request.
            wmlRedirects = 0;
            while (retry) {
                response.stage = 8;
                listener.handleRequest(response);
                current.url = ImageUtil.urlEncode(current.url);
                if (useProxy) {
                    int pathStart = current.url.indexOf('/', 7);
                    StringBuffer sb = new StringBuffer("http://").append(ImageUtil.getConfig("Proxy"));
                    sb.append(current.url.substring(pathStart));
                    current.connection = (HttpConnection) Connector.open(sb.toString(), Connector.READ_WRITE, true);
                    current.connection.setRequestProperty("X-Online-Host", current.url.substring(7, pathStart));
                } else {
                    current.connection =
                            (HttpConnection) Connector.open(current.url, Connector.READ_WRITE, true);
                }
                setRequestHeaders(current);

                if (current.bodyMode == 1) {
                    current.connection.setRequestMethod("POST");
                    current.connection.setRequestProperty(
                            "Content-Type", "application/xml");
                    OutputStream os = current.connection.openOutputStream();
                    os.write(current.body);
                    os.close();
                }
                int status = current.connection.getResponseCode();

                // Only 200 and 206 count as success. Any other status is stored in httpStatus and
                // surfaced as an IOException, so run reports stage 13.
                if (status != HttpConnection.HTTP_OK && status != HttpConnection.HTTP_PARTIAL) {
                    response.httpStatus = status;
                    current.connection.close();
                    throw new ConnectionNotFoundException();
                }
                readResponseHeaders(current, response);

                // state 3 is set by abortCurrent or abortMatching from another thread.
                // Checking it after the headers stops the body read for an aborted request.
                if (current.state == 3) {
                    throw new CancelException();
                }
                response.stage = 9;
                listener.handleRequest(response);

                retry = readResponseBody();

                if (current.connection != null) {
                    current.connection.close();
                    current.connection = null;
                }
            }
            response.stage = 1;
            // The body is decompressed only when the server sent an Encoding-Type header and a
            // body was kept.
            if (response.body != null && response.encodingType != null) {
                response.body = GzipUtil.decompress(response.body);
            }
            listener.handleRequest(response);

        } finally {

            // This closes the connection on every exit path, including exceptions thrown between
            // open and the in-loop close.
            if (current.connection != null) {
                current.connection.close();
                current.connection = null;
            }
        }
    }


    private static void setRequestHeaders(HttpRequest request) throws IOException {
        request.connection.setRequestProperty("Client-Agent", ImageUtil.getUserAgent());
        request.connection.setRequestProperty("user-id",
                RecordStoreManager.getInstance().getUserProfile().appKey);

        ImageUtil.buildSignature();
        request.connection.setRequestProperty(
                "ClientHash", ImageUtil.buildSignature());

        if (ImageUtil.cookie != null) {
            request.connection.setRequestProperty("Cookie", ImageUtil.cookie);
        }
        request.connection.setRequestProperty("APIVersion", "1.0.0");
        // gzip is asked for only when encodingType is "true" and the request is not of type 1.
        // encodingType must not be null.
        if (request.encodingType.equals("true") && request.priority != 1) {
            request.connection.setRequestProperty("encoding-type", "gzip");
        }
        if (request.requestType == 1) {
            // headers holds name/value pairs in sequence. With an odd length the last name is
            // dropped.
            int pairCount = request.headers.length / 2;
            for (int j = 0; j < pairCount; j++) {
                request.connection.setRequestProperty(request.headers[j << 1],
                        request.headers[(j << 1) + 1]);
            }

        }
    }

    /**
     * 读取并解析 HTTP 响应头。
     *
     * @param request  HTTP 请求对象
     * @param response 存储响应数据的对象
     */
    private static void readResponseHeaders(HttpRequest request, ResponseData response) throws IOException {
        response.mimeType = request.connection.getHeaderField("Content-Type");
        response.resultCode = request.connection.getHeaderField("result-code");
        response.cookie = request.connection.getHeaderField("Set-Cookie");
        response.encodingType = request.connection.getHeaderField("Encoding-Type");
        response.requestUrl = request.connection.getHeaderField("Request-URL");
        // The latest Set-Cookie replaces the shared cookie that setRequestHeaders sends on every
        // later request.
        if (response.cookie != null) {
            ImageUtil.cookie = response.cookie;
        }
        // 缺少或无效的 Content-Length 会抛出异常
        Integer.parseInt(
                request.connection.getHeaderField("Content-Length"));

        // responseHeaderNames lists extra header names. headerValues gets the values in the same
        // order, with null for any header that is missing.
        if (request.responseHeaderNames != null) {
            response.headerValues = new String[request.responseHeaderNames.length];
            for (int j = 0; j < request.responseHeaderNames.length; j++) {
                response.headerValues[j] =
                        request.connection.getHeaderField(request.responseHeaderNames[j]);
            }
        }
    }


    private boolean readResponseBody() throws IOException {
        InputStream is = null;
        ByteArrayOutputStream bos = null;
        boolean retry = false;
        try {
            response.readBuffer = new byte[1024];
            is = current.connection.openInputStream();
            bos = new ByteArrayOutputStream();
            if (is != null) {
                // The 1024-byte body array is only a read buffer here. response.readCount ends as
                // -1, and response.body is not the full content.
                while ((response.readCount = is.read(response.readBuffer)) != -1) {
                    bos.write(response.readBuffer, 0, response.readCount);
                    bos.flush();
                }
            }
            // Any content type containing "wml" means a gateway page rather than data. Only the
            // two WML types are retried. Any other such type fails at once with error code "9901".
            if (response.mimeType != null && response.mimeType.indexOf("wml") != -1) {
                if (response.mimeType.startsWith("text/vnd.wap.wml") ||
                        response.mimeType.startsWith("application/vnd.wap.wmlc")) {
                    retry = true;
                    if (wmlRedirects < 2) {
                        // For an aborted request the counter is reset and the request ends as
                        // cancelled instead of retrying, so the gateway page is never its body.
                        if (current.state != 3) {
                            wmlRedirects++;
                        } else {
                            wmlRedirects = 0;
                            throw new CancelException();
                        }
                    } else {
                        errorCode = "9901";
                        throw new ConnectionNotFoundException();
                    }
                } else {
                    errorCode = "9901";
                    throw new ConnectionNotFoundException();
                }
            }
            if (!retry) {
                response.body = bos.toByteArray();
            }
        } finally {
            if (bos != null) {
                bos.close();
            }
            if (is != null) {
                is.close();
            }
        }
        return retry;
    }

    /**
     * 合并重复请求
     *
     * @param request 待提交的新请求
     * @return 是否发生了合并操作
     */
    public static boolean mergeIfDuplicate(HttpRequest request) {
        boolean merged = false;
        if (instance != null) {
            removeMatching(-1, request);
            synchronized (lock) {
                merged = abortMatching(-1, request);
            }
        }
        return merged;
    }

    /**
     * 取消指定 ID 的请求
     *
     * @param id 请求 ID
     */
    public static void cancelByKey(int id) {
        if (instance != null) {
            removeMatching(id, null);
            synchronized (lock) {
                abortMatching(id, null);
            }
        }
    }

    public static void abortCurrent() {
        // This uses instance without a null check, so it must only be called after enqueue has
        // created the queue.
        synchronized (lock) {
            if (instance.current != null) {
                instance.current.state = 3;
                if (instance.response != null) {
                    instance.response.stage = 3;
                }
            }
        }
    }

    private static boolean abortMatching(int id, HttpRequest request) {
        boolean matched = false;
        if (instance.current != null) {
            if (id != -1) {
                // When cancelling by id, only types 1, 2 and 5 whose actionCode equals the id are
                // aborted.
                if ((instance.current.priority == 1 || instance.current.priority == 2 || instance.current.priority == 5) &&
                        instance.current.actionCode == id) {
                    instance.current.state = 3;
                    if (instance.response != null) {
                        instance.response.stage = 3;
                    }
                }
            } else {
                if (instance.current.priority == 2 || instance.current.priority == 5 ||
                        instance.current.priority == 6) {
                    instance.current.state = 3;
                    if (instance.response != null) {
                        instance.response.stage = 3;
                    }
                } else if (instance.current.priority == 3) {
                    // A type 3 request merges into the running one only if offset, total and URL
                    // match and the response is not yet final (stage 1). The running response's
                    // level is then set to 2.
                    matched = (request != null &&
                            request.code == instance.current.code &&
                            request.actionCode == instance.current.actionCode &&
                            instance.current.url != null && request.url != null &&
                            instance.current.url.equals(request.url) &&
                            instance.response != null && instance.response.stage != 1);
                    if (matched) {
                        instance.response.priority = 2;
                    }
                }
            }
        }
        return matched;
    }

    private static void removeMatching(int id, HttpRequest request) {
        int i;
        synchronized (lock) {
            if (pending == null) {
                return;
            }
            // i advances only when nothing was removed, because a removal shifts the next element
            // into slot i.
            for (i = 0; i < pending.size(); ) {
                HttpRequest r = (HttpRequest) pending.elementAt(i);
                boolean remove = false;
                switch (r.priority) {
                    case 0:
                    case 4:
                    default:
                        break;

                    case 1:
                        if (id != -1 && id == r.actionCode) {
                            remove = true;
                        }
                        break;

                    case 2:
                    case 5:
                    case 6:
                        // With id -1 every pending request of type 2, 5 or 6 is dropped, whatever
                        // its actionCode.
                        if ((id != -1 && id == r.actionCode) || id == -1) {
                            remove = true;
                        }
                        break;

                    case 3:
                        if (id == -1 && request != null &&
                                r.code == request.code &&
                                r.actionCode == request.actionCode) {
                            remove = true;
                        }
                        break;
                }
                if (remove) {
                    pending.removeElement(r);
                }
                if (!remove) {
                    i++;
                }
            }
        }
    }

    /**
     * 添加请求到队列
     * 包含队列初始化、线程复活等生命周期管理
     *
     * @param request 待执行的 HTTP 请求
     */
    public static void enqueue(HttpRequest request) {
        if (instance == null) {
            instance = new RequestQueue();
            pending = new Vector();
            new Thread(instance).start();
        } else if (instance.startTime != 0 &&
                System.currentTimeMillis() - instance.startTime > 60000L) {

            instance.running = false;
            abortCurrent();
            instance = new RequestQueue();
            new Thread(instance).start();
        }
        dispatch(request);
    }

    private static void dispatch(HttpRequest request) {

        switch (request.priority) {
            case 0:
            case 3:
                addToQueue(request, -1);
                return;

            case 1:
                if (pending != null) {
                    // A type 1 request goes in front of the first pending type 3 request, or at
                    // the end if there is none. If pending is null it is dropped. The search holds
                    // lock so the worker cannot take the head meanwhile.
                    synchronized (lock) {
                        for (int i = 0; i < pending.size(); i++) {
                            HttpRequest existing = (HttpRequest) pending.elementAt(i);
                            if (existing.priority == 3) {
                                addToQueue(request, i);
                                return;
                            }
                        }
                        addToQueue(request, -1);
                    }
                }
                return;

            case 2:
            case 4:
            case 5:
            case 6:
                break;

            default:
                return;
        }

        // Types 2, 4, 5 and 6 first clear matching pending and running requests, then go to the
        // front of the queue unless merged.
        if (!mergeIfDuplicate(request)) {
            addToQueue(request, 0);
        }
    }

    /**
     * 将请求插入队列指定位置
     *
     * @param request 请求对象
     * @param index   插入位置（-1 表示队列尾部）
     */
    private static void addToQueue(HttpRequest request, int index) {
        synchronized (lock) {
            if (index < 0) {
                pending.addElement(request);
                lock.notify();
            } else {
                pending.insertElementAt(request, index);
                lock.notify();
            }
        }
    }
}
