// Stand-in for the app's servers (central server, location server, SMS gateway, driver photos,
// the map vendor's geocoder and the drivers' side), for running the passenger app against this
// machine. JDK only; state is kept in memory and seeded from stubs/data.txt.
//
// Started by stubs/start.sh as: java -cp <classes> -Dstubs.data=<data.txt>
//   -Dstubs.prosodyCfg=<prosody.cfg.lua> -Dstubs.secret=<component secret> Main
// Other properties: stubs.port (HTTP, 8800), stubs.xmppHost (127.0.0.1), stubs.componentPort
// (5347), stubs.domain (jiezu). UDP listens on each udp port named by the data file's locserver lines.
//
// Served on 127.0.0.1:<port>:
//   /central/...                         the central server (version, login, register, activation
//                                        code, activate, forgotten password, location server lookup)
//   /jiezu/WebServices/PassengerService/passenger/...   the location server (token from refreshtoken, in header access-token;
//                                        an unknown token, or one of another passenger, gives 10000)
//   GET /driverPhotos/{driverId}_photo.png   a solid-colour PNG per driver
//   GET /geocoder?address=..&output=json&key=..   {"status":"OK","result":[{"location":{lat,lng}}]}
//                                        from the data file's places (empty result when none matches)
// Stand-in paths for a person or a test acting as the phone, the driver or an observer (GET or
// POST; parameters in the query or as a form body). A ride is picked by booking=<bookingId>, or by
// pid=<passengerId> or mobile=<mobile> (that passenger's open booking):
//   GET /stub/sms/{mobile}               last SMS "sent" to the mobile (text/plain; 404 if none)
//   /stub/driver/onboard?booking=|pid=|mobile=       matched ride -> on board: push
//                                        PUSH_MSG_VEHICLE_RESPONSE status 2
//   /stub/driver/position?booking=|pid=|mobile=[&lat=&lng=]   moves the vehicle (without lat/lng:
//                                        halfway to the passenger's last reported position, else the
//                                        pick-up point) and pushes PUSH_MSG_VEHICLE_COORDINATE
//   /stub/driver/cancel?booking=|pid=|mobile=[&cause=]   driver cancels a matched ride: push
//                                        PUSH_MSG_BOOKING_CANCEL {"message":{"cause":..}}
//   /stub/driver/acceptOrder?order=<bookingId>  the nearest free vehicle takes a booked order (bookingOrder)
//   GET /stub/log[?since=N][&kind=K]     numbered event lines "N HH:mm:ss.SSS KIND text", from N on;
//                                        K one of UDP (location reports received), XMPP-IN (stanzas the
//                                        component received, e.g. the app's chats to vehicles), XMPP-OUT
//                                        (pushes sent), XMPP (component connection), SMS, HTTP (calls,
//                                        with the JSON reply), DISPATCH, REPORT, PROSODY (accounts), ERROR
//   GET /stub/state                      passengers, vehicles and bookings as JSON
// Driver paths answer 200 with the booking as JSON, or 404/409 with a reason in plain text.
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

public class Main {
    static final class Passenger {
        int id, wrongPasswords;
        String mobile, password, name, sex, email, activationCode;
        boolean active, locked;
        double lat = Double.NaN, lng = Double.NaN; // last reported position (UDP or chat)
    }

    static final class Vehicle {
        int id, driverId;
        String plate, company, companyPhone, driverName, driverPhone;
        double lat, lng;
        Integer booking; // booking being served, null when free
    }

    static final class Booking {
        int id, pid, status;           // status: 0 waiting, 1 matched, 2 on board / completed, 3 failed, 5 cancelled, 6 no vehicle
        String type = "0";             // "0" call now, "1" booked order
        boolean open = true, finished;
        double lat, lng, destLat = Double.NaN, destLng = Double.NaN, acceptLat, acceptLng;
        String sector, start, dest, instruction, sharing = "0", tip = "0", cause, startingTime;
        LocalDateTime bookTime = LocalDateTime.now(), acceptTime;
        Vehicle vehicle;
        Integer rate;
    }

    static final class HttpError extends RuntimeException {
        final int status;
        HttpError(int status, String msg) { super(msg); this.status = status; }
    }

    static final class Req {
        String method, path, body = "";
        List<String> seg = new ArrayList<>();
        Map<String, String> query = new LinkedHashMap<>(), headers = new HashMap<>();
        String param(String k) { return query.get(k); }
        String header(String k) { return headers.get(k.toLowerCase()); }
        void need(String m) { if (!method.equals(m)) throw new HttpError(405, "use " + m + " for " + path); }
    }

    record Resp(int status, String type, byte[] body) {
        static Resp text(int status, String s) { return new Resp(status, "text/plain; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8)); }
        static Resp json(Object o) { return new Resp(200, "application/json; charset=UTF-8", Json.write(o).getBytes(StandardCharsets.UTF_8)); }
    }

    // ------------------------------------------------------------------------------ state
    static final Object LOCK = new Object();
    static final Map<Integer, Passenger> passengers = new TreeMap<>();
    static final Map<Integer, Vehicle> vehicles = new TreeMap<>();
    static final Map<Integer, Booking> bookings = new TreeMap<>();
    static final Map<String, Integer> tokens = new HashMap<>();
    static final Map<String, String> sms = new HashMap<>();
    static final List<String[]> places = new ArrayList<>(), areas = new ArrayList<>(), callCentres = new ArrayList<>(),
            sectors = new ArrayList<>();
    static final Map<String, String[]> locServers = new LinkedHashMap<>();
    static final Map<String, String> settings = new HashMap<>();
    static final List<Map<String, Object>> reports = new ArrayList<>();
    static String[] version;
    static int nextPassenger = 1, nextBooking = 1001;
    static final Random random = new Random();
    static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static String prosodyCfg, xmppHost, domain;
    static Push.Component xmpp;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        String data = System.getProperty("stubs.data", "stubs/data.txt");
        int port = Integer.getInteger("stubs.port", 8800);
        prosodyCfg = System.getProperty("stubs.prosodyCfg");
        xmppHost = System.getProperty("stubs.xmppHost", "127.0.0.1");
        domain = System.getProperty("stubs.domain", "jiezu");
        load(Paths.get(data));
        String secret = System.getProperty("stubs.secret");
        if (secret != null) {
            xmpp = new Push.Component("127.0.0.1", Integer.getInteger("stubs.componentPort", 5347), domain, secret, Main::onChat);
            xmpp.start();
        } else Push.log("XMPP", "no stubs.secret given: pushes are only logged");
        synchronized (LOCK) { for (Passenger p : passengers.values()) registerXmpp(p); }
        for (String u : locServers.values().stream().map(l -> l[9]).collect(Collectors.toCollection(TreeSet::new)))
            Push.udpListener(Integer.parseInt(u), Main::onUdp);
        serve(port);
    }

