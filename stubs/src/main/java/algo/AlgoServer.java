/*
 * Algorithm-server replacement: a small HTTP server on 127.0.0.1 standing in for the algorithm servers.
 * Every request is a POST with a JSON body; every answer is HTTP 200 with
 * {"errorCode": int, "description": String, "data": object or null}, errorCode 0 meaning success.
 * Paths are looked up in a map from path to handler, filled by the handler groups in registerDefaults().
 */
package algo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class AlgoServer {

    public static final String URL_PROPERTY = "cvp.algo.url";

    private static final Map<String, AlgoHandler> HANDLERS = new HashMap<>();
    private static String url;

    private AlgoServer() {
    }

    /** Starts the server once (daemon threads, free port) and returns its base URL, also put in cvp.algo.url. */
    public static synchronized String start() {
        if (url != null) {
            return url;
        }
        registerDefaults();
        // The server's threads take their daemon flag from the thread that creates them, so create it in a daemon.
        final HttpServer[] server = new HttpServer[1];
        final Exception[] failure = new Exception[1];
        Thread starter = new Thread(() -> {
            try {
                HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
                s.createContext("/", AlgoServer::serve);
                s.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "algo-server");
                    t.setDaemon(true);
                    return t;
                }));
                s.start();
                server[0] = s;
            } catch (Exception e) {
                failure[0] = e;
            }
        }, "algo-server-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted while starting the algorithm server", e);
        }
        if (server[0] == null) {
            throw new IllegalStateException("the algorithm server could not start", failure[0]);
        }
        url = "http://127.0.0.1:" + server[0].getAddress().getPort();
        System.setProperty(URL_PROPERTY, url);
        return url;
    }

    /** Adds the handler of a path such as "/presetocr/idcard/recognize", before the server starts. */
    static void register(String path, AlgoHandler handler) {
        HANDLERS.put(path, handler);
    }

    /** The paths served from the start. Add the registration of new groups of paths here. */
    private static void registerDefaults() {
        OcrHandlers.registerAll();
        ClassifierHandlers.registerAll();
        DocHandlers.registerAll();
        DiffHandlers.registerAll();
        TamperHandlers.registerAll();
    }

    private static void serve(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            answer = answer(0, "success", dispatch(exchange));
        } catch (AlgoException e) {
            answer = answer(e.getErrorCode(), e.getMessage(), null);
        } catch (Throwable t) {
            System.err.println("algo server: " + exchange.getRequestURI().getPath() + " failed: " + t);
            answer = answer(1500, "internal error of the algorithm server (" + t.getClass().getSimpleName() + ")", null);
        }
        byte[] bytes = JSON.toJSONString(answer, SerializerFeature.WriteMapNullValue).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Object dispatch(HttpExchange exchange) throws IOException, AlgoException {
        String path = exchange.getRequestURI().getPath();
        AlgoHandler handler = HANDLERS.get(path);
        if (handler == null) {
            throw new AlgoException(404, "unknown path: " + path);
        }
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        JSONObject parsed;
        try {
            parsed = JSON.parseObject(body);
        } catch (RuntimeException e) {
            throw AlgoException.badInput("the request body is not valid JSON");
        }
        return handler.handle(parsed);
    }

    private static JSONObject answer(int errorCode, String description, Object data) {
        JSONObject answer = new JSONObject(true);
        answer.put("errorCode", errorCode);
        answer.put("description", description);
        answer.put("data", data);
        return answer;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
