// Stand-in for the app's servers: the push side. An event log (read through /stub/log), the UDP
// listener for the app's location reports, prosody account creation (prosodyctl register), and an
// XMPP external component (XEP-0114) that sends the server's pushes through prosody and receives
// the chats the app sends to vehicle_<id>@<component domain>. JDK only.
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Consumer;
import java.util.regex.*;

/**
 * Keeps a numbered in-memory event log, trimmed by 1000 lines once it passes 20000 entries, and
 * echoes each line to standard output. It passes each UDP text report received on a localhost port
 * to a callback, and runs prosodyctl account registrations one at a time on a background thread.
 * Its XEP-0114 component tries to reconnect 2 s after each failure or closed stream and answers
 * the server's stream id with a SHA-1 handshake. Outgoing stanzas, up to 500, are queued while it
 * is disconnected and are sent once a handshake succeeds. Incoming non-error chats go to the
 * handler; iq pings get a result and other iq get or set requests get service-unavailable.
 */
final class Push {
    // ---------------------------------------------------------------- event log
    private static final List<String> LOG = new ArrayList<>();
    private static int logBase = 0; // sequence number of LOG.get(0)
    private static final DateTimeFormatter HMS = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");

    static void log(String kind, String text) {
        String line;
        synchronized (LOG) {
            line = (logBase + LOG.size()) + " " + LocalTime.now().format(HMS) + " " + kind + " " + text;
            LOG.add(line);
            if (LOG.size() > 20000) { LOG.subList(0, 1000).clear(); logBase += 1000; }
        }
        System.out.println(line);
    }

    /** Lines numbered from `since` on, of one kind when kind is not null. */
    static String logSince(int since, String kind) {
        StringBuilder b = new StringBuilder();
        synchronized (LOG) {
            for (int n = Math.max(0, since - logBase); n < LOG.size(); n++) {
                String l = LOG.get(n);
                if (kind == null || l.split(" ", 4)[2].equalsIgnoreCase(kind)) b.append(l).append('\n');
            }
        }
        return b.toString();
    }

