// Stand-in for the app's outside servers, which can't be had here: cameras.php, camera.php and
// countries.php (AES-encrypted replies), more-apps.php, the cameras' MJPEG streams, snapshots,
// history images and app icons. It works from the data files beside it (cameras.tsv,
// more-apps.tsv) and from each request; likes are kept per device in memory while it runs.
// HTTPS on 127.0.0.1:443 with the PKCS12 store named by javax.net.ssl.trustStore (the build makes
// it), plain HTTP on 127.0.0.1:80; the hosts file stubs/hosts points the app's server names here.
// Run from the project root: java -Djavax.net.ssl.trustStore=target/standin.p12
//   -Djavax.net.ssl.trustStorePassword=changeit stubs/server/standin/Server.java
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Server implements HttpHandler {
    /** The key that the app's AES.decryptString uses. */
    static final String AES_KEY = "YOUR_AES_KEY_16B";
    static final String BASE = "http://api.webcams.example";
    static final String DATA = "stubs/server/";

    static class Cam {
        long id;
        int countryId, width, height;
        String country, city, name;
        boolean sendsLength;
        Set<Integer> historyHours = new HashSet<>();
    }

    final Map<Long, Cam> cams = new LinkedHashMap<>();
    final List<String[]> apps = new ArrayList<>();
    /** Camera id to the device_uids that like it. */
    final Map<Long, Set<String>> likes = new ConcurrentHashMap<>();

    private static Server running;
    private HttpsServer https;
    private HttpServer http;
    private ExecutorService executor;

    public static void main(String[] args) throws Exception {
        start();
    }

    public static synchronized void start() throws Exception {
        if (running != null) {
            return;
        }
        Server server = new Server();
        for (String[] f : rows("cameras.tsv")) {
            Cam c = new Cam();
            c.id = Long.parseLong(f[0]);
            c.countryId = Integer.parseInt(f[1]);
            c.country = f[2];
            c.city = f[3];
            c.name = f[4];
            c.width = Integer.parseInt(f[5]);
            c.height = Integer.parseInt(f[6]);
            c.sendsLength = f[7].equals("yes");
            for (String h : f[8].split(",")) {
                c.historyHours.add(Integer.parseInt(h));
            }
            server.cams.put(c.id, c);
        }
        server.apps.addAll(rows("more-apps.tsv"));

        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            store.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        server.executor = Executors.newCachedThreadPool();
        server.https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.https.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        for (HttpServer s : new HttpServer[] {server.https, server.http}) {
            s.createContext("/", server);
            s.setExecutor(server.executor);
            s.start();
        }
        running = server;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.https.stop(0);
            running.http.stop(0);
            running.executor.shutdownNow();
            running = null;
        }
    }

    static List<String[]> rows(String file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(DATA + file), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) {
                rows.add(line.split("\t"));
            }
        }
        return rows;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String[] parts = path.split("/");
            if (path.equals("/cameras/cameras.php")) {
                reply(ex, "application/octet-stream", encrypt(cameras(q)));
            } else if (path.equals("/cameras/camera.php")) {
                reply(ex, "application/octet-stream", encrypt(camera(q)));
            } else if (path.equals("/cameras/countries.php")) {
                reply(ex, "application/octet-stream", encrypt(countries()));
            } else if (path.equals("/more-apps.php")) {
                reply(ex, "application/json", moreApps().getBytes(StandardCharsets.UTF_8));
            } else if (parts.length == 3 && parts[1].equals("stream") && cams.containsKey(Long.parseLong(parts[2]))) {
                stream(ex, cams.get(Long.parseLong(parts[2])));
            } else if (parts.length == 3 && parts[1].equals("snapshot") && cams.containsKey(Long.parseLong(parts[2]))) {
                Cam c = cams.get(Long.parseLong(parts[2]));
                reply(ex, "application/octet-stream", image(c.width, c.height, (int) (c.id * 37), 0, "jpg"));
            } else if (parts.length == 4 && parts[1].equals("history") && cams.containsKey(Long.parseLong(parts[2]))) {
                Cam c = cams.get(Long.parseLong(parts[2]));
                reply(ex, "application/octet-stream", image(c.width, c.height, Integer.parseInt(parts[3]) * 10, 0, "jpg"));
            } else if (parts.length == 3 && parts[1].equals("icon")) {
                reply(ex, "application/octet-stream", image(48, 48, Integer.parseInt(parts[2]) * 60, 0, "png"));
            } else {
                ex.sendResponseHeaders(404, -1);
            }
        } catch (IOException e) {
            // the client went away
        } catch (Exception e) {
            ex.sendResponseHeaders(400, -1);
        } finally {
            ex.close();
        }
    }

    static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                q.put(key, value);
            }
        }
        return q;
    }

    static void reply(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
    }

    /** AES/ECB/NoPadding over the UTF-8 bytes, zero-padded to a multiple of 16, as the app expects. */
    public static byte[] encrypt(String json) throws Exception {
        byte[] plain = json.getBytes(StandardCharsets.UTF_8);
        byte[] padded = new byte[(plain.length + 15) / 16 * 16];
        System.arraycopy(plain, 0, padded, 0, plain.length);
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AES_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
        return cipher.doFinal(padded);
    }

    static String str(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') {
                b.append('\\').append(ch);
            } else if (ch < 0x20) {
                b.append(String.format("\\u%04x", (int) ch));
            } else {
                b.append(ch);
            }
        }
        return b.append('"').toString();
    }

    Set<String> likers(long id) {
        return likes.computeIfAbsent(id, k -> ConcurrentHashMap.newKeySet());
    }

    /** Random cameras (of one country when country_id is above 0), or the cameras a device likes. */
    String cameras(Map<String, String> q) {
        int len = Integer.parseInt(q.getOrDefault("len", "10"));
        List<Cam> list = new ArrayList<>();
        if (q.containsKey("random")) {
            int countryId = Integer.parseInt(q.getOrDefault("country_id", "0"));
            for (Cam c : cams.values()) {
                if (countryId <= 0 || c.countryId == countryId) {
                    list.add(c);
                }
            }
            Collections.shuffle(list);
            list = list.subList(0, Math.min(len, list.size()));
        } else {
            String device = q.get("device_uid");
            for (Cam c : cams.values()) {
                if (device != null && likers(c.id).contains(device)) {
                    list.add(c);
                }
            }
            int pos = Math.min(Integer.parseInt(q.getOrDefault("pos", "0")), list.size());
            list = list.subList(pos, Math.min(pos + len, list.size()));
        }
        StringBuilder b = new StringBuilder("{\"items\":[");
        for (Cam c : list) {
            b.append(b.charAt(b.length() - 1) == '[' ? "" : ",");
            b.append("{\"id\":").append(c.id).append(",\"country\":").append(str(c.country))
                .append(",\"name\":").append(str(c.name)).append(",\"city\":").append(str(c.city))
                .append(",\"likes\":").append(likers(c.id).size())
                .append(",\"thumbnail\":").append(str(BASE + "/snapshot/" + c.id))
                .append(",\"url_mjpeg\":").append(str(BASE + "/stream/" + c.id))
                .append(",\"last_snapshot\":").append(str(BASE + "/snapshot/" + c.id)).append('}');
        }
        return b.append("]}").toString();
    }

    /** Likes and this device's like of one camera, toggled first with &like, and its history. */
    String camera(Map<String, String> q) {
        Cam c = cams.get(Long.parseLong(q.get("id")));
        String device = q.getOrDefault("device_uid", "");
        Set<String> likers = likers(c.id);
        if (q.containsKey("like") && !likers.remove(device)) {
            likers.add(device);
        }
        StringBuilder b = new StringBuilder("{\"likes\":").append(likers.size())
            .append(",\"is_like\":").append(likers.contains(device) ? 1 : 0);
        for (int h = 0; h < 24; h++) {
            String url = c.historyHours.contains(h) ? BASE + "/history/" + c.id + "/" + h : "";
            b.append(",\"history_utc_").append(h).append("\":").append(str(url));
        }
        return b.append('}').toString();
    }

    String countries() {
        Map<Integer, String> names = new LinkedHashMap<>();
        Map<Integer, Integer> counts = new HashMap<>();
        for (Cam c : cams.values()) {
            names.put(c.countryId, c.country);
            counts.merge(c.countryId, 1, Integer::sum);
        }
        StringBuilder b = new StringBuilder("{\"items\":[");
        for (Map.Entry<Integer, String> e : names.entrySet()) {
            b.append(b.charAt(b.length() - 1) == '[' ? "" : ",");
            b.append("{\"id\":").append(e.getKey()).append(",\"name\":").append(str(e.getValue()))
                .append(",\"count\":").append(counts.get(e.getKey())).append('}');
        }
        return b.append("]}").toString();
    }

    String moreApps() {
        StringBuilder b = new StringBuilder("{\"items\":[");
        for (String[] app : apps) {
            b.append(b.charAt(b.length() - 1) == '[' ? "" : ",");
            b.append("{\"id\":").append(app[0]).append(",\"name\":").append(str(app[1]))
                .append(",\"os_uid\":").append(str(app[2]))
                .append(",\"icon\":").append(str("http://api.publisher.example/icon/" + app[0]));
            for (int i = 3; i < app.length; i++) {
                String[] link = app[i].split("=", 2);
                b.append(',').append(str(link[0])).append(':').append(str(link[1]));
            }
            b.append('}');
        }
        return b.append("]}").toString();
    }

    /** A JPEG or PNG of one colour (from hue) with a white band whose place follows the frame number. */
    static byte[] image(int width, int height, int hue, int frame, String format) throws IOException {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((hue % 360) / 360f, 0.6f, 0.7f));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.WHITE);
        g.fillRect((frame * 8) % width, 0, 8, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    /** multipart/x-mixed-replace: a new frame every 100 ms until the client goes. */
    void stream(HttpExchange ex, Cam c) throws IOException, InterruptedException {
        ex.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        for (int frame = 0; ; frame++) {
            Thread.sleep(100);
            byte[] jpeg = image(c.width, c.height, (int) (c.id * 37), frame, "jpg");
            String head = "--frame\r\nContent-Type: image/jpeg\r\n"
                + (c.sendsLength ? "Content-Length: " + jpeg.length + "\r\n" : "") + "\r\n";
            out.write(head.getBytes(StandardCharsets.US_ASCII));
            out.write(jpeg);
            out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
        }
    }
}
