/*
 * Stand-in for the two servers BoxIPTV talks to, for the tests and the README's run
 * command. It is not a published server; it was written from what the app's code asks and reads.
 * 1. The IPTV panel of the user's provider (an Xtream-Codes-style API): /player_api.php (login and
 *    actions), /xmltv.php (the guide) and the stream paths /live/U/P/ID.ext, /movie/U/P/ID.ext,
 *    /series/U/P/ID.ext and /timeshift/U/P/MINUTES/START/ID.ext.
 * 2. The app's own API at Config.apiOne: /ApiIPTV.php?tag=lic|whatsup|gfilter_n|gfilter|ann|msg|
 *    msg_conf. Its licence stand-in always refuses: lic answers no success, whatsup answers "yes".
 * Every answer is computed from the catalogue (a JSON file; sample: stubs/standin/catalogue.json)
 * and the request; guide times are minutes from the start of the current hour. Every request is
 * logged. A test can have the app's API answer every request with an error status instead
 * (failAppApi). Plain JDK 17 (com.sun.net.httpserver), no Android classes, so it carries its own JSON.
 * Run: java stubs/standin/StandInServer.java [port] [catalogue]
 * (defaults 18080 and stubs/standin/catalogue.json), listening on 127.0.0.1.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;

public class StandInServer {

    private final HttpServer server;
    private final Map<String, Object> catalogue;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    // Acknowledged messages, as "msgid/userid".
    private final Set<String> acknowledged = Collections.synchronizedSet(new HashSet<String>());
    // The status the app's API answers with while a test sets one; 0: its own replies.
    private volatile int appApiStatus;

    @SuppressWarnings("unchecked")
    private StandInServer(int port, File file) throws IOException {
        catalogue = (Map<String, Object>) new Json(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).value();
        items("programmes").sort(Comparator.comparingLong(p -> number(p.get("start"))));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public static StandInServer start(int port, File catalogue) {
        try {
            StandInServer standIn = new StandInServer(port, catalogue);
            standIn.server.start();
            return standIn;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void failAppApi(int status) {
        appApiStatus = status;
    }

    // Each request as "path?query", in the order they came.
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        start(port, new File(args.length > 1 ? args[1] : "stubs/standin/catalogue.json"));
        System.out.println("[standin] listening on http://127.0.0.1:" + port + "/");
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, String body) {
            this.status = status;
            this.type = type;
            this.body = body.getBytes(StandardCharsets.UTF_8);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String line = uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
        requests.add(line);
        System.out.println("[standin] " + exchange.getRequestMethod() + " " + line);
        Map<String, String> q = query(uri.getRawQuery());
        String path = uri.getPath();
        Reply reply;
        if (path.equals("/player_api.php")) {
            reply = playerApi(q);
        } else if (path.equals("/xmltv.php")) {
            reply = xmltv(q);
        } else if (path.equals("/ApiIPTV.php")) {
            reply = appApiStatus != 0 ? new Reply(appApiStatus, "text/plain", "error\n") : appApi(q);
        } else {
            reply = stream(path);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        // A fixed length: the update screens divide by the guide's content length.
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        exchange.getResponseBody().write(reply.body);
        exchange.close();
    }

    // ---- the panel ----

    private Reply playerApi(Map<String, String> q) {
        Map<String, Object> user = user(q.get("username"), q.get("password"));
        if (user == null) {
            return json(map("user_info", map("auth", 0)));
        }
        String action = q.get("action");
        if (action == null) {
            Map<String, Object> userInfo = new LinkedHashMap<>(user);
            userInfo.put("auth", 1);
            return json(map("user_info", userInfo, "server_info", map("timezone", timezone().getID())));
        }
        switch (action) {
            case "get_live_categories": return json(items("live_categories"));
            case "get_vod_categories": return json(items("vod_categories"));
            case "get_series_categories": return json(items("series_categories"));
            case "get_live_streams": return json(inCategory("live_streams", q.get("category_id")));
            case "get_vod_streams": return json(inCategory("vod_streams", q.get("category_id")));
            case "get_series": return json(inCategory("series", q.get("category_id")));
            case "get_vod_info": return vodInfo(q.get("vod_id"));
            case "get_series_info": return seriesInfo(q.get("series_id"));
            case "get_short_epg": return epg(q.get("stream_id"), q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : 4, false);
            case "get_simple_data_table": return epg(q.get("stream_id"), Integer.MAX_VALUE, true);
            default: return notFound();
        }
    }

    // The items of a section, in one category if one is asked for, without the detail keys.
    private List<Object> inCategory(String section, String categoryId) {
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> item : items(section)) {
            if (categoryId == null || str(item.get("category_id")).equals(categoryId)) {
                Map<String, Object> copy = new LinkedHashMap<>(item);
                copy.remove("info");
                copy.remove("episodes");
                list.add(copy);
            }
        }
        return list;
    }

    private Reply vodInfo(String vodId) {
        Map<String, Object> film = find("vod_streams", "stream_id", vodId);
        if (film == null) {
            return notFound();
        }
        Map<String, Object> info = new LinkedHashMap<>(asMap(film.get("info")));
        info.put("rating", film.get("rating"));
        return json(map("info", info));
    }

    private Reply seriesInfo(String seriesId) {
        Map<String, Object> series = find("series", "series_id", seriesId);
        if (series == null) {
            return notFound();
        }
        Map<String, Object> bySeason = new LinkedHashMap<>();
        for (Object episode : asList(series.get("episodes"))) {
            String season = str(asMap(episode).get("season"));
            if (!bySeason.containsKey(season)) {
                bySeason.put(season, new ArrayList<Object>());
            }
            asList(bySeason.get(season)).add(episode);
        }
        return json(map("episodes", bySeason));
    }

    // get_short_epg: the programmes not over yet, up to limit. get_simple_data_table: all of
    // them, with has_archive (ended, and within the channel's archive days).
    private Reply epg(String streamId, int limit, boolean table) {
        Map<String, Object> channel = find("live_streams", "stream_id", streamId);
        if (channel == null) {
            return notFound();
        }
        long now = System.currentTimeMillis() / 1000;
        boolean archive = str(channel.get("tv_archive")).equals("1");
        long archiveFrom = now - number(channel.get("tv_archive_duration")) * 86400;
        List<Object> listings = new ArrayList<>();
        List<Map<String, Object>> programmes = items("programmes");
        for (int i = 0; i < programmes.size() && listings.size() < limit; i++) {
            Map<String, Object> p = programmes.get(i);
            long start = time(p.get("start")), stop = time(p.get("stop"));
            if (!str(p.get("channel")).equals(str(channel.get("epg_channel_id"))) || (!table && stop <= now)) {
                continue;
            }
            Map<String, Object> listing = map("title", base64(str(p.get("title"))),
                    "start", format("yyyy-MM-dd HH:mm:ss", start), "end", format("yyyy-MM-dd HH:mm:ss", stop),
                    "start_timestamp", String.valueOf(start), "stop_timestamp", String.valueOf(stop));
            if (table) {
                listing.put("has_archive", archive && stop <= now && start >= archiveFrom ? 1 : 0);
            }
            listings.add(listing);
        }
        return json(map("epg_listings", listings));
    }

    private Reply xmltv(Map<String, String> q) {
        if (user(q.get("username"), q.get("password")) == null) {
            return new Reply(403, "text/plain", "forbidden\n");
        }
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"standin\">\n");
        for (Map<String, Object> p : items("programmes")) {
            x.append("  <programme start=\"").append(format("yyyyMMddHHmmss Z", time(p.get("start"))))
                    .append("\" stop=\"").append(format("yyyyMMddHHmmss Z", time(p.get("stop"))))
                    .append("\" channel=\"").append(xml(str(p.get("channel")))).append("\"><title>").append(xml(str(p.get("title"))))
                    .append("</title><desc>").append(xml(str(p.get("desc")))).append("</desc></programme>\n");
        }
        return new Reply(200, "application/xml; charset=utf-8", x.append("</tv>\n").toString());
    }

    // /live|movie|series/U/P/ID.ext and /timeshift/U/P/MINUTES/START/ID.ext: a few bytes for a
    // known id (a timeshift only of a channel with an archive) and the right credentials.
    private Reply stream(String path) {
        String[] parts = path.split("/");
        String kind = parts.length > 1 ? parts[1] : "";
        if (parts.length != (kind.equals("timeshift") ? 7 : 5)) {
            return notFound();
        }
        if (user(parts[2], parts[3]) == null) {
            return new Reply(403, "text/plain", "forbidden\n");
        }
        String file = parts[parts.length - 1];
        String id = file.contains(".") ? file.substring(0, file.lastIndexOf('.')) : file;
        Map<String, Object> item = null;
        if (kind.equals("live")) {
            item = find("live_streams", "stream_id", id);
        } else if (kind.equals("timeshift")) {
            item = find("live_streams", "stream_id", id);
            if (item != null && !str(item.get("tv_archive")).equals("1")) {
                item = null;
            }
        } else if (kind.equals("movie")) {
            item = find("vod_streams", "stream_id", id);
        } else if (kind.equals("series")) {
            for (Map<String, Object> series : items("series")) {
                for (Object episode : asList(series.get("episodes"))) {
                    if (str(asMap(episode).get("id")).equals(id)) {
                        item = asMap(episode);
                    }
                }
            }
        }
        if (item == null) {
            return notFound();
        }
        // A found stream gets only a one-line text body here, where a real IPTV panel sends the
        // media itself.
        return new Reply(200, "application/octet-stream", "stand-in " + kind + " stream " + id + "\n");
    }

    // ---- the app's API ----

    private Reply appApi(Map<String, String> q) {
        Map<String, Object> app = asMap(catalogue.get("app"));
        Map<String, Object> message = asMap(app.get("message"));
        String msgId = str(message.get("msgid"));
        switch (str(q.get("tag"))) {
            case "lic":
                return json(map("success", "0"));
            case "whatsup":
                return json(map("whatsup", "yes"));
            case "gfilter": {
                Map<String, Object> section = asMap(asMap(app.get("filters")).get(q.get("t")));
                if (section.isEmpty()) {
                    return notFound();
                }
                return json(map("status", section.get("status"), "filter", Json.write(section.get("filter"))));
            }
            case "gfilter_n": {
                // Every section's categories; "Yes" if any section filters.
                String status = "No";
                List<Object> filter = new ArrayList<>();
                for (Map.Entry<String, Object> e : asMap(app.get("filters")).entrySet()) {
                    if (str(asMap(e.getValue()).get("status")).equals("Yes")) {
                        status = "Yes";
                    }
                    filter.addAll(asList(asMap(e.getValue()).get("filter")));
                }
                return json(map("status", status, "filter", Json.write(filter)));
            }
            case "ann": {
                Map<String, Object> announcement = asMap(app.get("announcement"));
                if (announcement.isEmpty()) {
                    return json(map("success", "0"));
                }
                Map<String, Object> reply = map("success", "1");
                reply.putAll(announcement);
                return json(reply);
            }
            case "msg":
                if (message.isEmpty() || acknowledged.contains(msgId + "/" + q.get("userid"))) {
                    return json(map("success", "0", "message", "", "msgid", ""));
                }
                return json(map("success", "1", "message", message.get("message"), "msgid", msgId));
            case "msg_conf":
                if (message.isEmpty() || !msgId.equals(q.get("msgid"))) {
                    return json(map("success", "0"));
                }
                acknowledged.add(msgId + "/" + q.get("userid"));
                return json(map("success", "1"));
            default:
                return notFound();
        }
    }

    // ---- helpers ----

    private Map<String, Object> user(String username, String password) {
        for (Map<String, Object> user : items("users")) {
            if (str(user.get("username")).equals(username) && str(user.get("password")).equals(password)) {
                return user;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> items(String key) {
        return (List<Map<String, Object>>) (List<?>) asList(catalogue.get(key));
    }

    private Map<String, Object> find(String section, String idKey, String id) {
        for (Map<String, Object> item : items(section)) {
            if (str(item.get(idKey)).equals(id)) {
                return item;
            }
        }
        return null;
    }

    private TimeZone timezone() {
        return TimeZone.getTimeZone(str(asMap(catalogue.get("server")).get("timezone")));
    }

    // A guide offset in minutes from the start of the current hour, as a Unix time.
    private static long time(Object minutes) {
        long now = System.currentTimeMillis() / 1000;
        return now - now % 3600 + number(minutes) * 60;
    }

    private String format(String pattern, long unixTime) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(timezone());
        return format.format(new Date(unixTime * 1000));
    }

    private static Reply json(Object value) {
        return new Reply(200, "application/json; charset=utf-8", Json.write(value));
    }

    private static Reply notFound() {
        return new Reply(404, "text/plain", "not found\n");
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<String, Object>();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> asList(Object value) {
        return value instanceof List ? (List<Object>) value : new ArrayList<Object>();
    }

    private static String str(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    private static long number(Object value) {
        return value == null ? 0 : Long.parseLong(str(value));
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String part : raw.split("&")) {
                int eq = part.indexOf('=');
                q.put(URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    // A minimal JSON reader (objects as LinkedHashMap, arrays as ArrayList, whole numbers as Long)
    // and writer, for the catalogue and the answers.
    static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            space();
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> map = new LinkedHashMap<>();
                space();
                if (s.charAt(i) == '}') {
                    i++;
                    return map;
                }
                do {
                    space();
                    String key = string();
                    space();
                    i++; // ':'
                    map.put(key, value());
                    space();
                } while (s.charAt(i++) == ',');
                return map;
            }
            if (c == '[') {
                i++;
                List<Object> list = new ArrayList<>();
                space();
                if (s.charAt(i) == ']') {
                    i++;
                    return list;
                }
                do {
                    list.add(value());
                    space();
                } while (s.charAt(i++) == ',');
                return list;
            }
            if (c == '"') {
                return string();
            }
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            String n = s.substring(start, i);
            return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : Double.valueOf(n);
        }

        private String string() {
            StringBuilder b = new StringBuilder();
            i++;
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c == '\\') {
                    c = s.charAt(i++);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                        i += 4;
                    } else if ("bfnrt".indexOf(c) >= 0) {
                        c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                    }
                }
                b.append(c);
            }
            return b.toString();
        }

        private void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        static String write(Object value) {
            StringBuilder b = new StringBuilder();
            write(value, b);
            return b.toString();
        }

        private static void write(Object value, StringBuilder b) {
            String separator = "";
            if (value instanceof Map) {
                b.append('{');
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    b.append(separator);
                    write(String.valueOf(e.getKey()), b);
                    b.append(':');
                    write(e.getValue(), b);
                    separator = ",";
                }
                b.append('}');
            } else if (value instanceof List) {
                b.append('[');
                for (Object item : (List<?>) value) {
                    b.append(separator);
                    write(item, b);
                    separator = ",";
                }
                b.append(']');
            } else if (value instanceof String) {
                b.append('"');
                for (char c : ((String) value).toCharArray()) {
                    if (c == '"' || c == '\\') {
                        b.append('\\').append(c);
                    } else if (c < 0x20) {
                        b.append(String.format("\\u%04x", (int) c));
                    } else {
                        b.append(c);
                    }
                }
                b.append('"');
            } else {
                b.append(value);
            }
        }
    }
}
