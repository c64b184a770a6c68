package tracker;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the tracking server, which is an ad service and is not rebuilt here: a JDK
 * HttpServer on 127.0.0.1 at a free port. It records every request (method, path, body) and
 * answers 200 with the settings it was handed for a ".../settings" request and "{}" for any other,
 * or 500 to everything while it is told to fail.
 */
public class StubTrackingServer {
    public static class Request {
        public final String method;
        public final String path;
        public final String body;

        Request(String method, String path, String body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + body;
        }
    }

    private final HttpServer server;
    private final List<Request> requests = new ArrayList<Request>();
    private volatile String settings = "{}";
    private volatile boolean failing = false;

    public StubTrackingServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void setSettings(String settings) {
        this.settings = settings;
    }

    public void setFailing(boolean failing) {
        this.failing = failing;
    }

    public synchronized List<Request> requests() {
        return new ArrayList<Request>(requests);
    }

    /**
     * The requests whose path ends with pathEnd, once there are at least count of them or the
     * time is up.
     */
    public synchronized List<Request> await(String pathEnd, int count, long timeoutMillis) throws InterruptedException {
        long deadline = System.nanoTime() + timeoutMillis * 1000000L;
        List<Request> found = matching(pathEnd);
        while (found.size() < count && System.nanoTime() < deadline) {
            wait(Math.max(1, (deadline - System.nanoTime()) / 1000000L));
            found = matching(pathEnd);
        }
        return found;
    }

    public void stop() {
        server.stop(0);
    }

    private List<Request> matching(String pathEnd) {
        List<Request> found = new ArrayList<Request>();
        for (Request request : requests) {
            if (request.path.endsWith(pathEnd)) {
                found.add(request);
            }
        }
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        byte[] answer = (path.endsWith("/settings") ? settings : "{}").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(failing ? 500 : 200, answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
        synchronized (this) {
            requests.add(new Request(exchange.getRequestMethod(), path, body));
            notifyAll();
        }
    }
}
