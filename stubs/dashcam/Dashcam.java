/*
 * A stand-in for the Wi-Fi dashcam the app drives, run on this machine (127.0.0.1 only) by the
 * tests and by the README's start command. It is not part of the app and not a test subject. It
 * follows the camera protocol (shared/DEVICE-PROTOCOL.md): an HTTP server answering `/?custom=1&cmd=N[&par=P|&str=S]`
 * from its own state, the card's files at their download paths (with a JPEG thumbnail for
 * cmd=4001), and the 3020 notifications pushed to every client of TCP port 3333.
 */
package dashcam;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.imageio.ImageIO;

public class Dashcam {
    public static final int NOTIFY_PORT = 3333;
    /** The card's size; free space is this less the files' sizes. */
    public static final long CARD_CAPACITY = 8L * 1024 * 1024 * 1024;
    public static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
    private static final DateTimeFormatter FILE_NAME = DateTimeFormatter.ofPattern("yyyy_MMdd_HHmmss");
    private static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n";
    /** Status for a bad parameter, a missing file or an unknown command. */
    public static final int FAILED = -1;

    /** Where a file sits on the card (its FPATH folder) and its ATTR. */
    public enum Kind {
        VIDEO("A:\\CARDV\\MOVIE\\", 32), EMERGENCY("A:\\CARDV\\MOVIE\\RO\\", 33), PHOTO("A:\\CARDV\\PHOTO\\", 32);

        final String dir;
        final int attr;

        Kind(String dir, int attr) {
            this.dir = dir;
            this.attr = attr;
        }
    }

    /** A file on the card. bytes is null for a file seeded by size: its content is generated. */
    public static class CardFile {
        public final Kind kind;
        public final String name, time;
        public final long size;
        final byte[] bytes;

        CardFile(Kind kind, String name, byte[] bytes, long size, String time) {
            this.kind = kind;
            this.name = name;
            this.bytes = bytes;
            this.size = bytes != null ? bytes.length : size;
            this.time = time;
        }

        public String fpath() {
            return kind.dir + name;
        }

        /** The download path, as the app's FileUtil.getDownloadURL builds it. */
        public String urlPath() {
            return "/" + fpath().replace("A:\\", "").replace("\\", "/");
        }
    }

