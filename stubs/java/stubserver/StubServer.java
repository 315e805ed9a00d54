/* Stand-in for the app's backend server (not served by any registry here): only the endpoints and reply keys this app's callers use. */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The replacement HTTP server the app talks to (through RetrofitService). It listens on the
 * loopback address only. Replies are {"STATUS":1|0,"ERRMSG":"..","RESULT":..}; GET requests
 * for picture paths get PNG bytes (uploaded files get their own bytes back).
 *
 * Use: StubServer s = StubServer.start(0); s.baseUrl(); s.store(); s.stop().
 */
public final class StubServer {

    private final HttpServer http;
    private final ExecutorService pool;
    private final Store store;
    private final Map<String, Endpoint> endpoints = new ConcurrentHashMap<String, Endpoint>();

    private StubServer(HttpServer http, ExecutorService pool, Store store) {
        this.http = http;
        this.pool = pool;
        this.store = store;
    }

    /** Starts a server with a fresh seeded state on 127.0.0.1:port (0 = any free port). */
    public static StubServer start(int port) throws IOException {
        Store store = Store.fromSeed();
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final AtomicInteger n = new AtomicInteger();
        ExecutorService pool = Executors.newFixedThreadPool(4, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stubserver-" + n.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        });
        final StubServer server = new StubServer(http, pool, store);
        AccountApi.register(server);
        HomeApi.register(server);
        CartOrderApi.register(server);
        DealerApi.register(server);
        InfoApi.register(server);
        PayApi.register(server);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                server.dispatch(ex);
            }
        });
        http.setExecutor(pool);
        http.start();
        return server;
    }

    /** Registers (or replaces) the endpoint of a path such as "app/1/login.json". */
    public void register(String path, Endpoint endpoint) {
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        endpoints.put(path, endpoint);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** "http://127.0.0.1:PORT", without a trailing "/". */
    public String baseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public Store store() {
        return store;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StubServer s = start(port);
        System.out.println(s.baseUrl());
        new CountDownLatch(1).await();
    }

    // ------------------------------------------------------------------ dispatch

    private void dispatch(HttpExchange ex) throws IOException {
        try {
            Request req = Request.parse(ex.getRequestMethod(), ex.getRequestURI().getRawPath(),
                    ex.getRequestURI().getRawQuery(), host(ex),
                    ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody());
            Endpoint e = endpoints.get(req.path);
            if (e == null) {
                if ("GET".equals(req.method) || "HEAD".equals(req.method)) {
                    Reply file = file("/" + req.path);
                    if (file != null) {
                        send(ex, file);
                        return;
                    }
                }
                send(ex, Reply.bytes(404, "text/plain;charset=UTF-8",
                        ("no such path: /" + req.path).getBytes(StandardCharsets.UTF_8)));
                return;
            }
            Object out;
            synchronized (store) {
                store.expireOrders();
                try {
                    out = e.handle(req, store);
                } catch (Failure f) {
                    out = Reply.fail(f.getResult(), f.getMessage());
                }
            }
            if (!(out instanceof Reply)) {
                String errmsg = "操作成功";
                if (out instanceof String) {
                    errmsg = (String) out;
                } else if (out instanceof Map && ((Map<?, ?>) out).get("resp_desc") instanceof String) {
                    errmsg = (String) ((Map<?, ?>) out).get("resp_desc");
                }
                out = Reply.ok(out, errmsg);
            }
            send(ex, (Reply) out);
        } catch (Throwable t) {
            t.printStackTrace();
            String msg = "服务器错误：" + t;
            send(ex, Reply.fail(msg, msg));
        } finally {
            ex.close();
        }
    }

    private String host(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Host");
        return h == null || h.trim().length() == 0 ? "127.0.0.1:" + getPort() : h.trim();
    }

    private Reply file(String path) throws IOException {
        Model.Upload up;
        synchronized (store) {
            up = store.uploads.get(path);
        }
        if (up != null) {
            return Reply.bytes(200, up.contentType, up.data);
        }
        if (Images.isImagePath(path)) {
            return Reply.bytes(200, "image/png", Images.png(path));
        }
        return null;
    }

    private void send(HttpExchange ex, Reply r) throws IOException {
        byte[] body;
        String type;
        if (r.bytes != null) {
            body = r.bytes;
            type = r.contentType;
        } else {
            body = Json.GSON.toJson(r.json).getBytes(StandardCharsets.UTF_8);
            type = "application/json;charset=UTF-8";
            ex.getResponseHeaders().set("Cache-Control", "no-store");
        }
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(r.code, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            OutputStream os = ex.getResponseBody();
            os.write(body);
            os.flush();
        }
    }
}
