// Stands in for the ride service's API server (not available here): the API of shared/API.md, data in memory, seeded from seed.json.
import com.sun.net.httpserver.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import javax.imageio.ImageIO;

@SuppressWarnings({"unchecked", "rawtypes"})
public class ApiServer {
    static final String[] USER = {"id", "firstname", "lastname", "stripe_customer_id", "email", "mobile", "address", "language", "disabled", "mobile_verified", "credit_card_verified", "avatar"};
    static final String[] CALL = {"id", "customer_id", "driver_id", "driver_name", "driver_mobile", "created_at", "status", "help", "start_address", "start_lat", "start_lng", "end_address", "end_lat", "end_lng", "polyline", "estimated_distance", "estimated_duration", "estimated_cost", "estimated_arrival", "coupon_id", "cost", "duration", "distance", "has_parking", "parking_lat", "parking_lng"};
    static final List<String> TEXT = List.of("driver_name", "driver_mobile", "start_address", "end_address", "polyline");
    static List<Map<String, Object>> users, drivers, coupons, fences, articles, lockers, calls, places, payments;
    static Map<String, String> codes = new HashMap<>();
    static Set<String> used = new HashSet<>();
    static int nextUser, nextCall, nextPlace, nextPay, st, openH, closeH;
    static String auth, hours;
    static Random rnd = new Random();

    public static void main(String[] a) throws Exception {
        Map<String, Object> s = (Map) new J(Files.readString(Path.of(env("SEED_FILE", "stubs/server/seed.json")))).val();
        users = list(s, "customers"); drivers = list(s, "drivers"); coupons = list(s, "coupons"); fences = list(s, "geofences");
        articles = list(s, "articles"); lockers = list(s, "lockers"); calls = list(s, "customer_calls");
        places = list(s, "customer_locations"); payments = list(s, "payments");
        codes.clear(); used.clear();
        nextUser = next(users); nextCall = next(calls); nextPlace = next(places); nextPay = next(payments);
        auth = "Basic " + Base64.getEncoder().encodeToString((env("API_USERNAME", "sbh_app") + ":" + env("API_PASSWORD", "sbh_secret")).getBytes(StandardCharsets.UTF_8));
        hours = env("SERVICE_HOURS", "0-24");
        openH = Integer.parseInt(hours.split("-")[0].trim()); closeH = Integer.parseInt(hours.split("-")[1].trim());
        HttpServer srv = HttpServer.create(new InetSocketAddress(a.length > 0 ? Integer.parseInt(a[0]) : 8080), 0);
        srv.createContext("/", ApiServer::handle);
        srv.start();
        log("ApiServer listening on " + srv.getAddress().getPort());
    }