    /**
     * The settings, by the command that sets them, with the highest value each takes and its
     * default: work mode, resolution, loop length (index into OFF..10MIN), audio, watermark,
     * G-sensor, live stream. 3011 restores the defaults (and the Wi-Fi name and password).
     */
    private static final int[][] SETTINGS = {
            {3001, 2, 1}, {2002, 2, 0}, {2003, 4, 1}, {2007, 1, 1}, {2008, 1, 1}, {2011, 3, 2}, {2015, 1, 1}};
    private final Map<Integer, Integer> settings = new ConcurrentHashMap<>();
    public volatile String wifiName, wifiPassword;
    // Device facts and the last date / time the app set (3005 / 3006).
    public volatile String deviceId = "ZXKJ518", firmware = "V1.0.0", date, time;
    /** When recording started (epoch ms), or -1 when not recording. */
    public volatile long recordingSince = -1;
    public volatile boolean locked, cardInserted = true;
    public final List<CardFile> files = new CopyOnWriteArrayList<>();
    /** Every request in order: the raw query for commands, path[?query] for files. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<Integer, Integer> failNext = new HashMap<>();
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private final byte[] thumbnail;
    private HttpServer http;
    private ServerSocket notifyServer;
    private ExecutorService pool, notifier;
    private int clipNumber;

    public Dashcam() {
        restoreSettings();
        thumbnail = makeJpeg();
    }

    // ---- controls for the tests -------------------------------------------------------------

    /** Starts both listeners on 127.0.0.1: HTTP on port, notifications on 3333. */
    public Dashcam start(int port) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        notifyServer = new ServerSocket();
        notifyServer.setReuseAddress(true);
        notifyServer.bind(new InetSocketAddress(loopback, NOTIFY_PORT));
        ThreadFactory daemons = r -> {
            Thread t = new Thread(r, "dashcam");
            t.setDaemon(true);
            return t;
        };
        pool = Executors.newCachedThreadPool(daemons);
        notifier = Executors.newSingleThreadExecutor(daemons);
        pool.execute(this::acceptClients);
        http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
        return this;
    }

    /** How many clients hold the notification socket open. */
    public int notificationClients() {
        return clients.size();
    }

    public void stop() {
        http.stop(0);
        try {
            notifyServer.close();
        } catch (IOException ignored) {
        }
        for (Socket client : clients) close(client);
        pool.shutdownNow();
        notifier.shutdownNow();
    }

    /** Seeds a file with these bytes; returns its FPATH. time is yyyy/MM/dd HH:mm:ss. */
    public String addFile(Kind kind, String name, byte[] bytes, String time) {
        CardFile file = new CardFile(kind, name, bytes, 0, time);
        files.add(file);
        return file.fpath();
    }

    /** Seeds a file of this size whose bytes are generated when fetched; returns its FPATH. */
    public String addFile(Kind kind, String name, long size, String time) {
        CardFile file = new CardFile(kind, name, null, size, time);
        files.add(file);
        return file.fpath();
    }

    /** Pulls (false) or inserts (true) the card, as a hand would: pushes -103 / -102. */
    public synchronized void setCardInserted(boolean inserted) {
        if (inserted == cardInserted) return;
        if (!inserted && recordingSince >= 0) {
            recordingSince = -1;
            locked = false;
        }
        cardInserted = inserted;
        notifyClients(inserted ? -102 : -103);
    }

    public void setDeviceId(String id) {
        deviceId = id;
    }

    /** The next reply to cmd carries status, and the command has no effect. */
    public synchronized void failNext(int cmd, int status) {
        failNext.put(cmd, status);
    }

    /** The current value of the setting that command cmd sets, e.g. setting(2003) = loop length. */
    public int setting(int cmd) {
        return settings.get(cmd);
    }

    public boolean isRecording() {
        return recordingSince >= 0;
    }

    public long usedSpace() {
        long used = 0;
        for (CardFile file : files) used += file.size;
        return used;
    }

    public long freeSpace() {
        return Math.max(0, CARD_CAPACITY - usedSpace());
    }

    // ---- commands ---------------------------------------------------------------------------

    private synchronized String command(int cmd, String par, String str) {
        Integer forced = failNext.remove(cmd);
        if (forced != null) return status(cmd, forced, "");
        int p = par != null && par.matches("\\d+") ? Integer.parseInt(par) : -1;
        switch (cmd) {
            case 8116:
                return status(cmd, 0, "<String>" + esc(deviceId) + "</String>\n");
            case 3012:
                return status(cmd, 0, "<String>" + esc(firmware) + "</String>\n");
            case 3023:
            case 3018:
                return status(cmd, 0, "");
            case 3005:
                if (str == null || !str.matches("\\d{4}-\\d{2}-\\d{2}")) return status(cmd, FAILED, "");
                date = str;
                return status(cmd, 0, "");
            case 3006:
                if (str == null || !str.matches("\\d{2}:\\d{2}:\\d{2}")) return status(cmd, FAILED, "");
                time = str;
                return status(cmd, 0, "");
            case 2001:
                if (p < 0 || p > 1) return status(cmd, FAILED, "");
                if (p == 1 && recordingSince < 0) {
                    int error = cardError();
                    if (error != 0) return status(cmd, error, "");
                    startRecording();
                } else if (p == 0 && recordingSince >= 0) {
                    stopRecording();
                }
                return status(cmd, 0, "");
            case 2017:
            case 1001: {
                int error = cardError();
                if (error == 0) addFile(Kind.PHOTO, newName(".JPG"), thumbnail, now());
                return status(cmd, error, "");
            }
            case 8124: {
                // Locks the recording in progress, starting one if none is.
                int error = cardError();
                if (error != 0) return status(cmd, error, "");
                if (recordingSince < 0) startRecording();
                if (!locked) {
                    locked = true;
                    notifyClients(-104);
                }
                return status(cmd, 0, "");
            }
            case 2016:
                return status(cmd, 0, value(recordingSince < 0 ? 0 : (System.currentTimeMillis() - recordingSince) / 1000));
            case 3003:
            case 3004:
                if (str == null || str.isEmpty()) return status(cmd, FAILED, "");
                if (cmd == 3003) wifiName = str;
                else wifiPassword = str;
                return status(cmd, 0, "");
            case 3010:
                if (!cardInserted) return status(cmd, -26, "");
                if (recordingSince >= 0) return status(cmd, 10, "");
                files.clear();
                return status(cmd, 0, "");
            case 3011:
                restoreSettings();
                return status(cmd, 0, "");
            case 3017:
            case 8106:
                if (!cardInserted) return status(cmd, -26, "");
                return status(cmd, 0, value(cmd == 3017 ? freeSpace() : CARD_CAPACITY));
            case 3031:
                return XML_HEAD + "<LIST>\n"
                        + menu("Movie Resolution", 2002, "1080P", "720P", "WVGA")
                        + menu("Loop Recording", 2003, "OFF", "1MIN", "3MIN", "5MIN", "10MIN")
                        + menu("G-Sensor", 2011, "OFF", "LOW", "MED", "HIGH")
                        + "</LIST>\n";
            case 3014:
                return XML_HEAD + "<Function>\n" + pair(2002, setting(2002)) + pair(2003, setting(2003))
                        + pair(2007, setting(2007)) + pair(2008, setting(2008)) + pair(2011, setting(2011))
                        + pair(2016, recordingSince >= 0 ? 1 : 0) + pair(8124, locked ? 1 : 0) + "</Function>\n";
            case 3015:
                return fileList();
            case 2019:
                return XML_HEAD + "<LIST>\n<MovieLiveViewLink>rtsp://"
                        + InetAddress.getLoopbackAddress().getHostAddress() + "/xxxx.mov</MovieLiveViewLink>\n</LIST>\n";
            case 4003:
                for (CardFile file : files) {
                    if (cardInserted && file.fpath().equals(str)) {
                        files.remove(file);
                        return status(cmd, 0, "");
                    }
                }
                return status(cmd, FAILED, "");
            default:
                for (int[] setting : SETTINGS) {
                    if (setting[0] != cmd) continue;
                    if (p < 0 || p > setting[1]) return status(cmd, FAILED, "");
                    settings.put(cmd, p);
                    return status(cmd, 0, "");
                }
                return status(cmd, FAILED, "");
        }
    }

    private void restoreSettings() {
        for (int[] setting : SETTINGS) settings.put(setting[0], setting[2]);
        wifiName = "DASHCAM";
        wifiPassword = "12345678";
    }

    /** 0 when a recording or photo can be written, else -26 (no card) or -11 (card full). */
    private int cardError() {
        if (!cardInserted) return -26;
        return freeSpace() <= 0 ? -11 : 0;
    }

    private void startRecording() {
        recordingSince = System.currentTimeMillis();
        notifyClients(1);
    }

    /** Ends the recording and writes it to the card: an emergency video if it was locked. */
    private void stopRecording() {
        long seconds = (System.currentTimeMillis() - recordingSince) / 1000;
        long size = Math.min(freeSpace(), (seconds + 1) * 64 * 1024);
        addFile(locked ? Kind.EMERGENCY : Kind.VIDEO, newName(".MOV"), size, now());
        recordingSince = -1;
        if (locked) {
            locked = false;
            notifyClients(-105);
        }
        notifyClients(2);
    }

    private String newName(String extension) {
        return LocalDateTime.now().format(FILE_NAME) + String.format("_%03d", ++clipNumber) + extension;
    }

    private static String now() {
        return LocalDateTime.now().format(TIME);
    }

    // ---- replies ----------------------------------------------------------------------------

    private static String status(int cmd, int status, String extra) {
        return XML_HEAD + "<Function>\n<Cmd>" + cmd + "</Cmd>\n<Status>" + status + "</Status>\n" + extra + "</Function>\n";
    }

    private static String value(long value) {
        return "<Value>" + value + "</Value>\n";
    }

    private static String pair(int cmd, int status) {
        return "<Cmd>" + cmd + "</Cmd>\n<Status>" + status + "</Status>\n";
    }

    private static String menu(String name, int cmd, String... options) {
        StringBuilder sb = new StringBuilder("<ITEM>\n<NAME>" + name + "</NAME>\n<Cmd>" + cmd + "</Cmd>\n<MenuList>\n");
        for (int i = 0; i < options.length; i++) {
            sb.append("<Option><Index>").append(i).append("</Index><Id>").append(options[i]).append("</Id></Option>\n");
        }
        return sb.append("</MenuList>\n</ITEM>\n").toString();
    }

    private String fileList() {
        StringBuilder sb = new StringBuilder(XML_HEAD + "<LIST>\n");
        for (CardFile f : cardInserted ? files : List.<CardFile>of()) {
            long timecode = LocalDateTime.parse(f.time, TIME).atZone(ZoneId.systemDefault()).toEpochSecond();
            sb.append("<ALLFile><File>\n<NAME>").append(esc(f.name)).append("</NAME>\n<FPATH>").append(esc(f.fpath()))
                    .append("</FPATH>\n<SIZE>").append(f.size).append("</SIZE>\n<TIMECODE>").append(timecode)
                    .append("</TIMECODE>\n<TIME>").append(f.time).append("</TIME>\n<ATTR>").append(f.kind.attr)
                    .append("</ATTR>\n</File>\n</ALLFile>\n");
        }
        return sb.append("</LIST>\n").toString();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---- HTTP ---------------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        // One request per connection, so a stopped camera refuses the next request at once
        // instead of leaving a kept-alive connection unanswered.
        exchange.getResponseHeaders().set("Connection", "close");
        try {
            String path = exchange.getRequestURI().getPath();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            requests.add("/".equals(path) ? String.valueOf(rawQuery) : path + (rawQuery == null ? "" : "?" + rawQuery));
            Map<String, String> query = new HashMap<>();
            if (rawQuery != null) {
                for (String part : rawQuery.split("&")) {
                    int eq = part.indexOf('=');
                    if (eq > 0) query.put(part.substring(0, eq), URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            if (!"/".equals(path)) {
                serveFile(exchange, path, "4001".equals(query.get("cmd")));
            } else if ("1".equals(query.get("custom")) && query.getOrDefault("cmd", "").matches("\\d+")) {
                String reply = command(Integer.parseInt(query.get("cmd")), query.get("par"), query.get("str"));
                send(exchange, 200, "text/xml", reply.getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 400, "text/plain", new byte[0]);
            }
        } finally {
            exchange.close();
        }
    }

    /** The file's bytes (generated for a file seeded by size), or the JPEG for a thumbnail. */
    private void serveFile(HttpExchange exchange, String path, boolean thumb) throws IOException {
        CardFile found = null;
        for (CardFile file : files) {
            if (cardInserted && file.urlPath().equals(path)) found = file;
        }
        if (found == null) {
            send(exchange, 404, "text/plain", new byte[0]);
        } else if (thumb) {
            send(exchange, 200, "image/jpeg", thumbnail);
        } else if (found.bytes != null) {
            send(exchange, 200, found.kind == Kind.PHOTO ? "image/jpeg" : "video/quicktime", found.bytes);
        } else {
            exchange.sendResponseHeaders(200, found.size == 0 ? -1 : found.size);
            byte[] chunk = new byte[8192];
            for (int i = 0; i < chunk.length; i++) chunk[i] = (byte) i;
            try (OutputStream out = exchange.getResponseBody()) {
                for (long left = found.size; left > 0; left -= chunk.length) {
                    out.write(chunk, 0, (int) Math.min(chunk.length, left));
                }
            }
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A 64x48 JPEG made once at start-up: a grey frame with a darker band. */
    private static byte[] makeJpeg() {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.GRAY);
        g.fillRect(0, 0, 64, 48);
        g.setColor(Color.DARK_GRAY);
        g.fillRect(0, 32, 64, 16);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    // ---- notifications on port 3333 ---------------------------------------------------------

    private void acceptClients() {
        while (!notifyServer.isClosed()) {
            try {
                clients.add(notifyServer.accept());
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * Pushes one 3020 message to every connected client, dropping the ones that are gone. Messages
     * go out in order from one thread with a pause after each, so two events never share one read
     * on the app's side (it takes each read as one whole message).
     */
    private void notifyClients(int status) {
        if (notifier == null || notifier.isShutdown()) return;
        byte[] message = ("<Function><Cmd>3020</Cmd><Status>" + status + "</Status></Function>").getBytes(StandardCharsets.UTF_8);
        notifier.execute(() -> {
            for (Socket client : clients) {
                try {
                    client.getOutputStream().write(message);
                    client.getOutputStream().flush();
                } catch (IOException e) {
                    clients.remove(client);
                    close(client);
                }
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
