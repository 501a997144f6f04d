// Stand-in for the app's servers: a small JSON reader/writer (JDK only) used by the server stand-in.
// Objects read as LinkedHashMap<String,Object>, arrays as ArrayList<Object>, numbers as Long or
// Double, plus String, Boolean and null. write() takes the same kinds (any Number, any Map/List).
import java.util.*;

final class Json {
    private final String s;
    private int i;

    private Json(String s) { this.s = s; }

    static Object parse(String text) {
        Json p = new Json(text == null ? "" : text);
        Object v = p.value();
        p.ws();
        if (p.i != p.s.length()) throw p.err("trailing characters");
        return v;
    }

    /** The object at key, or an empty map when absent or not an object. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Object o, String key) {
        Object v = o instanceof Map ? ((Map<String, Object>) o).get(key) : null;
        return v instanceof Map ? (Map<String, Object>) v : new LinkedHashMap<>();
    }

    /** A value as a string (numbers without a trailing ".0"), or null. */
    static String str(Map<String, Object> m, String key) {
        Object v = m.get(key);
        if (v == null) return null;
        if (v instanceof Double d && d == Math.rint(d) && !d.isInfinite()) return Long.toString(d.longValue());
        return v.toString();
    }

    private IllegalArgumentException err(String what) { return new IllegalArgumentException("JSON " + what + " at " + i); }

    private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

    private Object value() {
        ws();
        if (i >= s.length()) throw err("unexpected end");
        char c = s.charAt(i);
        switch (c) {
            case '{': {
                Map<String, Object> m = new LinkedHashMap<>();
                i++; ws();
                if (peek('}')) return m;
                do { ws(); String k = string(); ws(); expect(':'); m.put(k, value()); ws(); } while (peek(','));
                expect('}');
                return m;
            }
            case '[': {
                List<Object> l = new ArrayList<>();
                i++; ws();
                if (peek(']')) return l;
                do { l.add(value()); ws(); } while (peek(','));
                expect(']');
                return l;
            }
            case '"': return string();
            default:
                if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
                if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
                if (s.startsWith("null", i)) { i += 4; return null; }
                int st = i;
                while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
                String n = s.substring(st, i);
                if (n.isEmpty()) throw err("unexpected '" + c + "'");
                try {
                    // Any run of the characters above is read as a number if Long or Double
                    // accepts it, so +1, .5, 1. and 007 (read as 7) pass, though JSON allows none
                    // of them; an integer past the long range fails as a bad number, where JSON
                    // sets no limit.
                    return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
                } catch (NumberFormatException e) { throw err("bad number " + n); }
        }
    }

    private boolean peek(char c) { if (i < s.length() && s.charAt(i) == c) { i++; return true; } return false; }

    private void expect(char c) { ws(); if (!peek(c)) throw err("expected '" + c + "'"); }

    private String string() {
        expect('"');
        StringBuilder b = new StringBuilder();
        while (true) {
            if (i >= s.length()) throw err("unterminated string");
            char c = s.charAt(i++);
            if (c == '"') return b.toString();
            if (c != '\\') { b.append(c); continue; }
            char e = s.charAt(i++);
            switch (e) {
                case 'n': b.append('\n'); break;
                case 't': b.append('\t'); break;
                case 'r': b.append('\r'); break;
                case 'b': b.append('\b'); break;
                case 'f': b.append('\f'); break;
                case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                // An unknown escape gives its own character (\q gives q), and raw control
                // characters are kept, where JSON allows only its listed escapes and wants control
                // characters escaped.
                default: b.append(e);
            }
        }
    }

    static String write(Object v) { StringBuilder b = new StringBuilder(); write(b, v); return b.toString(); }

    /**
     * NaN and infinite doubles are written as null, since JSON has no literal for them.
     */
    private static void write(StringBuilder b, Object v) {
        if (v == null) b.append("null");
        else if (v instanceof Map<?, ?> m) {
            b.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : m.entrySet()) {
                if (!first) b.append(',');
                first = false;
                quote(b, String.valueOf(e.getKey()));
                b.append(':');
                write(b, e.getValue());
            }
            b.append('}');
        } else if (v instanceof Collection<?> l) {
            b.append('[');
            boolean first = true;
            for (Object o : l) { if (!first) b.append(','); first = false; write(b, o); }
            b.append(']');
        } else if (v instanceof Double d) b.append(d.isNaN() || d.isInfinite() ? "null" : d == Math.rint(d) && Math.abs(d) < 1e15 ? Long.toString(d.longValue()) : d.toString());
        else if (v instanceof Number || v instanceof Boolean) b.append(v);
        else quote(b, v.toString());
    }

    private static void quote(StringBuilder b, String s) {
        b.append('"');
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    if (c < 0x20) b.append(String.format("\\u%04x", (int) c)); else b.append(c);
            }
        }
        b.append('"');
    }

    /** Builds an ordered map from key, value pairs; null values are left out. */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k + 1 < kv.length; k += 2) if (kv[k + 1] != null) m.put((String) kv[k], kv[k + 1]);
        return m;
    }
}