    static String env(String k, String d) { String v = System.getenv(k); return v == null || v.isEmpty() ? d : v; }
    static void log(String l) { System.out.println(l); System.out.flush(); }
    static List<Map<String, Object>> list(Map<String, Object> s, String k) { return new ArrayList<>((List) s.getOrDefault(k, new ArrayList<>())); }
    static int next(List<Map<String, Object>> l) { int m = 0; for (var x : l) m = Math.max(m, Integer.parseInt(s(x, "id"))); return m + 1; }
    static String now() { return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")); }

    static void handle(HttpExchange x) throws IOException {
        String m = x.getRequestMethod(), p = x.getRequestURI().getPath();
        byte[] out; String type = "application/json; charset=utf-8";
        st = 200;
        try {
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            // Images are open: the app loads them (Picasso, DownloadImageTask) without the Basic header.
            if (m.equals("GET") && (p.matches("/images/users/user_\\d+\\.png") || p.matches("/images/articles/[^/]+"))) {
                out = png(p.substring(p.lastIndexOf('/') + 1)); type = "image/png";
            } else if (!auth.equals(x.getRequestHeaders().getFirst("Authorization"))) {
                st = 401; out = w(o("count", "0")).getBytes(StandardCharsets.UTF_8);
            } else {
                Map<String, Object> b = body.startsWith("{") ? (Map) new J(body).val() : form(body);
                Object r = route(m, p, b);
                out = r == null ? null : w(r).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            st = 500; out = w(o("count", "0", "error", String.valueOf(e))).getBytes(StandardCharsets.UTF_8);
        }
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(st, out == null ? -1 : out.length);
        if (out != null) x.getResponseBody().write(out);
        x.close();
        log(m + " " + p + " " + st);
    }

    static Object route(String m, String p, Map<String, Object> b) {
        String id = "", q = p;
        int i = p.lastIndexOf('/');
        if (p.substring(i + 1).matches("\\d+")) { id = p.substring(i + 1); q = p.substring(0, i + 1) + "{}"; }
        String cid = s(b, "customer_id");
        switch (m + " " + q) {
            case "POST /api/users/auth/{}": {
                var u = find(users, "email", s(b, "email"));
                if (u == null || !s(u, "password").equals(s(b, "password"))) return o("count", "0");
                return o("count", "1", "users", pick(u, USER));
            }
            case "POST /api/users/add": {
                if (find(users, "email", s(b, "email")) != null) return err("email_exists");
                String n = "" + nextUser++, code = String.format("%04d", rnd.nextInt(10000));
                var u = o("id", n, "firstname", s(b, "firstname"), "lastname", s(b, "lastname"), "stripe_customer_id", "", "email", s(b, "email"),
                        "mobile", s(b, "mobile"), "address", "", "language", "en", "disabled", "0", "mobile_verified", "0",
                        "credit_card_verified", "0", "avatar", "user_" + n + ".png", "password", s(b, "password"));
                users.add(u); codes.put(n, code);
                log("verification code for " + s(u, "email") + ": " + code);
                return o("count", "1", "users", pick(u, USER));
            }
            case "POST /api/users/verify/{}": {
                var u = find(users, "id", id);
                if (u == null || !s(b, "code").equals(codes.get(id))) return err("wrong_code");
                u.put("mobile_verified", "1");
                return o("count", "1");
            }
            case "POST /api/estimations": {
                double sa = d(b, "start_lat"), so = d(b, "start_lng"), ea = d(b, "end_lat"), eo = d(b, "end_lng");
                if (ea == 0 || eo == 0 || (ea == sa && eo == so)) return err("no_destination");
                if (!inFence(sa, so)) return err("not_in_geofence");
                long dist = Math.round(dist(sa, so, ea, eo)), dur = Math.round(dist / (30 / 3.6));
                long cost = 500 + Math.round(dist * 0.2) + (s(b, "help").equals("1") ? 1000 : 0);
                return o("count", "1", "estimations", o("distance", dist, "duration", dur, "cost", cost,
                        "start_address", s(b, "start_lat") + ", " + s(b, "start_lng"), "end_address", s(b, "end_lat") + ", " + s(b, "end_lng"),
                        "polyline", enc(sa, so, ea, eo)));
            }
            case "POST /api/customer_calls/add": {
                var u = find(users, "id", cid);
                if (u == null || s(u, "stripe_customer_id").isEmpty()) return err("payment_error");
                int h = LocalTime.now().getHour();
                if (!(openH <= closeH ? h >= openH && h < closeH : h >= openH || h < closeH))
                    return o("count", "1", "unavailable", "1", "unavailable_en", "The service is closed now. Service hours: " + hours + " h.",
                            "unavailable_fr", "Le service est fermé maintenant. Heures de service : " + hours + " h.");
                var c = new LinkedHashMap<String, Object>();
                for (String f : CALL) c.put(f, b.containsKey(f) ? s(b, f) : TEXT.contains(f) ? "" : "0");
                c.put("id", "" + nextCall++); c.put("created_at", now()); c.put("status", "1");
                calls.add(c);
                if (!s(c, "coupon_id").equals("0") && !s(c, "coupon_id").isEmpty()) used.add(cid + ":" + s(c, "coupon_id"));
                return o("count", "1", "unavailable", "0", "customer_calls", List.of(c));
            }
            case "POST /api/customer_calls/edit/{}": {
                var c = find(calls, "id", id);
                if (c == null) return o("count", "0");
                String was = s(c, "status");
                for (String f : CALL) if (!f.equals("id") && b.containsKey(f)) c.put(f, s(b, f));
                if (b.containsKey("driver_id")) {
                    var dr = find(drivers, "id", s(c, "driver_id"));
                    c.put("driver_name", dr == null ? "" : s(dr, "firstname") + " " + s(dr, "lastname"));
                    c.put("driver_mobile", dr == null ? "" : s(dr, "mobile"));
                }
                if (s(c, "status").equals("6") && !was.equals("6")) {
                    long est = (long) d(c, "estimated_cost");
                    var cp = find(coupons, "id", s(c, "coupon_id"));
                    String cost = "" + (cp == null ? est : est * (100 - (long) d(cp, "discount")) / 100);
                    c.put("duration", "" + (long) d(c, "estimated_duration"));
                    c.put("distance", "" + (long) d(c, "estimated_distance"));
                    c.put("cost", cost);
                    pay(s(c, "customer_id"), s(c, "id"), cost);
                }
                return o("count", "1", "customer_calls", List.of(c));
            }
            case "GET /api/customer_calls/{}": {
                var c = find(calls, "id", id);
                return c == null ? o("count", "0") : o("count", "1", "customer_calls", List.of(c));
            }
            case "POST /api/customer_calls": {
                var l = mine(calls, cid); Collections.reverse(l);
                return o("count", "" + l.size(), "customer_calls", l);
            }
            case "GET /api/customer_calls/status/{}": {
                var l = mine(calls, id);
                for (int k = l.size() - 1; k >= 0; k--) {
                    var c = l.get(k);
                    int n = List.of("1", "2", "3", "5").indexOf(s(c, "status"));
                    if (n < 0) continue;
                    var dr = find(drivers, "id", s(c, "driver_id"));
                    return o("value", "32", "value_sub", "32" + (n + 1), "open_call", List.of(c),
                            "open_call_driver", dr == null ? List.of() : List.of(pick(dr, "id", "firstname", "lastname", "mobile")));
                }
                return o("value", "31");
            }
            case "POST /api/customer_locations": {
                var l = new ArrayList<>();
                for (var x : mine(places, cid)) l.add(pick(x, "id", "label", "lat", "lng"));
                return o("count", "" + l.size(), "customer_locations", l);
            }
            case "POST /api/customer_locations/add":
            case "POST /api/customer_locations/edit/{}": {
                var x = q.endsWith("add") ? o("id", "" + nextPlace++) : find(places, "id", id);
                if (x == null) return o("count", "0");
                if (q.endsWith("add")) places.add(x);
                for (String f : new String[]{"customer_id", "label", "lat", "lng"}) if (b.containsKey(f)) x.put(f, s(b, f));
                return o("count", "1", "customer_locations", List.of(pick(x, "id", "label", "lat", "lng")));
            }
            case "GET /api/customer_locations/delete/{}":
                return o("count", places.remove(find(places, "id", id)) ? "1" : "0");
            case "POST /api/coupons/check": {
                var cp = find(coupons, "code", s(b, "code"));
                if (cp == null || used.contains(cid + ":" + s(cp, "id"))) return o("count", "0");
                return o("count", "1", "coupons", List.of(pick(cp, "id", "code", "discount")));
            }
            case "GET /api/geofences": return o("count", "" + fences.size(), "geofences", fences);
            case "GET /api/articles": return o("count", "" + articles.size(), "articles", articles);
            case "GET /api/lockers": return o("count", "" + lockers.size(), "lockers", lockers);
            case "POST /api/payment": {
                var l = new ArrayList<>();
                for (var x : mine(payments, cid))
                    if (!b.containsKey("completed") || s(x, "completed").equals(s(b, "completed")))
                        l.add(0, pick(x, "id", "created_at", "order_id", "amount", "transaction_id", "completed"));
                return o("count", "" + l.size(), "payments", l);
            }
            case "POST /api/stripe/ephemeral": {
                var u = find(users, "id", cid);
                if (u == null) { st = 400; return o("error", "unknown customer"); }
                // The customer id is made up from the user's id, unlike a Stripe customer id,
                // which Stripe creates. Stripe does not know this id.
                if (s(u, "stripe_customer_id").isEmpty()) u.put("stripe_customer_id", "cus_" + s(u, "id"));
                long t = System.currentTimeMillis() / 1000;
                // The key is random and answered here, unlike an ephemeral key that Stripe creates
                // for a known customer, so Stripe itself would not accept it. It only has the
                // shape of Stripe's ephemeral key object, which the app reads as raw JSON.
                return o("id", "ephkey_" + Long.toHexString(rnd.nextLong()), "object", "ephemeral_key", "secret", "ek_test_" + Long.toHexString(rnd.nextLong()),
                        "created", t, "expires", t + 3600, "livemode", false, "associated_objects", List.of(o("type", "customer", "id", s(u, "stripe_customer_id"))));
            }
            // No card is charged, unlike a charge made through Stripe. This case only appends a
            // payment marked completed and answers 200 with an empty body. A missing amount is
            // recorded as 0.
            case "POST /api/stripe/charge":
                pay(cid, b.containsKey("order_id") ? s(b, "order_id") : "0", "" + (long) d(b, "amount"));
                return null;
        }
        st = 404;
        return o("count", "0");
    }

    static Map<String, Object> err(String code) { return o("count", "0", "errorcode", code); }

    static void pay(String cid, String order, String amount) {
        payments.add(o("id", "" + nextPay++, "customer_id", cid, "created_at", now(), "order_id", order, "amount", amount,
                "transaction_id", "txn_" + (100000 + rnd.nextInt(900000)), "completed", "1"));
    }

    static Map<String, Object> find(List<Map<String, Object>> l, String k, String v) {
        for (var x : l) if (s(x, k).equalsIgnoreCase(v)) return x;
        return null;
    }

    static List<Map<String, Object>> mine(List<Map<String, Object>> l, String cid) {
        var r = new ArrayList<Map<String, Object>>();
        for (var x : l) if (s(x, "customer_id").equals(cid)) r.add(x);
        return r;
    }

    static Map<String, Object> o(Object... kv) {
        var m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> pick(Map<String, Object> x, String... keys) {
        var m = new LinkedHashMap<String, Object>();
        for (String k : keys) m.put(k, s(x, k));
        return m;
    }

    static String s(Map<String, Object> m, String k) {
        Object v = m.get(k);
        if (v instanceof Double n && n == Math.rint(n) && !n.isInfinite()) return "" + n.longValue();
        return v == null ? "" : v.toString();
    }

    static double d(Map<String, Object> m, String k) {
        try { return Double.parseDouble(s(m, k).trim()); } catch (NumberFormatException e) { return 0; }
    }

    static double dist(double a1, double o1, double a2, double o2) {
        double p1 = Math.toRadians(a1), p2 = Math.toRadians(a2), dp = p2 - p1, dl = Math.toRadians(o2 - o1);
        double h = Math.pow(Math.sin(dp / 2), 2) + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(dl / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    // Ray casting over each station's contiguous rows.
    static boolean inFence(double y, double x) {
        for (int i = 0, j; i < fences.size(); i = j) {
            for (j = i; j < fences.size() && s(fences.get(j), "station_id").equals(s(fences.get(i), "station_id")); ) j++;
            boolean in = false;
            for (int a = i, c = j - 1; a < j; c = a++) {
                double ya = d(fences.get(a), "lat"), xa = d(fences.get(a), "lng"), yc = d(fences.get(c), "lat"), xc = d(fences.get(c), "lng");
                if ((ya > y) != (yc > y) && x < (xc - xa) * (y - ya) / (yc - ya) + xa) in = !in;
            }
            if (in) return true;
        }
        return false;
    }

    // Google's encoded-polyline format.
    static String enc(double... c) {
        var r = new StringBuilder();
        long pa = 0, po = 0;
        for (int i = 0; i < c.length; i += 2) {
            long a = Math.round(c[i] * 1e5), g = Math.round(c[i + 1] * 1e5);
            enc(r, a - pa); enc(r, g - po); pa = a; po = g;
        }
        return r.toString();
    }

    static void enc(StringBuilder r, long v) {
        v = v < 0 ? ~(v << 1) : v << 1;
        for (; v >= 0x20; v >>= 5) r.append((char) ((0x20 | (v & 0x1f)) + 63));
        r.append((char) (v + 63));
    }

    static byte[] png(String name) throws IOException {
        var img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int col = name.hashCode() * 0x9E3779B1 & 0xffffff;
        for (int i = 0; i < 64 * 64; i++) img.setRGB(i % 64, i / 64, col);
        var bos = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bos);
        return bos.toByteArray();
    }

    static Map<String, Object> form(String body) {
        var m = new LinkedHashMap<String, Object>();
        for (String kv : body.split("&")) {
            if (kv.isEmpty()) continue;
            String[] p = kv.split("=", 2);
            m.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
        }
        return m;
    }

    static String w(Object v) {
        if (v == null) return "null";
        if (v instanceof Map<?, ?> m) { var j = new StringJoiner(",", "{", "}"); m.forEach((k, x) -> j.add(w(k) + ":" + w(x))); return j.toString(); }
        if (v instanceof List<?> l) { var j = new StringJoiner(",", "[", "]"); for (Object x : l) j.add(w(x)); return j.toString(); }
        if (v instanceof Double n && n == Math.rint(n)) return "" + n.longValue();
        if (v instanceof Number || v instanceof Boolean) return v.toString();
        var b = new StringBuilder("\"");
        for (char c : v.toString().toCharArray()) b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : "" + c);
        return b.append('"').toString();
    }

    // A tiny JSON reader: objects -> LinkedHashMap, arrays -> ArrayList, numbers -> Double.
    static class J {
        final String t; int i;
        J(String t) { this.t = t; }

        Object val() {
            ws();
            char c = t.charAt(i);
            if (c == '{') {
                var m = new LinkedHashMap<String, Object>(); i++; ws();
                if (t.charAt(i) == '}') { i++; return m; }
                do { ws(); String k = (String) val(); ws(); i++; m.put(k, val()); ws(); } while (t.charAt(i++) == ',');
                return m;
            }
            if (c == '[') {
                var l = new ArrayList<Object>(); i++; ws();
                if (t.charAt(i) == ']') { i++; return l; }
                do { l.add(val()); ws(); } while (t.charAt(i++) == ',');
                return l;
            }
            if (c == '"') {
                var b = new StringBuilder(); i++;
                while ((c = t.charAt(i++)) != '"') {
                    if (c == '\\') {
                        c = t.charAt(i++);
                        if (c == 'u') { c = (char) Integer.parseInt(t.substring(i, i + 4), 16); i += 4; }
                        else c = switch (c) { case 'n' -> '\n'; case 't' -> '\t'; case 'r' -> '\r'; case 'b' -> '\b'; case 'f' -> '\f'; default -> c; };
                    }
                    b.append(c);
                }
                return b.toString();
            }
            for (Object k : new Object[]{true, false, null})
                if (t.startsWith(String.valueOf(k), i)) { i += String.valueOf(k).length(); return k; }
            int s = i;
            while (i < t.length() && "+-.eE0123456789".indexOf(t.charAt(i)) >= 0) i++;
            return Double.parseDouble(t.substring(s, i));
        }

        void ws() { while (i < t.length() && Character.isWhitespace(t.charAt(i))) i++; }
    }
}