    // ------------------------------------------------------------------------------ data file
    static void load(Path file) throws IOException {
        Map<String, Integer> historyFor = new LinkedHashMap<>();
        Map<String, Integer> failEvery = new HashMap<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.indexOf('#') >= 0) line = line.substring(0, line.indexOf('#')); // "#" starts a comment
            line = line.trim();
            if (line.isEmpty()) continue;
            String[] f = line.split("\\|", -1);
            for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
            switch (f[0]) {
                case "version" -> version = f;
                case "setting" -> settings.put(f[1], f[2]);
                case "locserver" -> locServers.put(f[1], f);
                case "sector" -> sectors.add(f);
                case "place" -> places.add(f);
                case "area" -> areas.add(f);
                case "callcenter" -> callCentres.add(f);
                case "passenger" -> {
                    Passenger p = new Passenger();
                    p.id = Integer.parseInt(f[1]); p.mobile = f[2]; p.password = f[3]; p.name = f[4]; p.sex = f[5];
                    p.email = f[6].isEmpty() ? null : f[6];
                    p.active = !f[7].equals("inactive");
                    p.locked = f[7].equals("locked");
                    passengers.put(p.id, p);
                    nextPassenger = Math.max(nextPassenger, p.id + 1);
                }
                case "vehicle" -> {
                    Vehicle v = new Vehicle();
                    v.id = Integer.parseInt(f[1]); v.plate = f[2]; v.company = f[3]; v.companyPhone = f[4];
                    v.lat = Double.parseDouble(f[5]); v.lng = Double.parseDouble(f[6]);
                    v.driverId = Integer.parseInt(f[7]); v.driverName = f[8]; v.driverPhone = f[9];
                    vehicles.put(v.id, v);
                }
                case "history" -> { historyFor.put(f[1], Integer.parseInt(f[2])); failEvery.put(f[1], Integer.parseInt(f[3])); }
                default -> System.err.println("data: unknown kind " + f[0]);
            }
        }
        historyFor.forEach((mobile, n) -> seedHistory(mobile, n, failEvery.get(mobile)));
        Push.log("DATA", file + ": " + passengers.size() + " passengers, " + vehicles.size() + " vehicles, "
                + places.size() + " places, " + sectors.size() + " sectors, " + bookings.size() + " past bookings");
    }

    /** Past rides for one passenger: n rides, one in failEvery failed, going back in time. */
    static void seedHistory(String mobile, int n, int failEvery) {
        Passenger p = byMobile(mobile);
        if (p == null || places.size() < 2 || vehicles.isEmpty()) return;
        List<Vehicle> vs = new ArrayList<>(vehicles.values());
        LocalDateTime now = LocalDateTime.now().withNano(0);
        for (int i = n - 1; i >= 0; i--) { // oldest first, so ids grow with time
            String[] from = places.get(i % places.size()), to = places.get((i * 3 + 5) % places.size());
            if (from == to) to = places.get((i + 1) % places.size());
            Booking b = new Booking();
            b.id = nextBooking++; b.pid = p.id; b.open = false;
            b.type = i % 5 == 4 ? "1" : "0";
            b.bookTime = now.minusHours(19L * (i + 1)).minusMinutes(7L * i);
            b.acceptTime = b.bookTime.plusMinutes(1);
            if (b.type.equals("1")) b.startingTime = b.bookTime.plusHours(2).withSecond(0).format(TIME);
            b.start = from[1]; b.lat = Double.parseDouble(from[2]); b.lng = Double.parseDouble(from[3]);
            b.dest = to[1]; b.destLat = Double.parseDouble(to[2]); b.destLng = Double.parseDouble(to[3]);
            b.sector = geohash(b.lat, b.lng, 8);
            b.vehicle = vs.get(i % vs.size());
            b.acceptLat = b.vehicle.lat; b.acceptLng = b.vehicle.lng;
            b.sharing = i % 2 == 0 ? "0" : "1"; b.tip = String.valueOf((i % 3) * 5); b.instruction = "";
            b.finished = failEvery <= 0 || i % failEvery != failEvery - 1;
            b.status = b.finished ? 2 : 3;
            if (!b.finished) b.cause = "乘客未上车";
            if (b.finished && i % 3 == 0) b.rate = i % 2 == 0 ? 1 : -1;
            bookings.put(b.id, b);
        }
    }

    static String setting(String k, String dflt) { return settings.getOrDefault(k, dflt); }

    // ------------------------------------------------------------------------------ HTTP
    static void serve(int port) throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress("127.0.0.1", port), 64);
        ExecutorService pool = Executors.newCachedThreadPool();
        Push.log("HTTP", "listening on 127.0.0.1:" + port);
        while (true) {
            Socket s = ss.accept();
            pool.submit(() -> handle(s));
        }
    }

    /**
     * Each connection serves one request: the reply always carries Connection: close and the
     * socket is closed after it, whereas HTTP/1.1 would otherwise keep the connection open for
     * further requests.
     */
    static void handle(Socket s) {
        try (s) {
            s.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String line = readLine(in);
            if (line == null || line.isEmpty()) return;
            String[] rl = line.split(" ");
            Req q = new Req();
            q.method = rl[0];
            String target = rl.length > 1 ? rl[1] : "/";
            if (target.startsWith("http://")) target = target.indexOf('/', 7) < 0 ? "/" : target.substring(target.indexOf('/', 7));
            for (String h; (h = readLine(in)) != null && !h.isEmpty(); ) {
                int c = h.indexOf(':');
                // Header values are taken as UTF-8 bytes, where HTTP treats header bytes as
                // ISO-8859-1 or opaque, so a raw UTF-8 value reaches route() as the text the
                // client meant.
                if (c > 0) q.headers.put(h.substring(0, c).trim().toLowerCase(), utf8(h.substring(c + 1).trim()));
            }
            if ("100-continue".equalsIgnoreCase(q.header("expect"))) { out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes()); out.flush(); }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if ("chunked".equalsIgnoreCase(q.header("transfer-encoding"))) {
                for (int n; (n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) body.write(in.readNBytes(n));
                while (!readLine(in).isEmpty()) { /* trailers */ }
            } else if (q.header("content-length") != null) body.write(in.readNBytes(Integer.parseInt(q.header("content-length"))));
            q.body = body.toString(StandardCharsets.UTF_8);
            int qm = target.indexOf('?');
            String rawPath = qm < 0 ? target : target.substring(0, qm);
            for (String p : rawPath.split("/")) if (!p.isEmpty()) q.seg.add(decode(p, false));
            q.path = "/" + String.join("/", q.seg);
            if (qm >= 0) params(target.substring(qm + 1), q.query);
            String ct = q.header("content-type");
            if (ct != null && ct.startsWith("application/x-www-form-urlencoded")) params(new String(body.toByteArray(), StandardCharsets.ISO_8859_1), q.query);
            Resp r;
            try { r = route(q); }
            catch (HttpError e) { r = Resp.text(e.status, e.getMessage() + "\n"); }
            catch (IllegalArgumentException e) { r = Resp.text(400, e.getMessage() + "\n"); }
            catch (Exception e) { e.printStackTrace(); r = Resp.text(500, e + "\n"); }
            String shown = new String(r.body(), StandardCharsets.UTF_8);
            if (!q.path.equals("/stub/log") && !q.path.equals("/stub/state")) Push.log("HTTP", q.method + " " + q.path + (qm >= 0 ? "?" + decode(target.substring(qm + 1), true) : "") + " -> " + r.status()
                    + (r.type().startsWith("application/json") ? " " + (shown.length() > 300 ? shown.substring(0, 300) + "..." : shown) : ""));
            out.write(("HTTP/1.1 " + r.status() + " " + switch (r.status()) { case 200 -> "OK"; case 400 -> "Bad Request"; case 404 -> "Not Found";
                case 405 -> "Method Not Allowed"; case 409 -> "Conflict"; default -> "Internal Server Error"; } + "\r\nContent-Type: " + r.type()
                    + "\r\nContent-Length: " + r.body().length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            if (!q.method.equals("HEAD")) out.write(r.body());
            out.flush();
        } catch (Exception e) {
            Push.log("ERROR", "http: " + e);
        }
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') b.write(c);
        if (c == -1 && b.size() == 0) return null;
        String s = b.toString(StandardCharsets.ISO_8859_1);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    static String utf8(String latin1) { return new String(latin1.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8); }

    /** Percent-decodes text whose chars are raw bytes (ISO-8859-1), as UTF-8; raw UTF-8 bytes pass through. */
    static String decode(String raw, boolean plusIsSpace) {
        byte[] in = raw.getBytes(StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < in.length; i++) {
            // A % not followed by two hex digits is kept as written, where java.net.URLDecoder
            // would throw IllegalArgumentException.
            if (in[i] == '%' && i + 2 < in.length && Character.digit(in[i + 1], 16) >= 0 && Character.digit(in[i + 2], 16) >= 0) {
                out.write(Character.digit(in[i + 1], 16) * 16 + Character.digit(in[i + 2], 16));
                i += 2;
            } else out.write(plusIsSpace && in[i] == '+' ? ' ' : in[i]);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    static void params(String raw, Map<String, String> into) {
        for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int e = kv.indexOf('=');
            into.put(decode(e < 0 ? kv : kv.substring(0, e), true), e < 0 ? "" : decode(kv.substring(e + 1), true));
        }
    }

    static Resp route(Req q) {
        List<String> s = q.seg;
        try {
            if (s.size() >= 1 && s.get(0).equals("central")) return central(q, s.subList(1, s.size()));
            if (s.size() >= 5 && String.join("/", s.subList(0, 4)).equals("jiezu/WebServices/PassengerService/passenger"))
                return location(q, s.subList(4, s.size()));
        } catch (IllegalArgumentException e) {
            return env(4001, "参数错误：" + e.getMessage(), null);
        }
        if (s.size() == 2 && s.get(0).equals("driverPhotos") && s.get(1).endsWith("_photo.png")) return photo(s.get(1));
        if (s.size() == 1 && s.get(0).equals("geocoder")) return geocoder(q);
        if (s.size() >= 2 && s.get(0).equals("stub")) return stub(q, s.subList(1, s.size()));
        throw new HttpError(404, "no such path: " + q.path);
    }

    // ------------------------------------------------------------------------------ replies
    static Resp env(int code, String desc, Object data) {
        Map<String, Object> body = Json.map("msgCode", code, "msgDesc", desc);
        if (data instanceof List) body.put("list", data); else if (data != null) body.put("data", data);
        return Resp.json(Json.map("responseBody", body));
    }

    static Resp ok(Object data) { return env(200, "成功", data); }

    static Map<String, Object> passengerJson(Passenger p, boolean withRatings) {
        Map<String, Object> m = Json.map("email", p.email, "id", p.id, "mobile", p.mobile, "name", p.name, "password", p.password, "sex", p.sex);
        if (withRatings) {
            long ok = 0, failed = 0;
            for (Booking b : bookings.values()) if (b.pid == p.id && !b.open && b.vehicle != null) { if (b.finished) ok++; else failed++; }
            long all = ok + failed;
            m.put("successRating", all == 0 ? "0%" : Math.round(100.0 * ok / all) + "%");
            m.put("missRating", all == 0 ? "0%" : Math.round(100.0 * failed / all) + "%");
        }
        return m;
    }

    /** A booking as BookingParser and the history parser read it. */
    static Map<String, Object> bookingJson(Booking b) {
        Map<String, Object> m = Json.map("id", String.valueOf(b.id), "status", b.status, "type", b.type,
                "current_position", b.start, "destination", b.dest, "tip", b.tip, "sharing", b.sharing,
                "booktime", b.bookTime.format(TIME));
        if (b.vehicle != null) {
            Vehicle v = b.vehicle;
            m.put("acceptlatitude", b.acceptLat);
            m.put("acceptlongitude", b.acceptLng);
            if (b.acceptTime != null) m.put("accepttime", b.acceptTime.format(TIME));
            m.put("driver", Json.map("name", v.driverName, "id", v.driverId, "contact", v.driverPhone));
            m.put("vehicle", Json.map("id", v.id, "plateno", v.plate, "company", v.company, "companycontact", v.companyPhone));
        }
        if (b.type.equals("1") && b.startingTime != null) m.put("startingTime", b.startingTime);
        if (b.rate != null) m.put("rate", String.valueOf(b.rate));
        if (b.cause != null) m.put("cause", b.cause);
        return m;
    }

    // ------------------------------------------------------------------------------ central server
    static Resp central(Req q, List<String> s) {
        String path = String.join("/", s);
        synchronized (LOCK) {
            if (path.equals("j_spring_security_check")) { q.need("POST"); return login(q.param("j_username"), q.param("j_password")); }
            if (s.size() == 6 && path.startsWith("WebServices/ApplicationService/application/verifyApp/")) {
                q.need("GET");
                return verifyApp(s.get(4), s.get(5));
            }
            if (s.size() == 5 && path.startsWith("WebServices/ApplicationService/application/locationServer/")) {
                q.need("GET");
                return locationServer(s.get(4));
            }
            if (!path.startsWith("WebServices/PassengerService/passenger/")) throw new HttpError(404, "no such path: " + q.path);
            List<String> a = s.subList(3, s.size());
            String name = String.join("/", a.subList(0, Math.min(2, a.size())));
            if (a.size() == 2 && name.equals("passenger/register")) { q.need("POST"); return register(q.body); }
            if (a.size() == 3 && name.equals("active/genericValidationCode")) { q.need("GET"); return activationCode(a.get(2)); }
            if (a.size() == 3 && a.get(0).equals("active")) { q.need("PUT"); return activate(a.get(1), a.get(2)); }
            if (a.size() == 2 && a.get(0).equals("forgotPassword")) { q.need("GET"); return forgotPassword(a.get(1)); }
            throw new HttpError(404, "no such path: " + q.path);
        }
    }

    static int[] versionParts(String v) {
        return Arrays.stream(v.split("\\.")).mapToInt(x -> { try { return Integer.parseInt(x.replaceAll("\\D.*", "")); } catch (NumberFormatException e) { return 0; } }).toArray();
    }

    static int compareVersions(String a, String b) { return Arrays.compare(versionParts(a), versionParts(b)); }

    static Resp verifyApp(String appType, String v) {
        if (version == null || !appType.equals("1")) return env(5004, "不支持的应用类型", null);
        Map<String, Object> data = Json.map("androidPassengerUrl", version[3], "androidPassengerVersion", version[1],
                "lastupdateTime", version[4], "desc", version[5]);
        if (compareVersions(v, version[2]) < 0) return env(5001, "当前版本过低，必须更新后才能使用", data);
        if (compareVersions(v, version[1]) < 0) return env(5002, "发现新版本，建议更新", data);
        return env(200, "已是最新版本", data);
    }

    static String[] sectorFor(String hash) {
        String[] best = null;
        for (String[] sc : sectors) if (hash.startsWith(sc[1]) && (best == null || sc[1].length() > best[1].length())) best = sc;
        return best;
    }

    static Resp locationServer(String hash) {
        String[] sc = sectorFor(hash);
        String[] l = sc == null ? null : locServers.get(sc[2]);
        if (l == null) return env(5003, "当前地区暂未开通服务", null);
        return ok(Json.map("servername", l[1], "mainip", l[2], "mainport", Integer.parseInt(l[3]), "secondaryip", l[4],
                "secondaryport", Integer.parseInt(l[5]), "openfireip", l[6], "openfireport", Integer.parseInt(l[7]),
                "udpip", l[8], "udpport", Integer.parseInt(l[9]), "button", Integer.parseInt(l[10])));
    }

    static Passenger byMobile(String account) {
        if (account == null) return null;
        for (Passenger p : passengers.values()) if (account.equals(p.mobile) || account.equalsIgnoreCase(p.email)) return p;
        return null;
    }

    static Resp login(String account, String password) {
        Passenger p = byMobile(account);
        if (p == null) return env(4004, "用户名或密码错误", null);
        if (p.locked) return env(4016, "账号已被锁定", null);
        if (!p.password.equals(password)) {
            if (++p.wrongPasswords >= Integer.parseInt(setting("maxWrongPasswords", "5"))) {
                p.locked = true;
                return env(4016, "密码连续错误" + p.wrongPasswords + "次，账号已被锁定", null);
            }
            return env(4004, "用户名或密码错误", null);
        }
        p.wrongPasswords = 0;
        if (!p.active) return env(4007, "账号未激活，请先激活", null);
        return ok(passengerJson(p, false));
    }

    static Resp register(String body) {
        Map<String, Object> vo = Json.obj(Json.parse(body), "passengerVo");
        String mobile = Json.str(vo, "mobile"), password = Json.str(vo, "password"), name = Json.str(vo, "name"), sex = Json.str(vo, "sex");
        if (mobile == null || !mobile.matches("1\\d{10}")) return env(4001, "手机号码格式不正确", null);
        if (password == null || password.isEmpty()) return env(4001, "密码不能为空", null);
        if (byMobile(mobile) != null) return env(4003, "该手机号已注册", null);
        Passenger p = new Passenger();
        p.id = nextPassenger++;
        p.mobile = mobile; p.password = password; p.name = name == null ? "" : name;
        p.sex = "0".equals(sex) ? "0" : "1";
        String email = Json.str(vo, "email");
        p.email = email == null || email.isEmpty() ? null : email;
        passengers.put(p.id, p);
        registerXmpp(p);
        return ok(passengerJson(p, false));
    }

    static void sendSms(String mobile, String text) {
        sms.put(mobile, text);
        Push.log("SMS", mobile + " " + text);
    }

    static Resp activationCode(String account) {
        Passenger p = byMobile(account);
        if (p == null) return env(4006, "该手机号未注册", null);
        if (p.active) return env(4008, "账号已激活，无需再次激活", null);
        p.activationCode = String.format("%06d", random.nextInt(1_000_000));
        sendSms(p.mobile, "您的激活码是" + p.activationCode + "，请在应用中输入以激活账号。");
        return ok(null);
    }

    static Resp activate(String account, String code) {
        Passenger p = byMobile(account);
        if (p == null) return env(4006, "该手机号未注册", null);
        if (p.active) return env(200, "账号已激活", null);
        if (p.activationCode == null || !p.activationCode.equals(code)) return env(4005, "激活码错误", null);
        p.active = true;
        p.activationCode = null;
        return env(200, "激活成功", null);
    }

    static Resp forgotPassword(String mobile) {
        Passenger p = byMobile(mobile);
        if (p == null) return env(4006, "该手机号未注册", null);
        sendSms(p.mobile, "您的登录密码是" + p.password + "，请妥善保管。");
        return env(200, "密码已发送到您的手机", null);
    }

    static void registerXmpp(Passenger p) { Push.register(prosodyCfg, "passenger_" + p.id, xmppHost, String.valueOf(p.id)); }

    // ------------------------------------------------------------------------------ location server
    static int num(String s) {
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { throw new IllegalArgumentException("not a number: " + s); }
    }

    static double coord(Map<String, Object> m, String key) {
        String v = Json.str(m, key);
        try { return Double.parseDouble(v); } catch (Exception e) { return Double.NaN; }
    }

    static Resp location(Req q, List<String> a) {
        String name = a.get(0);
        synchronized (LOCK) {
            if (name.equals("refreshtoken") && a.size() == 2) { q.need("POST"); return refreshToken(num(a.get(1)), q.header("username"), q.header("password")); }
            Integer tp = tokens.get(String.valueOf(q.header("access-token")));
            if (tp == null) return env(10000, "登录已过期，请重新登录", null);
            Passenger me = passengers.get(tp);
            // the passenger id in the path, where there is one, must be the token's
            int pidAt = switch (name) {
                case "queryBooking", "callVehicle", "bookingOrder", "attempCancelBooking", "cancelBooking", "queryPassenger",
                     "updatePassenger", "queryPassengerOrders", "queryBookingHistory", "reportBlackVehicle" -> 1;
                case "unConfirmBooking", "completeBooking", "cancleOrder" -> 2;
                default -> -1;
            };
            if (pidAt > 0 && (a.size() <= pidAt || num(a.get(pidAt)) != tp)) return env(10000, "登录已过期，请重新登录", null);
            switch (name + "/" + (a.size() - 1)) {
                case "queryBooking/1": q.need("GET"); return queryBooking(me);
                case "queryNearbyVehicle/1": q.need("GET"); return nearby(a.get(1));
                case "queryPopularArea/0": q.need("GET"); return popularAreas();
                case "callVehicle/1": q.need("POST"); return callVehicle(me, q.body);
                case "bookingOrder/1": q.need("POST"); return bookingOrder(me, q.body);
                case "attempCancelBooking/1": q.need("PUT"); return cancel(me, q.body, true);
                case "cancelBooking/1": q.need("PUT"); return cancel(me, q.body, false);
                case "unConfirmBooking/2": q.need("PUT"); return unConfirm(me, num(a.get(1)), q.body);
                case "completeBooking/2": q.need("PUT"); return complete(me, num(a.get(1)));
                case "evaluateDriver/3": q.need("PUT"); return evaluate(me, num(a.get(1)), num(a.get(2)), num(a.get(3)));
                case "reportBlackVehicle/2": q.need("PUT"); return report(me, num(a.get(2)));
                case "queryCallCenter/1": q.need("GET"); return callCentres(a.get(1));
                case "queryPassenger/1": q.need("GET"); return ok(passengerJson(me, true));
                case "updatePassenger/1": q.need("PUT"); return updatePassenger(me, q.body);
                case "queryPassengerOrders/1": q.need("GET"); return orders(me);
                case "cancleOrder/2": q.need("PUT"); return cancelOrder(me, num(a.get(1)));
                case "queryBookingHistory/1": q.need("GET"); return history(me, q.param("pageSize"), q.param("pageNo"));
                default: throw new HttpError(404, "no such path: " + q.path);
            }
        }
    }

    static Resp refreshToken(int pid, String username, String password) {
        Passenger p = passengers.get(pid);
        if (p == null || !p.mobile.equals(username) || !p.password.equals(password) || !p.active || p.locked)
            return env(4004, "用户名或密码错误", null);
        tokens.values().removeIf(id -> id == pid); // one token per passenger: the old one expires
        String t = UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, pid);
        return ok(Json.map("token", t));
    }

    /** The passenger's open call-now booking, if any. */
    static Booking current(Passenger p) {
        for (Booking b : bookings.values()) if (b.pid == p.id && b.open && b.type.equals("0")) return b;
        return null;
    }

    static Resp queryBooking(Passenger p) {
        Booking b = current(p);
        return b == null ? env(4000, "没有进行中的订单", null) : ok(bookingJson(b));
    }

    static Resp nearby(String hash) {
        double[] c = decodeGeohash(hash);
        if (c == null) throw new IllegalArgumentException("bad geohash " + hash);
        double radius = Double.parseDouble(setting("nearbyRadiusKm", "5")) * 1000;
        List<Object> list = new ArrayList<>();
        vehicles.values().stream().filter(v -> v.booking == null && distance(c[0], c[1], v.lat, v.lng) <= radius)
                .sorted(Comparator.comparingDouble(v -> distance(c[0], c[1], v.lat, v.lng)))
                .forEach(v -> list.add(Json.map("id", v.id, "latitude", v.lat, "longitude", v.lng, "status", 0)));
        return ok(list);
    }

    static Resp popularAreas() {
        List<Object> list = new ArrayList<>();
        for (String[] a : areas) {
            double lat = Double.parseDouble(a[2]), lng = Double.parseDouble(a[3]);
            list.add(Json.map("desc", a[1], "latitude", lat, "longitude", lng, "sector", geohash(lat, lng, 8), "level", Integer.parseInt(a[4])));
        }
        return ok(list);
    }

    static Resp callVehicle(Passenger p, String body) {
        Map<String, Object> vo = Json.obj(Json.parse(body), "bookingForPassengerVo");
        Booking b = new Booking();
        b.lat = coord(vo, "booklatitude");
        b.lng = coord(vo, "booklongitude");
        if (Double.isNaN(b.lat) || Double.isNaN(b.lng)) return env(4001, "缺少叫车位置", null);
        if (current(p) != null) return env(3001, "您有未完成的订单", null);
        if (sectorFor(geohash(b.lat, b.lng, 8)) == null) return env(5003, "当前地区暂未开通服务", null);
        b.id = nextBooking++; b.pid = p.id;
        b.sector = Json.str(vo, "booksector");
        b.start = Json.str(vo, "current_position"); b.dest = Json.str(vo, "destination");
        trip(b, vo);
        int id = b.id;
        timer.schedule(() -> dispatch(id), Long.parseLong(setting("dispatchDelayMs", "1000")), TimeUnit.MILLISECONDS);
        return env(200, "叫车请求已提交，正在为您匹配车辆", Json.map("id", String.valueOf(b.id)));
    }

    /** Matches the nearest free vehicle within reach of the booking point, and pushes the result. */
    static void dispatch(int bookingId) {
        try {
            synchronized (LOCK) {
                Booking b = bookings.get(bookingId);
                if (b == null || !b.open || b.status != 0) return;
                double reach = Double.parseDouble(setting("dispatchRadiusKm", "5")) * 1000;
                Vehicle best = null;
                for (Vehicle v : vehicles.values())
                    if (v.booking == null && distance(b.lat, b.lng, v.lat, v.lng) <= reach
                            && (best == null || distance(b.lat, b.lng, v.lat, v.lng) < distance(b.lat, b.lng, best.lat, best.lng))) best = v;
                if (best == null) {
                    b.status = 6; b.open = false;
                    Push.log("DISPATCH", "booking " + b.id + ": no free vehicle within " + (int) reach + " m");
                    push(b.pid, domain, "PUSH_MSG_NO_AVAILABLE_VEHICLE", Json.map("message",
                            Json.map("id", String.valueOf(b.id), "cause", "附近暂无空闲车辆", "sendTime", System.currentTimeMillis())));
                    return;
                }
                b.vehicle = best; best.booking = b.id;
                b.status = 1; b.acceptTime = LocalDateTime.now().withNano(0);
                b.acceptLat = best.lat; b.acceptLng = best.lng;
                Push.log("DISPATCH", "booking " + b.id + ": vehicle " + best.id + " (" + best.plate + ", driver " + best.driverName + ") at "
                        + Math.round(distance(b.lat, b.lng, best.lat, best.lng)) + " m");
                pushResponse(b);
            }
        } catch (Exception e) { Push.log("ERROR", "dispatch " + bookingId + ": " + e); }
    }

    static void push(int pid, String from, String subject, Object body) {
        String to = "passenger_" + pid + "@" + xmppHost;
        if (xmpp != null) xmpp.message(to, from, subject, Json.write(body));
        else Push.log("XMPP-OUT", "(not sent, no component) " + from + " -> " + to + " " + subject + " " + Json.write(body));
    }

    static String vehicleJid(Vehicle v) { return "vehicle_" + v.id + "@" + domain; }

    /** PUSH_MSG_VEHICLE_RESPONSE with the booking's status (1 matched, 2 on board). */
    static void pushResponse(Booking b) {
        Vehicle v = b.vehicle;
        Map<String, Object> m = Json.map("id", String.valueOf(b.id), "vehicleXmppId", v.id, "status", b.status,
                "acceptlatitude", String.valueOf(b.acceptLat), "acceptlongitude", String.valueOf(b.acceptLng),
                "sendTime", System.currentTimeMillis(), "current_position", b.start, "destination", b.dest, "tip", b.tip, "sharing", b.sharing,
                "driver", Json.write(Json.map("name", v.driverName, "id", v.driverId, "contact", v.driverPhone)),
                "vehicle", Json.write(Json.map("plateno", v.plate, "company", v.company, "companycontact", v.companyPhone)));
        push(b.pid, vehicleJid(v), "PUSH_MSG_VEHICLE_RESPONSE", Json.map("message", m));
    }

    static void close(Booking b, int status, boolean finished, String cause) {
        b.status = status; b.open = false; b.finished = finished;
        if (cause != null) b.cause = cause;
        if (b.vehicle != null && Objects.equals(b.vehicle.booking, b.id)) {
            b.vehicle.booking = null;
            if (finished && !Double.isNaN(b.destLat) && !Double.isNaN(b.destLng)) { b.vehicle.lat = b.destLat; b.vehicle.lng = b.destLng; }
        }
    }

    /** attempCancelBooking (attempt = true) and cancelBooking. */
    static Resp cancel(Passenger p, String body, boolean attempt) {
        String cause = body == null || body.isBlank() ? null : Json.str(Json.obj(Json.parse(body), "bookingMsg"), "cause");
        boolean withReason = cause != null && !cause.isEmpty();
        Booking b = current(p);
        if (b == null) return env(3003, "没有可取消的订单", null);
        if (b.status == 0) { close(b, 5, false, withReason ? cause : "乘客取消叫车"); return env(200, "订单已取消", bookingJson(b)); }
        if (attempt && !withReason) // the matching countdown ended or the passenger cancelled while a driver already took it
            return b.status == 1 ? env(6002, "订单已被司机接受，请完成该订单", bookingJson(b)) : env(6001, "订单进行中", bookingJson(b));
        if (attempt && b.status == 2) return env(4015, "乘客已上车，订单无法取消", bookingJson(b));
        close(b, 3, false, withReason ? cause : "乘客未上车");
        return env(200, "订单已取消", bookingJson(b));
    }

    static Booking own(Passenger p, int bookingId) {
        Booking b = bookings.get(bookingId);
        return b != null && b.pid == p.id ? b : null;
    }

    static Resp unConfirm(Passenger p, int bookingId, String body) {
        Booking b = own(p, bookingId);
        if (b == null || !b.open || b.vehicle == null) return env(3000, "更新订单状态失败", null);
        String cause = body == null || body.isBlank() ? null : Json.str(Json.obj(Json.parse(body), "bookingMsg"), "cause");
        close(b, 3, false, cause == null || cause.isEmpty() ? "乘客未上车" : cause);
        return env(200, "订单已标记为未上车", null);
    }

    static Resp complete(Passenger p, int bookingId) {
        Booking b = own(p, bookingId);
        if (b != null && !b.open) return env(4000, b.finished ? "订单已完成" : "订单已关闭", null); // closed: the app goes on to rate
        if (b == null || b.vehicle == null) return env(3000, "更新订单状态失败", null);
        close(b, 2, true, null);
        return env(200, "订单已完成", null);
    }

    static Resp evaluate(Passenger p, int bookingId, int driverId, int rate) {
        Booking b = own(p, bookingId);
        if (b == null || b.vehicle == null || b.vehicle.driverId != driverId) return env(4000, "订单不存在", null);
        if (rate < -1 || rate > 1) return env(4001, "评价无效", null);
        if (rate != 0) b.rate = rate; // 0 means the passenger skipped rating
        return env(200, "评价成功", null);
    }

    static Resp report(Passenger p, int vehicleId) {
        Vehicle v = vehicles.get(vehicleId);
        if (v == null) return env(4000, "车辆不存在", null);
        reports.add(Json.map("passenger", p.id, "vehicle", v.id, "plateno", v.plate, "time", LocalDateTime.now().withNano(0).format(TIME)));
        Booking open = current(p);
        if (open != null && open.vehicle == v) close(open, 3, false, "举报黑车"); // reported from the cancel reasons: the ride ends
        Push.log("REPORT", "passenger " + p.id + " reported vehicle " + v.id + " (" + v.plate + ")");
        return env(200, "举报成功", null);
    }

    static Resp callCentres(String hash) {
        List<Object> list = new ArrayList<>();
        for (String[] c : callCentres)
            if (hash.startsWith(c[2]))
                list.add(Json.map("id", c[1], "cityhash", c[2], "cityname", c[3], "companyname", c[4], "level", c[5], "phonenums", c[6]));
        return ok(list);
    }

    static Resp updatePassenger(Passenger p, String body) {
        Map<String, Object> vo = Json.obj(Json.parse(body), "passengerVo");
        String name = Json.str(vo, "name"), password = Json.str(vo, "password"), sex = Json.str(vo, "sex");
        if (sex != null && !sex.equals("0") && !sex.equals("1")) return env(4001, "性别无效", null);
        if (password != null && password.length() < 6) return env(4001, "密码至少6位", null);
        if (name != null && !name.isEmpty()) p.name = name;
        if (password != null) p.password = password;
        if (sex != null) p.sex = sex;
        return env(200, "修改成功", null);
    }

    /** The trip fields that a call now (callVehicle) and a booking for later (bookingOrder) send alike; keeps the booking. */
    static void trip(Booking b, Map<String, Object> vo) {
        b.destLat = coord(vo, "destinationLatitude"); b.destLng = coord(vo, "destinationLongitude");
        b.instruction = Json.str(vo, "instruction");
        b.sharing = "1".equals(Json.str(vo, "sharing")) ? "1" : "0";
        String tip = Json.str(vo, "tip");
        b.tip = tip == null || tip.isEmpty() ? "0" : tip;
        bookings.put(b.id, b);
    }

    static Resp bookingOrder(Passenger p, String body) {
        Map<String, Object> vo = Json.obj(Json.parse(body), "orderVo");
        Booking b = new Booking();
        b.type = "1";
        b.lat = coord(vo, "startingLatitude"); b.lng = coord(vo, "startingLongitude");
        b.startingTime = Json.str(vo, "startingTime");
        LocalDateTime when;
        try { when = LocalDateTime.parse(b.startingTime, TIME); }
        catch (Exception e) { return env(4001, "预约时间格式错误", null); }
        if (when.isBefore(LocalDateTime.now())) return env(4001, "预约时间已过", null);
        if (Double.isNaN(b.lat) || Double.isNaN(b.lng)) return env(4001, "缺少出发地坐标", null);
        b.id = nextBooking++; b.pid = p.id;
        b.sector = geohash(b.lat, b.lng, 8);
        b.start = Json.str(vo, "starting"); b.dest = Json.str(vo, "destination");
        trip(b, vo);
        return env(200, "预约成功", Json.map("id", String.valueOf(b.id)));
    }

    static Resp orders(Passenger p) {
        List<Object> list = new ArrayList<>();
        for (Booking b : bookings.values()) {
            if (b.pid != p.id || !b.open || !b.type.equals("1")) continue;
            double km = Double.isNaN(b.destLat) || Double.isNaN(b.destLng) ? 0 : distance(b.lat, b.lng, b.destLat, b.destLng) / 1000;
            Map<String, Object> m = Json.map("id", String.valueOf(b.id), "starting", b.start, "destination", b.dest,
                    "startingTime", b.startingTime, "status", String.valueOf(b.status), "distance", String.format("%.1f", km),
                    "sharing", "1".equals(b.sharing), "tip", tipNumber(b.tip));
            if (b.vehicle != null) {
                m.put("driver", Json.map("name", b.vehicle.driverName, "contact", b.vehicle.driverPhone));
                m.put("vehicle", Json.map("plateno", b.vehicle.plate));
            }
            list.add(m);
        }
        return ok(list);
    }

    static Object tipNumber(String tip) { try { return Integer.parseInt(tip); } catch (Exception e) { return 0; } }

    static Resp cancelOrder(Passenger p, int bookingId) {
        Booking b = own(p, bookingId);
        if (b == null || !b.open || !b.type.equals("1")) return env(4000, "订单不存在或已取消", null);
        close(b, 5, false, "乘客取消预约");
        return env(200, "预约已取消", null);
    }

    static Resp history(Passenger p, String pageSize, String pageNo) {
        int size = pageSize == null ? 20 : Math.max(1, num(pageSize)), page = pageNo == null ? 1 : Math.max(1, num(pageNo));
        List<Booking> rides = bookings.values().stream().filter(b -> b.pid == p.id && !b.open && b.vehicle != null)
                .sorted(Comparator.comparing((Booking b) -> b.bookTime).thenComparing(b -> b.id).reversed()).toList();
        List<Object> lists = new ArrayList<>();
        for (int i = (page - 1) * size; i < Math.min(rides.size(), page * size); i++) lists.add(bookingJson(rides.get(i)));
        return ok(Json.map("count", rides.size(), "pageNo", page, "pageSize", size, "lists", lists));
    }

    // ------------------------------------------------------------------------------ photos, geocoder
    static Resp photo(String file) {
        int driverId;
        try { driverId = Integer.parseInt(file.substring(0, file.length() - "_photo.png".length())); }
        catch (NumberFormatException e) { throw new HttpError(404, "no such photo"); }
        synchronized (LOCK) {
            if (vehicles.values().stream().noneMatch(v -> v.driverId == driverId)) throw new HttpError(404, "no driver " + driverId);
        }
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((driverId * 0.137f) % 1f, 0.45f, 0.85f);
        for (int y = 0; y < 96; y++) for (int x = 0; x < 96; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try { ImageIO.write(img, "png", out); } catch (IOException e) { throw new UncheckedIOException(e); }
        return new Resp(200, "image/png", out.toByteArray());
    }

    static Resp geocoder(Req q) {
        String address = q.param("address");
        if (address == null || address.isBlank()) return Resp.json(Json.map("status", "INVALID_PARAMETERS", "result", new ArrayList<>()));
        String[] hit = null;
        for (String[] p : places) if (p[1].equals(address)) hit = p;
        for (String[] p : places) if (hit == null && (p[1].contains(address) || address.contains(p[1]))) hit = p;
        List<Object> result = new ArrayList<>();
        if (hit != null)
            result.add(Json.map("location", Json.map("lng", Double.parseDouble(hit[3]), "lat", Double.parseDouble(hit[2])),
                    "precise", hit[1].equals(address) ? 1 : 0, "confidence", hit[1].equals(address) ? 80 : 50, "level", hit[1]));
        return Resp.json(Json.map("status", "OK", "result", result));
    }

    // ------------------------------------------------------------------------------ stand-in paths
    static Resp stub(Req q, List<String> s) {
        String what = String.join("/", s);
        if (s.get(0).equals("sms") && s.size() == 2) {
            synchronized (LOCK) {
                String text = sms.get(s.get(1));
                if (text == null) throw new HttpError(404, "no SMS for " + s.get(1));
                return Resp.text(200, text);
            }
        }
        if (what.equals("log")) {
            String since = q.param("since");
            return Resp.text(200, Push.logSince(since == null ? 0 : num(since), q.param("kind")));
        }
        synchronized (LOCK) {
            switch (what) {
                case "state": return Resp.json(state());
                case "driver/acceptOrder": {
                    Booking b = bookings.get(num(String.valueOf(q.param("order"))));
                    if (b == null || !b.type.equals("1") || !b.open) throw new HttpError(404, "no open booked order " + q.param("order"));
                    if (b.vehicle != null) throw new HttpError(409, "order " + b.id + " already taken by vehicle " + b.vehicle.id);
                    Vehicle best = null;
                    for (Vehicle v : vehicles.values())
                        if (v.booking == null && (best == null || distance(b.lat, b.lng, v.lat, v.lng) < distance(b.lat, b.lng, best.lat, best.lng))) best = v;
                    if (best == null) throw new HttpError(409, "no free vehicle");
                    b.vehicle = best; b.status = 1; b.acceptTime = LocalDateTime.now().withNano(0);
                    b.acceptLat = best.lat; b.acceptLng = best.lng;
                    return Resp.json(bookingJson(b));
                }
                case "driver/onboard", "driver/position", "driver/cancel": break;
                default: throw new HttpError(404, "no such stand-in path: " + q.path);
            }
            Booking b = ride(q);
            if (b.vehicle == null || b.status < 1) throw new HttpError(409, "booking " + b.id + " has no driver yet (status " + b.status + ")");
            Vehicle v = b.vehicle;
            switch (what) {
                case "driver/onboard" -> {
                    if (b.status != 1) throw new HttpError(409, "booking " + b.id + " is not waiting for the passenger (status " + b.status + ")");
                    b.status = 2;
                    pushResponse(b);
                }
                case "driver/position" -> {
                    String la = q.param("lat"), ln = q.param("lng");
                    Passenger p = passengers.get(b.pid);
                    double tLat = la != null ? Double.parseDouble(la) : !Double.isNaN(p.lat) ? p.lat : b.lat;
                    double tLng = ln != null ? Double.parseDouble(ln) : !Double.isNaN(p.lng) ? p.lng : b.lng;
                    if (la == null || ln == null) { tLat = (v.lat + tLat) / 2; tLng = (v.lng + tLng) / 2; }
                    v.lat = tLat; v.lng = tLng;
                    push(b.pid, vehicleJid(v), "PUSH_MSG_VEHICLE_COORDINATE",
                            Json.map("VehicleCurrentPosition", Json.map("lat", v.lat, "lng", v.lng, "id", v.id)));
                }
                default -> {
                    String cause = q.param("cause");
                    cause = cause == null || cause.isEmpty() ? "司机临时有事，无法前来接您" : cause;
                    close(b, 3, false, cause);
                    push(b.pid, vehicleJid(v), "PUSH_MSG_BOOKING_CANCEL",
                            Json.map("message", Json.map("id", String.valueOf(b.id), "cause", cause, "sendTime", System.currentTimeMillis())));
                }
            }
            Map<String, Object> m = bookingJson(b);
            m.put("vehiclePosition", Json.map("lat", v.lat, "lng", v.lng));
            return Resp.json(m);
        }
    }

    /** The open ride named by booking=, pid= or mobile=. */
    static Booking ride(Req q) {
        Booking b = null;
        if (q.param("booking") != null) b = bookings.get(num(q.param("booking")));
        else {
            Passenger p = q.param("pid") != null ? passengers.get(num(q.param("pid"))) : byMobile(q.param("mobile"));
            if (p == null) throw new HttpError(404, "give booking=<id>, pid=<passenger id> or mobile=<mobile> of a known passenger");
            b = current(p);
        }
        if (b == null || !b.open || !b.type.equals("0")) throw new HttpError(404, "no open ride found");
        return b;
    }

    static Map<String, Object> state() {
        List<Object> ps = new ArrayList<>(), vs = new ArrayList<>(), bs = new ArrayList<>();
        for (Passenger p : passengers.values()) {
            Map<String, Object> m = passengerJson(p, true);
            m.put("active", p.active); m.put("locked", p.locked); m.put("wrongPasswords", p.wrongPasswords);
            if (!Double.isNaN(p.lat)) m.put("lastPosition", Json.map("lat", p.lat, "lng", p.lng));
            m.put("hasToken", tokens.containsValue(p.id));
            ps.add(m);
        }
        for (Vehicle v : vehicles.values())
            vs.add(Json.map("id", v.id, "plateno", v.plate, "driverId", v.driverId, "driver", v.driverName, "lat", v.lat, "lng", v.lng, "booking", v.booking));
        for (Booking b : bookings.values()) {
            Map<String, Object> m = bookingJson(b);
            m.put("passenger", b.pid); m.put("open", b.open); m.put("finished", b.finished);
            bs.add(m);
        }
        return Json.map("passengers", ps, "vehicles", vs, "bookings", bs, "reports", reports,
                "xmppComponentConnected", xmpp != null && xmpp.connected());
    }

    // ------------------------------------------------------------------------------ what the app reports
    /** +JZRPT:CUSRSP,{pid},{yyyyMMddHHmmss},{lng},{lat},{alt},{geohash8},{status} */
    static void onUdp(String msg) {
        String[] f = msg.split(",");
        if (!msg.startsWith("+JZRPT:CUSRSP,") || f.length < 8) { Push.log("UDP", "(not a location report)"); return; }
        try { position(Integer.parseInt(f[1]), Double.parseDouble(f[4]), Double.parseDouble(f[3])); }
        catch (NumberFormatException e) { Push.log("UDP", "(bad location report: " + e.getMessage() + ")"); }
    }

    /** Chats the app sends to vehicle_<id>@domain: PUSH_MSG_PASSENGER_COORDINATE. */
    static void onChat(String from, String to, String type, String subject, String body) {
        if (!"PUSH_MSG_PASSENGER_COORDINATE".equals(subject) || body == null) return;
        try {
            Map<String, Object> pos = Json.obj(Json.parse(body), "PassengerCurrentPosition");
            position(Integer.parseInt(Json.str(pos, "id")), Double.parseDouble(Json.str(pos, "lat")), Double.parseDouble(Json.str(pos, "lng")));
        } catch (RuntimeException e) { Push.log("XMPP-IN", "(bad passenger position: " + e.getMessage() + ")"); }
    }

    static void position(int pid, double lat, double lng) {
        synchronized (LOCK) {
            Passenger p = passengers.get(pid);
            if (p != null) { p.lat = lat; p.lng = lng; }
        }
    }

    // ------------------------------------------------------------------------------ geo
    static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";

    static String geohash(double lat, double lng, int len) {
        double[] la = {-90, 90}, lo = {-180, 180};
        StringBuilder b = new StringBuilder();
        boolean even = true;
        int bit = 0, ch = 0;
        while (b.length() < len) {
            double[] r = even ? lo : la;
            double v = even ? lng : lat, mid = (r[0] + r[1]) / 2;
            if (v >= mid) { ch = ch * 2 + 1; r[0] = mid; } else { ch = ch * 2; r[1] = mid; }
            even = !even;
            if (++bit == 5) { b.append(BASE32.charAt(ch)); bit = 0; ch = 0; }
        }
        return b.toString();
    }

    /** Centre {lat, lng} of a geohash cell, or null for a malformed hash. */
    static double[] decodeGeohash(String hash) {
        double[] la = {-90, 90}, lo = {-180, 180};
        boolean even = true;
        if (hash.isEmpty()) return null;
        // Upper-case letters are accepted as their lower-case digits, though the standard geohash
        // alphabet is lower case only.
        for (char c : hash.toLowerCase().toCharArray()) {
            int d = BASE32.indexOf(c);
            if (d < 0) return null;
            for (int k = 4; k >= 0; k--) {
                double[] r = even ? lo : la;
                if ((d >> k & 1) == 1) r[0] = (r[0] + r[1]) / 2; else r[1] = (r[0] + r[1]) / 2;
                even = !even;
            }
        }
        return new double[]{(la[0] + la[1]) / 2, (lo[0] + lo[1]) / 2};
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }
}
