package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for the SDK maker's servers, which can't be had: a small data API and push server on
 * this machine. Run it with `java stubs/StubServer.java` (ports: -Dstub.http.port=6226,
 * -Dstub.push.port=6225).
 * <ul>
 * <li>Data API: POST /data/records, /device/bind and /data/crashdumps keep and print the JSON that
 * arrives (an array's elements one by one); GET on the same path returns all of it as one array.</li>
 * <li>Push server: frames of a type byte, a 4-byte length and a payload. A HELLO (1) without a
 * token gets a new token in a TOKEN frame (2); each connection is kept by its token.
 * POST /push?token=HEX with a push's JSON sends it to that connection as a PUSH frame (3), or
 * answers 404 when the device isn't connected.</li>
 * </ul>
 */
public class StubServer {
    private static final String[] DATA_PATHS = {"/data/records", "/device/bind", "/data/crashdumps"};

    private final Map<String, StringBuilder> received = new ConcurrentHashMap<>();
    private final Map<String, DataOutputStream> devices = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer http;
    private ServerSocket push;

    public static void main(String[] args) throws IOException {
        new StubServer().start(Integer.getInteger("stub.http.port", 6226), Integer.getInteger("stub.push.port", 6225));
    }

    public StubServer start(int httpPort, int pushPort) throws IOException {
        startHttp(httpPort);
        push = new ServerSocket(pushPort);
        new Thread(this::acceptDevices, "stub-push").start();
        System.out.println("stub: data API on http://localhost:" + httpPort + ", push server on port " + pushPort);
        return this;
    }

    /**
     * Takes the data API up; stopHttp takes it down, as when the server is unreachable.
     */
    public void startHttp(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(port), 0);
        for (String path : DATA_PATHS) {
            received.putIfAbsent(path, new StringBuilder());
            http.createContext(path, this::data);
        }
        http.createContext("/push", this::push);
        http.start();
    }

    public void stopHttp() {
        http.stop(0);
    }

    /**
     * All that arrived on a data path, as one JSON array.
     */
    public String received(String path) {
        StringBuilder items = received.get(path);
        synchronized (items) {
            return "[" + items + "]";
        }
    }

    private void data(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        StringBuilder items = received.get(path);
        if ("POST".equals(exchange.getRequestMethod())) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            System.out.println("stub: POST " + path + " " + body);
            String item = body.startsWith("[") ? body.substring(1, body.length() - 1) : body;
            synchronized (items) {
                items.append(items.length() > 0 && !item.isEmpty() ? "," : "").append(item);
            }
            answer(exchange, 200, "{\"result\":\"ok\"}");
        } else {
            answer(exchange, 200, received(path));
        }
    }

    private void push(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String token = null == query ? "" : query.replaceFirst("^token=", "").toLowerCase();
        byte[] json = exchange.getRequestBody().readAllBytes();
        DataOutputStream device = devices.get(token);
        boolean sent = false;
        if (null != device) {
            try {
                sendFrame(device, 3, json);
                sent = true;
            } catch (IOException e) {
                devices.remove(token, device);
            }
        }
        System.out.println("stub: push to " + token + (sent ? " sent " : " not connected ") + new String(json, StandardCharsets.UTF_8));
        answer(exchange, sent ? 200 : 404, sent ? "sent" : "not connected");
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void acceptDevices() {
        while (true) {
            try {
                Socket socket = push.accept();
                new Thread(() -> serveDevice(socket), "stub-device").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * Reads the HELLO, gives a new device its token, keeps the connection until it closes.
     */
    private void serveDevice(Socket socket) {
        String token = null;
        DataOutputStream out = null;
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            out = new DataOutputStream(s.getOutputStream());
            int type = in.readByte();
            byte[] hello = new byte[in.readInt()];
            in.readFully(hello);
            if (type != 1) {
                return;
            }
            int keyLength = ((hello[9] & 0xff) << 8) | (hello[10] & 0xff);
            int tokenStart = 11 + keyLength;
            byte[] tokenBytes = java.util.Arrays.copyOfRange(hello, tokenStart, hello.length);
            if (tokenBytes.length == 0) {
                tokenBytes = new byte[16];
                random.nextBytes(tokenBytes);
                sendFrame(out, 2, tokenBytes);
            }
            token = HexFormat.of().formatHex(tokenBytes);
            devices.put(token, out);
            System.out.println("stub: device connected, token " + token);
            while (in.read() != -1) {
                // the device sends nothing more; wait until it closes
            }
        } catch (IOException e) {
            // connection gone
        } finally {
            if (null != token) {
                devices.remove(token, out);
                System.out.println("stub: device disconnected, token " + token);
            }
        }
    }

    private static void sendFrame(DataOutputStream out, int type, byte[] payload) throws IOException {
        synchronized (out) {
            out.writeByte(type);
            out.writeInt(payload.length);
            out.write(payload);
            out.flush();
        }
    }
}
