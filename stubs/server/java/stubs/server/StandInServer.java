// Stand-in for the app's backend server: the ten JSON API calls over HTTP on localhost, the images,
// sounds and web pages the catalogue names, and the calling (SIP) server stand-in beside it.
package stubs.server;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInServer {
    public static final String DEFAULT_CATALOGUE = "stubs/server/catalogue.json";
    private final Backend backend = new Backend();
    private HttpServer http;
    private ExecutorService pool;
    private CallingServer calling;

    private StandInServer() {}

    public static StandInServer start(int httpPort) throws Exception { return start(httpPort, DEFAULT_CATALOGUE); }

    public static StandInServer start(int httpPort, String cataloguePath) throws Exception {
        StandInServer s = new StandInServer();
        String text = new String(Files.readAllBytes(Paths.get(cataloguePath)), StandardCharsets.UTF_8);
        s.calling = new CallingServer(s.backend, 0);
        s.calling.start();
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        s.pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stand-in-http"); t.setDaemon(true); return t; });
        s.http.setExecutor(s.pool);
        s.http.createContext("/", s::serve);
        text = text.replace("{port}", String.valueOf(s.port())).replace("{sip_port}", String.valueOf(s.sipPort()));
        s.backend.load(JsonParser.parseString(text).getAsJsonObject());
        s.http.start();
        return s;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        calling.stop();
    }

    public int port() { return http.getAddress().getPort(); }

    public int sipPort() { return calling.getPort(); }

    /** The calling server's view of this server's state. */
    public CallLedger ledger() { return backend; }

    /** The SMS inbox: the OTP last sent to a normalized number (calling code + digits), or null. */
    public String lastOtp(String normalizedNum) { return backend.lastOtp(normalizedNum); }

    public void setBalanceMinutes(String userIdOrNormalizedNum, int minutes) { backend.setBalanceMinutes(userIdOrNormalizedNum, minutes); }

    /** Balance in minutes of a userId or registered normalized number; -1 when unknown. */
    public int balanceMinutes(String identity) { return backend.balanceMinutes(identity); }

    /** Overrides one app_configurations key (e.g. "showImpulseBuy", true) until reset. */
    public void setConfig(String key, Object value) { backend.setConfig(key, new Gson().toJsonTree(value)); }

    /** Back to the catalogue's initial state: no users, OTPs, transactions, messages or errors. */
    public void reset() { backend.reset(); }

    public List<JsonObject> contactMessages() { return backend.contactMessages(); }

    public List<JsonObject> callErrors() { return backend.callErrors(); }

    public List<JsonObject> transactions() { return backend.transactions(); }

    static void log(String msg) { System.out.println("[stand-in] " + msg); }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (method.equals("POST") && path.indexOf('/', 1) < 0) {
                JsonObject req;
                try {
                    req = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                } catch (RuntimeException e) {
                    req = new JsonObject();
                }
                JsonObject res = backend.handle(name, req);
                if (res == null) { send(ex, 404, "text/plain", "no such call".getBytes()); return; }
                log(name + " -> " + Backend.str(res, "status"));
                send(ex, 200, "application/json; charset=utf-8", res.toString().getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("GET") && path.startsWith("/img/") && name.endsWith(".png")) {
                send(ex, 200, "image/png", png(name));
            } else if (method.equals("GET") && path.startsWith("/sound/") && name.endsWith(".wav")) {
                send(ex, 200, "audio/wav", wav(name));
            } else if (method.equals("GET") && path.startsWith("/page/") && backend.catalogue().getAsJsonObject("pages").has(name)) {
                String title = Backend.str(backend.catalogue().getAsJsonObject("pages"), name);
                String q = ex.getRequestURI().getQuery() == null ? "" : ex.getRequestURI().getQuery().replace("&", "&amp;").replace("<", "&lt;");
                String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                        + title + "</h1><p>" + q + "</p></body></html>";
                send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes());
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    /** A 96x96 PNG of one colour picked from the name. */
    private static byte[] png(String name) throws IOException {
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        int rgb = (name.hashCode() & 0x7f7f7f) | 0x404040;
        for (int y = 0; y < 96; y++) for (int x = 0; x < 96; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** One second of a sine tone (pitch picked from the name), 8 kHz mono 16-bit PCM. */
    private static byte[] wav(String name) {
        int rate = 8000, n = rate, freq = 300 + Math.floorMod(name.hashCode(), 500);
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + 2 * n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(2 * n);
        for (int i = 0; i < n; i++) b.putShort((short) (8000 * Math.sin(2 * Math.PI * freq * i / rate)));
        return b.array();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        StandInServer s = start(port, args.length > 1 ? args[1] : DEFAULT_CATALOGUE);
        log("backend API on http://localhost:" + s.port() + "/ ; calling server (SIP/UDP) on "
                + Backend.str(s.backend.catalogue().getAsJsonObject("app_configurations"), "calling_server_ip") + ":" + s.sipPort());
    }
}
