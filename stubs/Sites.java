/*
 * Stand-in for the outside web sites the app reads, which can't be reached here: the listing sites
 * streamfree.top, score-808.st, sportsindx.st and tim-streams.com, and the stream sites strmfree.st,
 * ehgembxe.cfd (with tims-001.sytes.net, where its redirect and tickets lead), vivtops.st and
 * universaltokenforall.st. One HTTPS server on 127.0.0.1:443 picks the site by the Host header and renders
 * every answer from the fixture stubs/events.txt; the playlists are live HLS of stubs/blank.ts.
 * The app reaches it through JVM settings only: -Djdk.net.hosts.file=stubs/hosts and the trust store
 * stubs/truststore.p12 (made here by keytool when missing, with the certificate's SAN naming every host).
 *
 * Run from the project root: java stubs/Sites.java [keys | log file]   ("keys" only makes the key files;
 * the log of every request, with its Host, Referer and User-Agent, goes to the file, else to standard output)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Sites {
    static final Path DIR = Path.of("stubs");
    static final String PASS = "changeit";
    static final String TIMS_HOST = "tims-001.sytes.net";

    record Stream(String kind, String label, String fault, Event ev) {
        String embed() {
            return switch (kind) {
                case "strmfree" -> "https://strmfree.st/embed/" + ev.cat + "/" + ev.slug + label;
                case "tims" -> "https://ehgembxe.cfd/embed/" + ev.slug;
                default -> "https://vivtops.st/embed/" + ev.slug;
            };
        }
        /** Id of the stream's playlist and segments, and the Referer its hotlink check wants. */
        String id() { return kind.equals("strmfree") ? ev.slug + label : kind + "-" + ev.slug; }
        String referer() {
            return switch (kind) {
                case "strmfree" -> embed();
                case "tims" -> "https://" + TIMS_HOST + "/host/" + ev.slug;
                default -> "https://universaltokenforall.st/player/" + ev.slug;
            };
        }
    }

    record Listing(String name, List<Stream> streams) {}

    static final class Event {
        String slug, cat, league, home, away;
        long kickoff; // epoch seconds
        Long viewers;
        final Map<String, Listing> sites = new LinkedHashMap<>();
        String name(String site) {
            Listing l = sites.get(site);
            if (l.name != null) return l.name;
            return site.equals("timstreams") ? away + " @ " + home : home + " vs " + away;
        }
    }

    static final List<Event> EVENTS = new ArrayList<>();
    static final Map<String, Stream> STREAMS = new HashMap<>();
    static final byte[] SECRET = new byte[32];
    static byte[] segment;

    // Each site's paths for the app's categories (sportsindx.st has no cricket section).
    static final Map<String, String> SCORE808_PATHS = Map.of("/mlb", "baseball", "/nba", "basketball",
            "/nhl", "hockey", "/football", "soccer", "/nfl", "football", "/ufc", "combat", "/tennis", "tennis",
            "/f1", "motorsport", "/cricket", "cricket");
    static final Map<String, String> SPORTSINDX_PATHS = Map.of("/hockey", "hockey", "/football", "soccer",
            "/american-football", "football", "/basketball", "basketball");
    static final Map<String, Integer> TIM_GENRES = Map.of("baseball", 9, "basketball", 7, "hockey", 11,
            "tennis", 10, "football", 8, "motorsport", 2, "soccer", 1, "combat", 3);

    public static void main(String[] args) throws Exception {
        ensureKeys();
        if (args.length > 0 && args[0].equals("keys")) return;
        if (args.length > 0) System.setOut(new java.io.PrintStream(new java.io.FileOutputStream(args[0], true), true));
        new SecureRandom().nextBytes(SECRET);
        segment = Files.readAllBytes(DIR.resolve("blank.ts"));
        loadFixture(Files.readAllLines(DIR.resolve("events.txt")), Instant.now().getEpochSecond() / 60 * 60);

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(DIR.resolve("sites.p12").toFile())) { ks.load(in, PASS.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ctx));
        server.createContext("/", Sites::handle);
        server.setExecutor(Executors.newFixedThreadPool(16));
        server.start();
        System.out.println("Stand-in sites on https://127.0.0.1:443 with " + EVENTS.size() + " events");
    }

    /** The server's key pair, its certificate (for curl) and a trust store holding it (for the app's JVM). */
    static void ensureKeys() throws Exception {
        if (Files.exists(DIR.resolve("truststore.p12"))) return;
        String san = Pattern.compile("\\s+").splitAsStream(Files.readString(DIR.resolve("hosts")).trim())
                .skip(1).map(h -> "dns:" + h).collect(Collectors.joining(","));
        keytool("-genkeypair", "-alias", "sites", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=stand-in", "-ext", "SAN=" + san, "-keystore", "sites.p12", "-storetype", "PKCS12",
                "-storepass", PASS, "-keypass", PASS);
        keytool("-exportcert", "-rfc", "-alias", "sites", "-keystore", "sites.p12", "-storepass", PASS, "-file", "sites.pem");
        keytool("-importcert", "-noprompt", "-alias", "sites", "-file", "sites.pem", "-keystore", "truststore.p12",
                "-storetype", "PKCS12", "-storepass", PASS);
    }

    static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        cmd.addAll(List.of(args));
        if (new ProcessBuilder(cmd).directory(DIR.toFile()).inheritIO().start().waitFor() != 0) {
            throw new IOException("keytool failed: " + cmd);
        }
    }

    static void loadFixture(List<String> lines, long now) {
        for (String line : lines) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            Event ev = new Event();
            ev.slug = f[0]; ev.cat = f[1]; ev.league = f[2]; ev.home = f[3]; ev.away = f[4];
            ev.kickoff = now + Long.parseLong(f[5]) * 60;
            ev.viewers = f[6].equals("-") ? null : Long.valueOf(f[6]);
            for (String listing : f[7].split(";")) {
                Matcher m = Pattern.compile("(\\w+)(?:\\[(.*)])?=(.*)").matcher(listing);
                if (!m.matches()) throw new IllegalArgumentException("bad listing " + listing);
                List<Stream> streams = new ArrayList<>();
                for (String s : m.group(3).split(",")) {
                    if (s.isEmpty()) continue;
                    String[] p = s.split(":");
                    Stream st = new Stream(p[0], p[1], p.length > 2 ? p[2] : "", ev);
                    streams.add(st);
                    STREAMS.put(st.id(), st);
                }
                ev.sites.put(m.group(1), new Listing(m.group(2), streams));
            }
            EVENTS.add(ev);
        }
    }

    static List<Event> listed(String site, String cat) {
        return EVENTS.stream().filter(e -> e.cat.equals(cat) && e.sites.containsKey(site)).toList();
    }

    static void handle(HttpExchange ex) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String path = ex.getRequestURI().getPath();
        String referer = ex.getRequestHeaders().getFirst("Referer");
        int code;
        try {
            code = route(ex, host, path, query(ex), referer);
        } catch (RuntimeException e) {
            e.printStackTrace();
            code = send(ex, 500, "text/plain", "error");
        }
        System.out.printf("%s %s %s%s -> %d Referer=%s User-Agent=%s%n", Instant.now(), ex.getRequestMethod(), host,
                ex.getRequestURI(), code, referer, ex.getRequestHeaders().getFirst("User-Agent"));
        System.out.flush();
        ex.close();
    }

    static int route(HttpExchange ex, String host, String path, Map<String, String> q, String referer) throws IOException {
        long now = Instant.now().getEpochSecond();
        Matcher m;
        // Playlists and segments, wherever a resolver ends: every one checks the Referer it was given.
        if ((m = Pattern.compile("/seg/([^/]+)/(\\d+)\\.ts").matcher(path)).matches()) {
            Stream s = STREAMS.get(m.group(1));
            if (s == null || !s.referer().equals(referer)) return send(ex, 403, "text/plain", "hotlink refused");
            return send(ex, 200, "video/mp2t", segment);
        }
        switch (host) {
            case "streamfree.top":
                if (path.equals("/api/v1/streams")) return send(ex, 200, "application/json", streamfreeApi(q.get("category"), now));
                break;
            case "score-808.st":
                if (SCORE808_PATHS.containsKey(path)) return send(ex, 200, "text/html", score808List(SCORE808_PATHS.get(path)));
                if ((m = Pattern.compile("/links/([a-z0-9-]+)").matcher(path)).matches()) {
                    Event ev = event(m.group(1), "score808");
                    if (ev != null) return send(ex, 200, "text/html", score808Page(ev));
                }
                break;
            case "sportsindx.st":
                if (SPORTSINDX_PATHS.containsKey(path)) return send(ex, 200, "text/html", sportsindxList(SPORTSINDX_PATHS.get(path)));
                if ((m = Pattern.compile("/match/([a-z0-9-]+)").matcher(path)).matches()) {
                    Event ev = event(m.group(1), "sportsindx");
                    if (ev != null) return send(ex, 200, "text/html", sportsindxPage(ev));
                }
                break;
            case "tim-streams.com":
                if (path.equals("/api/live-upcoming")) return send(ex, 200, "application/json", timApi());
                break;
            case "strmfree.st":
                return strmfree(ex, path, q, referer, now);
            case "ehgembxe.cfd":
                if ((m = Pattern.compile("/embed/([a-z0-9-]+)").matcher(path)).matches() && STREAMS.containsKey("tims-" + m.group(1))) {
                    ex.getResponseHeaders().set("Location", "https://" + TIMS_HOST + "/host/" + m.group(1));
                    return send(ex, 302, "text/plain", "");
                }
                break;
            case TIMS_HOST:
                return tims(ex, path, q, referer);
            case "vivtops.st":
                if ((m = Pattern.compile("/embed/([a-z0-9-]+)").matcher(path)).matches() && STREAMS.containsKey("vivtops-" + m.group(1))) {
                    return send(ex, 200, "text/html", "<html><body><iframe src=\"https://universaltokenforall.st/player/"
                            + m.group(1) + "\" allowfullscreen></iframe></body></html>");
                }
                break;
            case "universaltokenforall.st":
                return universal(ex, path, q, referer, now);
        }
        return send(ex, 404, "text/plain", "not found");
    }

    static Event event(String slug, String site) {
        return EVENTS.stream().filter(e -> e.slug.equals(slug) && e.sites.containsKey(site)).findFirst().orElse(null);
    }

    // ── Listings ──────────────────────────────────────────────────────────────

    static String streamfreeApi(String cat, long now) {
        StringBuilder sb = new StringBuilder("{\"streams\":[");
        for (Event ev : listed("streamfree", String.valueOf(cat))) {
            if (sb.charAt(sb.length() - 1) == '}') sb.append(',');
            String sources = ev.sites.get("streamfree").streams().stream()
                    .map(s -> "{\"quality\":" + json(s.label) + ",\"url\":" + json(s.embed()) + ",\"live\":" + (ev.kickoff <= now) + "}")
                    .collect(Collectors.joining(","));
            sb.append("{\"name\":").append(json(ev.name("streamfree"))).append(",\"category\":").append(json(ev.cat))
                    .append(",\"league\":").append(json(ev.league)).append(",\"stream_key\":").append(json(ev.slug))
                    .append(",\"match_timestamp\":").append(ev.kickoff).append(",\"viewers\":").append(ev.viewers)
                    .append(",\"team1\":{\"name\":").append(json(ev.home)).append("},\"team2\":{\"name\":")
                    .append(json(ev.away)).append("},\"sources\":[").append(sources).append("]}");
        }
        return sb.append("]}").toString();
    }

    static String score808List(String cat) {
        StringBuilder sb = new StringBuilder("<html><body><h1>Live Streams</h1>\n");
        for (Event ev : listed("score808", cat)) {
            sb.append("<a class=\"match\" href=\"/links/").append(ev.slug).append("\"><div class=\"teams\">")
                    .append(html(ev.name("score808"))).append("</div> <span>Live Now!</span> <span>FULL HD STREAM</span></a>\n");
        }
        return sb.append("</body></html>").toString();
    }

    static String score808Page(Event ev) {
        String when = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.of("UTC")).format(Instant.ofEpochSecond(ev.kickoff));
        StringBuilder sb = new StringBuilder("<html><head><title>").append(html(ev.name("score808")))
                .append(" Live Streams - Score-808.st</title></head><body><p>Watch Live at ").append(when).append("</p>\n");
        for (Stream s : ev.sites.get("score808").streams()) {
            sb.append("<a href=\"https://hitcast.st/totview.php?src=").append(URLEncoder.encode(s.embed(), StandardCharsets.UTF_8))
                    .append("\">Play Now</a>\n");
        }
        return sb.append("</body></html>").toString();
    }

    static String sportsindxList(String cat) {
        StringBuilder sb = new StringBuilder("<html><body>\n");
        for (Event ev : listed("sportsindx", cat)) {
            sb.append("<a href=\"/match/").append(ev.slug).append("\">").append(html(ev.name("sportsindx"))).append("</a>\n");
        }
        return sb.append("</body></html>").toString();
    }

    static String sportsindxPage(Event ev) {
        String links = ev.sites.get("sportsindx").streams().stream()
                .map(s -> "{\"provider\":\"streamfree\",\"embedUrl\":" + json(s.embed()) + ",\"quality\":" + json(s.label) + "}")
                .collect(Collectors.joining(",", "[", "]"));
        return "<html><body><div id=\"match\" data-title=\"" + html(ev.name("sportsindx")) + "\" data-kickoff=\""
                + ev.kickoff * 1000 + "\" data-links=\"" + html(links) + "\"></div></body></html>";
    }

    static String timApi() {
        DateTimeFormatter eastern = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneId.of("America/New_York"));
        String events = EVENTS.stream().filter(e -> e.sites.containsKey("timstreams")).map(ev -> {
            String streams = ev.sites.get("timstreams").streams().stream()
                    .map(s -> "{\"name\":" + json(s.label) + ",\"url\":" + json(s.embed()) + "}")
                    .collect(Collectors.joining(",", "[", "]"));
            return "{\"name\":" + json(ev.name("timstreams")) + ",\"genre\":" + TIM_GENRES.get(ev.cat) + ",\"time\":"
                    + json(eastern.format(Instant.ofEpochSecond(ev.kickoff))) + ",\"url\":" + json(ev.slug) + ",\"streams\":" + streams + "}";
        }).collect(Collectors.joining(","));
        return "{\"events\":[" + events + "]}";
    }

    // ── Streams ───────────────────────────────────────────────────────────────

    /** strmfree.st: server hint, embed page with the token map, and the token-checked playlists. */
    static int strmfree(HttpExchange ex, String path, Map<String, String> q, String referer, long now) throws IOException {
        Matcher m;
        if ((m = Pattern.compile("/get-stream-key/([a-z0-9-]+)").matcher(path)).matches()) {
            String key = m.group(1);
            if (STREAMS.values().stream().noneMatch(s -> s.kind.equals("strmfree") && s.ev.slug.equals(key))) return send(ex, 404, "application/json", "{\"error\":\"unknown stream key\"}");
            String[] servers = {"origin", "externalcdn", "cdn"};
            return send(ex, 200, "application/json", "{\"server_name\":\"" + servers[Math.floorMod(key.hashCode(), 3)] + "\"}");
        }
        if ((m = Pattern.compile("/embed/[a-z]+/([a-z0-9-]+?)(1080p|720p|540p|2160p)").matcher(path)).matches()
                && STREAMS.containsKey(m.group(1) + m.group(2))) {
            Event ev = STREAMS.get(m.group(1) + m.group(2)).ev;
            String map = STREAMS.values().stream().filter(s -> s.ev == ev && s.kind.equals("strmfree") && !s.fault.equals("notoken")).map(s -> {
                long exp = s.fault.equals("expired") ? now - 60 : now + 3600;
                String nonce = HexFormat.of().formatHex(random(6));
                return json(s.label) + ":{\"_t\":\"" + sign(s.id() + "|" + exp + "|" + nonce) + "\",\"_e\":" + exp + ",\"_n\":\"" + nonce + "\"}";
            }).collect(Collectors.joining(","));
            return send(ex, 200, "text/html", "<html><body><script>const _0x = {" + map + "};\nplayer.load(_0x);</script></body></html>");
        }
        if ((m = Pattern.compile("/live(?:-cdn|-externalcdn)?/([a-z0-9-]+)/index\\.m3u8").matcher(path)).matches()) {
            Stream s = STREAMS.get(m.group(1));
            boolean tokenOk = s != null && q.containsKey("_t") && q.containsKey("_e") && q.containsKey("_n")
                    && q.get("_t").equals(sign(s.id() + "|" + q.get("_e") + "|" + q.get("_n")))
                    && Long.parseLong(q.get("_e")) > now;
            if (!tokenOk) return send(ex, 403, "text/plain", "token refused");
            return playlist(ex, s, referer);
        }
        return send(ex, 404, "text/plain", "not found");
    }

    /** The tims host page (ticket URL plain or in the number-array wrapper), the ticket, and the playlist. */
    static int tims(HttpExchange ex, String path, Map<String, String> q, String referer) throws IOException {
        Matcher m;
        if ((m = Pattern.compile("/host/([a-z0-9-]+)").matcher(path)).matches() && STREAMS.containsKey("tims-" + m.group(1))) {
            Stream s = STREAMS.get("tims-" + m.group(1));
            String ticket = "https://" + TIMS_HOST + "/p/" + ticketId(s);
            String script;
            if (s.fault.equals("wrapped")) {
                int xor = 91, add = 17;
                String nums = ticket.chars().mapToObj(c -> String.valueOf(((c + add) & 0xFF) ^ xor)).collect(Collectors.joining(","));
                script = "var _q=[" + nums + "],_k=" + xor + ",_s=" + add + ";load(_q,_k,_s);";
            } else {
                script = "fetch(\"" + ticket + "\").then(play);";
            }
            return send(ex, 200, "text/html", "<html><body><video id=\"v\"></video><script>" + script + "</script></body></html>");
        }
        if ((m = Pattern.compile("/p/([0-9a-f]{32})").matcher(path)).matches()) {
            String id = m.group(1);
            Stream s = STREAMS.values().stream().filter(x -> x.kind.equals("tims") && ticketId(x).equals(id)).findFirst().orElse(null);
            if (s == null) return send(ex, 404, "text/plain", "no ticket");
            byte[] plain = ("{\"src\":\"https://" + TIMS_HOST + "/hls/" + s.ev.slug + "/index.m3u8?st=" + sign(s.id()).substring(0, 16) + "\"}")
                    .getBytes(StandardCharsets.ISO_8859_1);
            // The cipher TimStreamsResolver.decodeTicket inverts: a cursor byte, then each byte xored with
            // the ticket id and the running cursor.
            byte[] idBytes = id.getBytes(StandardCharsets.ISO_8859_1);
            int cursor = random(1)[0] & 0xFF;
            byte[] enc = new byte[plain.length + 1];
            enc[0] = (byte) cursor;
            for (int i = 0; i < plain.length; i++) enc[i + 1] = (byte) (plain[i] ^ idBytes[i % idBytes.length] ^ ((cursor + i) & 0xFF));
            return send(ex, 200, "application/octet-stream", enc);
        }
        if ((m = Pattern.compile("/hls/([a-z0-9-]+)/index\\.m3u8").matcher(path)).matches() && STREAMS.containsKey("tims-" + m.group(1))) {
            Stream s = STREAMS.get("tims-" + m.group(1));
            if (!sign(s.id()).substring(0, 16).equals(q.get("st"))) return send(ex, 403, "text/plain", "ticket refused");
            return playlist(ex, s, referer);
        }
        return send(ex, 404, "text/plain", "not found");
    }

    /** universaltokenforall.st: the player page with the slash-escaped m3u8 URL and its token, and the playlist. */
    static int universal(HttpExchange ex, String path, Map<String, String> q, String referer, long now) throws IOException {
        Matcher m;
        if ((m = Pattern.compile("/player/([a-z0-9-]+)").matcher(path)).matches() && STREAMS.containsKey("vivtops-" + m.group(1))) {
            long exp = now + 3600;
            String url = "https://universaltokenforall.st/hls/" + m.group(1) + ".m3u8?token=" + exp + "-" + sign("vivtops-" + m.group(1) + "|" + exp);
            return send(ex, 200, "text/html", "<html><body><script>var player = new Player({\"file\":\""
                    + url.replace("/", "\\/") + "\",\"autoplay\":true});</script></body></html>");
        }
        if ((m = Pattern.compile("/hls/([a-z0-9-]+)\\.m3u8").matcher(path)).matches() && STREAMS.containsKey("vivtops-" + m.group(1))) {
            String[] token = q.getOrDefault("token", "0-").split("-", 2);
            boolean ok = token.length == 2 && token[1].equals(sign("vivtops-" + m.group(1) + "|" + token[0])) && Long.parseLong(token[0]) > now;
            if (!ok) return send(ex, 403, "text/plain", "token refused");
            return playlist(ex, STREAMS.get("vivtops-" + m.group(1)), referer);
        }
        return send(ex, 404, "text/plain", "not found");
    }

    /** A live media playlist: the last three 2 s segments of a clock-driven window. */
    static int playlist(HttpExchange ex, Stream s, String referer) throws IOException {
        if (!s.referer().equals(referer)) return send(ex, 403, "text/plain", "hotlink refused");
        long seq = System.currentTimeMillis() / 2000 - 2;
        StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:")
                .append(seq).append("\n#EXT-X-DISCONTINUITY-SEQUENCE:").append(seq).append('\n');
        for (long n = seq; n < seq + 3; n++) {
            if (n > seq) sb.append("#EXT-X-DISCONTINUITY\n");
            sb.append("#EXTINF:2.0,\n/seg/").append(s.id()).append('/').append(n).append(".ts\n");
        }
        return send(ex, 200, "application/vnd.apple.mpegurl", sb.toString());
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    static String ticketId(Stream s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.id().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET, "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static byte[] random(int n) { byte[] b = new byte[n]; new SecureRandom().nextBytes(b); return b; }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String kv : raw.split("&")) {
            String[] p = kv.split("=", 2);
            q.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    static String json(String s) {
        if (s == null) return "null";
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static int send(HttpExchange ex, int code, String type, String body) throws IOException {
        return send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static int send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
        return code;
    }
}