    // ---------------------------------------------------------------- UDP location reports
    static void udpListener(int port, Consumer<String> onReport) throws IOException {
        DatagramSocket ds = new DatagramSocket(new InetSocketAddress("127.0.0.1", port));
        Thread t = new Thread(() -> {
            byte[] buf = new byte[4096];
            while (true) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    ds.receive(p);
                    String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).trim();
                    log("UDP", p.getAddress().getHostAddress() + ":" + p.getPort() + " " + msg);
                    onReport.accept(msg);
                } catch (Exception e) { log("ERROR", "udp: " + e); }
            }
        }, "udp-" + port);
        t.setDaemon(true);
        t.start();
    }

    // ---------------------------------------------------------------- prosody accounts
    private static final ExecutorService REGISTRAR = Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r, "prosodyctl"); t.setDaemon(true); return t; });

    /** Creates (or resets) user@host with the password, in the background, through prosodyctl. */
    static void register(String prosodyCfg, String user, String host, String password) {
        if (prosodyCfg == null) { log("PROSODY", "no prosody config given, not registering " + user); return; }
        REGISTRAR.submit(() -> {
            try {
                Process p = new ProcessBuilder("prosodyctl", "--config", prosodyCfg, "register", user, host, password)
                        .redirectErrorStream(true).start();
                String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim().replace('\n', ' ');
                int rc = p.waitFor();
                log("PROSODY", "register " + user + "@" + host + " rc=" + rc + (out.isEmpty() ? "" : " " + out));
            } catch (Exception e) { log("ERROR", "prosodyctl register " + user + ": " + e); }
        });
    }

    // ---------------------------------------------------------------- XMPP external component
    interface StanzaHandler { void message(String from, String to, String type, String subject, String body); }

    static final class Component implements Runnable {
        final String host, domain, secret;
        final int port;
        final StanzaHandler handler;
        private Writer out;                                 // null while disconnected
        private final Deque<String> pending = new ArrayDeque<>();
        private int seq;

        Component(String host, int port, String domain, String secret, StanzaHandler handler) {
            this.host = host; this.port = port; this.domain = domain; this.secret = secret; this.handler = handler;
        }

        void start() { Thread t = new Thread(this, "xmpp-component"); t.setDaemon(true); t.start(); }

        synchronized boolean connected() { return out != null; }

        /** Sends a chat message with a subject; queued while prosody is not reachable. */
        void message(String to, String from, String subject, String body) {
            String id;
            synchronized (this) { id = "push" + (++seq); }
            String st = "<message to='" + esc(to) + "' from='" + esc(from) + "' type='chat' id='" + id + "'><subject>"
                    + esc(subject) + "</subject><body>" + esc(body) + "</body></message>";
            log("XMPP-OUT", from + " -> " + to + " " + subject + " " + body);
            send(st);
        }

        synchronized void send(String stanza) {
            if (out != null) {
                try { out.write(stanza); out.flush(); return; }
                catch (IOException e) { log("XMPP", "send failed, queued: " + e.getMessage()); out = null; }
            }
            if (pending.size() < 500) pending.add(stanza);
            log("XMPP", "component not connected; " + pending.size() + " stanza(s) queued");
        }

        public void run() {
            boolean reported = false;
            while (true) {
                try (Socket sock = new Socket()) {
                    sock.connect(new InetSocketAddress(host, port), 3000);
                    session(sock);
                    reported = false;
                    log("XMPP", "component stream closed by the server");
                } catch (Exception e) {
                    if (!reported) log("XMPP", "component not connected to " + host + ":" + port + ": " + e.getMessage() + " (retrying every 2 s)");
                    reported = true;
                }
                synchronized (this) { out = null; }
                try { Thread.sleep(2000); } catch (InterruptedException e) { return; }
            }
        }

        private void session(Socket sock) throws Exception {
            Writer w = new OutputStreamWriter(sock.getOutputStream(), StandardCharsets.UTF_8);
            XmlIn in = new XmlIn(new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8));
            w.write("<?xml version='1.0'?><stream:stream xmlns='jabber:component:accept' "
                    + "xmlns:stream='http://etherx.jabber.org/streams' to='" + esc(domain) + "'>");
            w.flush();
            String head = in.next();
            if (head == null || !head.startsWith("<stream:stream")) throw new IOException("no stream header: " + head);
            String id = attr(head, "id");
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            StringBuilder hex = new StringBuilder();
            for (byte b : sha1.digest((id + secret).getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            w.write("<handshake>" + hex + "</handshake>");
            w.flush();
            String reply = in.next();
            if (reply == null || !reply.startsWith("<handshake")) throw new IOException("handshake refused: " + reply);
            log("XMPP", "component '" + domain + "' connected to " + host + ":" + port + " (handshake ok, stream " + id + ")");
            synchronized (this) {
                out = w;
                while (!pending.isEmpty()) { w.write(pending.poll()); }
                w.flush();
            }
            for (String st; (st = in.next()) != null; ) incoming(st);
        }

        private void incoming(String st) {
            String name = st.substring(1).split("[\\s/>]", 2)[0];
            String from = attr(st, "from"), to = attr(st, "to"), type = attr(st, "type"), id = attr(st, "id");
            if (name.equals("message")) {
                String subject = text(st, "subject"), body = text(st, "body");
                log("XMPP-IN", "message " + from + " -> " + to + (type == null ? "" : " type=" + type)
                        + (subject == null ? "" : " " + subject) + (body == null ? "" : " " + body)
                        + ("error".equals(type) ? " " + st : ""));
                if (!"error".equals(type)) handler.message(from, to, type, subject, body);
            } else if (name.equals("iq") && ("get".equals(type) || "set".equals(type))) {
                log("XMPP-IN", "iq " + type + " " + from + " -> " + to + " " + st);
                String head = "<iq from='" + esc(to) + "' to='" + esc(from) + "' id='" + esc(id == null ? "" : id) + "' type=";
                send(st.contains("urn:xmpp:ping") ? head + "'result'/>" : head + "'error'><error type='cancel'>"
                        + "<service-unavailable xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
            } else log("XMPP-IN", st);
        }
    }

    /** Reads an XML stream: the stream header, then each complete top-level element as text. */
    static final class XmlIn {
        private final Reader r;
        XmlIn(Reader r) { this.r = new BufferedReader(r); }

        String next() throws IOException {
            StringBuilder b = new StringBuilder();
            int depth = 0, c;
            while ((c = r.read()) != -1) {
                if (c != '<') { if (depth > 0) b.append((char) c); continue; }
                StringBuilder t = new StringBuilder("<");
                char q = 0;
                while ((c = r.read()) != -1) {
                    t.append((char) c);
                    if (q != 0) { if (c == q) q = 0; }
                    else if (c == '\'' || c == '"') q = (char) c;
                    else if (c == '>') break;
                }
                String tag = t.toString();
                if (tag.startsWith("<?") || tag.startsWith("<!")) continue;
                if (tag.startsWith("<stream:stream")) return tag;
                if (tag.startsWith("</stream:stream")) return null;
                b.append(tag);
                if (tag.startsWith("</")) depth--; else if (!tag.endsWith("/>")) depth++;
                if (depth <= 0) return b.toString();
            }
            return null;
        }
    }

    static String attr(String tag, String name) {
        int end = tag.indexOf('>');
        Matcher m = Pattern.compile("\\s" + name + "\\s*=\\s*(['\"])(.*?)\\1").matcher(end < 0 ? tag : tag.substring(0, end + 1));
        return m.find() ? unesc(m.group(2)) : null;
    }

    static String text(String st, String element) {
        Matcher m = Pattern.compile("<" + element + "(\\s[^>]*)?>(.*?)</" + element + ">", Pattern.DOTALL).matcher(st);
        return m.find() ? unesc(m.group(2)) : null;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
    }

    static String unesc(String s) {
        Matcher m = Pattern.compile("&(#x[0-9a-fA-F]+|#\\d+|lt|gt|amp|apos|quot);").matcher(s);
        StringBuilder b = new StringBuilder();
        while (m.find()) {
            String e = m.group(1);
            String r = switch (e) {
                case "lt" -> "<"; case "gt" -> ">"; case "amp" -> "&"; case "apos" -> "'"; case "quot" -> "\"";
                default -> new String(Character.toChars(e.startsWith("#x") ? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1))));
            };
            m.appendReplacement(b, Matcher.quoteReplacement(r));
        }
        m.appendTail(b);
        return b.toString();
    }
}
