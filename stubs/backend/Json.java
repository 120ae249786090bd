// Part of the stand-in backend (StandInBackend.java), a replacement for the app's web backend.
package backend;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in backend's JSON: a writer for its replies (maps, lists, strings, numbers, booleans)
 * and a reader for the one JSON text a client sends, the flat shield token. The JDK has no JSON
 * library and the stand-in runs with the JDK alone.
 */
final class Json {
    private Json() {
    }

    /** An ordered object from key, value pairs. */
    static Map<String, Object> obj(Object... pairs) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) result.put((String) pairs[i], pairs[i + 1]);
        return result;
    }

    static String write(Object value) {
        StringBuilder out = new StringBuilder();
        write(out, value);
        return out.toString();
    }

    private static void write(StringBuilder out, Object value) {
        if (value == null) {
            out.append("\"\"");
        } else if (value instanceof Map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!first) out.append(',');
                first = false;
                string(out, String.valueOf(entry.getKey()));
                out.append(':');
                write(out, entry.getValue());
            }
            out.append('}');
        } else if (value instanceof List) {
            out.append('[');
            boolean first = true;
            for (Object item : (List<?>) value) {
                if (!first) out.append(',');
                first = false;
                write(out, item);
            }
            out.append(']');
        } else if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            out.append(Double.isNaN(d) || Double.isInfinite(d) ? "0" : BigDecimal.valueOf(d).stripTrailingZeros().toPlainString());
        } else if (value instanceof Number || value instanceof Boolean) {
            out.append(value);
        } else {
            string(out, value.toString());
        }
    }

    private static void string(StringBuilder out, String text) {
        out.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
            }
        }
        out.append('"');
    }

    /**
     * Reads a flat JSON object whose values are strings, numbers or booleans; each value comes back
     * as its text. Returns null for anything else.
     */
    static Map<String, String> readFlat(String text) {
        if (text == null) return null;
        Map<String, String> result = new LinkedHashMap<>();
        int[] at = {skip(text, 0)};
        if (at[0] >= text.length() || text.charAt(at[0]) != '{') return null;
        at[0] = skip(text, at[0] + 1);
        if (at[0] < text.length() && text.charAt(at[0]) == '}') return result;
        while (at[0] < text.length()) {
            String key = readString(text, at);
            if (key == null) return null;
            at[0] = skip(text, at[0]);
            if (at[0] >= text.length() || text.charAt(at[0]) != ':') return null;
            at[0] = skip(text, at[0] + 1);
            String value;
            if (at[0] < text.length() && text.charAt(at[0]) == '"') {
                value = readString(text, at);
                if (value == null) return null;
            } else {
                int start = at[0];
                while (at[0] < text.length() && ",} \t\r\n".indexOf(text.charAt(at[0])) < 0) at[0]++;
                value = text.substring(start, at[0]);
                if (value.isEmpty() || value.startsWith("{") || value.startsWith("[")) return null;
            }
            result.put(key, value);
            at[0] = skip(text, at[0]);
            if (at[0] >= text.length()) return null;
            char c = text.charAt(at[0]);
            if (c == '}') return skip(text, at[0] + 1) == text.length() ? result : null;
            if (c != ',') return null;
            at[0] = skip(text, at[0] + 1);
        }
        return null;
    }

    private static int skip(String text, int at) {
        while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
        return at;
    }

    private static String readString(String text, int[] at) {
        if (at[0] >= text.length() || text.charAt(at[0]) != '"') return null;
        StringBuilder out = new StringBuilder();
        int i = at[0] + 1;
        while (i < text.length()) {
            char c = text.charAt(i++);
            if (c == '"') {
                at[0] = i;
                return out.toString();
            }
            if (c != '\\') {
                out.append(c);
                continue;
            }
            if (i >= text.length()) return null;
            char e = text.charAt(i++);
            switch (e) {
                case 'n': out.append('\n'); break;
                case 'r': out.append('\r'); break;
                case 't': out.append('\t'); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'u':
                    if (i + 4 > text.length()) return null;
                    try {
                        out.append((char) Integer.parseInt(text.substring(i, i + 4), 16));
                    } catch (NumberFormatException bad) {
                        return null;
                    }
                    i += 4;
                    break;
                default: out.append(e);
            }
        }
        return null;
    }
}
