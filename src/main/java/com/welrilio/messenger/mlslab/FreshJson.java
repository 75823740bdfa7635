/*
 * Parses and writes JSON in one fixed spelling, so signed or hashed bytes can be reproduced. parse
 * creates a single-use reader whose cursor, at, is advanced by value, string and the small peek
 * helpers as they walk the text; any fault throws the one invalid_fresh_json code. write walks
 * maps, lists, strings, booleans and numbers recursively into a StringBuilder and keeps map
 * iteration order, so a LinkedHashMap from parse is written back in its original key order.
 */
package com.welrilio.messenger.mlslab;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Strict JSON for the fresh cutover's signed and hashed documents. parse gives LinkedHashMap,
 * ArrayList, String, Long (whole numbers), Double, Boolean and null, and refuses duplicate keys and
 * trailing text; write gives one fixed spelling: key order kept, no spaces, minimal escapes.
 */
public final class FreshJson {
    private final String text;
    private int at;

    private FreshJson(String text) {
        this.text = text;
    }

    public static Object parse(String text) {
        FreshJson reader = new FreshJson(text);
        Object value = reader.value(0);
        reader.space();
        // Only whitespace may follow the value: {} x or 1 2 fail here, and empty text already
        // fails inside value.
        if (reader.at != text.length()) throw bad();
        return value;
    }

    public static String write(Object value) {
        StringBuilder out = new StringBuilder();
        write(out, value);
        return out.toString();
    }

    public static byte[] bytes(Object value) {
        return write(value).getBytes(StandardCharsets.UTF_8);
    }

    private static void write(StringBuilder out, Object value) {
        // org.json's NULL is also written as null, so values taken from JSONObject documents can
        // be passed in.
        if (value == null || value == org.json.JSONObject.NULL) out.append("null");
        else if (value instanceof String) quote(out, (String) value);
        else if (value instanceof Boolean) out.append(value);
        else if (value instanceof Integer || value instanceof Long) out.append(((Number) value).longValue());
        else if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            if (!Double.isFinite(d)) throw bad();
            // Whole doubles below 2^53 in magnitude print as integers, so 3.0 becomes 3 and
            // matches the spelling of a Long 3; 2.5 stays 2.5, and NaN or infinity is refused.
            if (d == Math.rint(d) && Math.abs(d) < 9007199254740992d) out.append((long) d);
            else out.append(d);
        } else if (value instanceof Map) {
            out.append('{');
            String separator = "";
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.append(separator);
                // Keys are cast to String, so a map with any other key type fails with a
                // ClassCastException.
                quote(out, (String) entry.getKey());
                out.append(':');
                write(out, entry.getValue());
                separator = ",";
            }
            out.append('}');
        } else if (value instanceof List) {
            out.append('[');
            String separator = "";
            for (Object item : (List<?>) value) {
                out.append(separator);
                write(out, item);
                separator = ",";
            }
            out.append(']');
        } else throw bad();
    }

    private static void quote(StringBuilder out, String value) {
        out.append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        out.append('"');
    }

    private Object value(int depth) {
        // Caps nesting: a value more than 64 levels below the top is refused, which bounds the
        // recursion.
        if (depth > 64) throw bad();
        space();
        if (at >= text.length()) throw bad();
        char c = text.charAt(at);
        if (c == '{') {
            at++;
            Map<String, Object> map = new LinkedHashMap<>();
            space();
            if (peek('}')) return map;
            do {
                space();
                // Requiring a quote after each comma refuses a trailing comma such as {"a":1,}.
                if (!peekChar('"')) throw bad();
                String key = string();
                space();
                expect(':');
                // Duplicate keys are refused before their value is parsed, so a document cannot
                // carry two values for one key.
                if (map.containsKey(key)) throw bad();
                map.put(key, value(depth + 1));
                space();
            } while (peek(','));
            expect('}');
            return map;
        }
        if (c == '[') {
            at++;
            List<Object> list = new ArrayList<>();
            space();
            if (peek(']')) return list;
            do {
                list.add(value(depth + 1));
                space();
            } while (peek(','));
            expect(']');
            return list;
        }
        if (c == '"') return string();
        // Literals match by prefix only; text such as truex leaves x behind, which the caller then
        // refuses.
        if (text.startsWith("true", at)) { at += 4; return Boolean.TRUE; }
        if (text.startsWith("false", at)) { at += 5; return Boolean.FALSE; }
        if (text.startsWith("null", at)) { at += 4; return null; }
        int start = at;
        if (peekChar('-')) at++;
        // A leading 0 ends the integer part, so in 01 the second digit is left over and refused by
        // the caller; a lone minus fails the branch below.
        if (peekChar('0')) at++;
        else if (at < text.length() && text.charAt(at) >= '1' && text.charAt(at) <= '9') digits();
        else throw bad();
        boolean whole = true;
        if (peekChar('.')) { at++; whole = false; if (!digits()) throw bad(); }
        if (peekChar('e') || peekChar('E')) {
            at++;
            whole = false;
            if (peekChar('+') || peekChar('-')) at++;
            if (!digits()) throw bad();
        }
        String number = text.substring(start, at);
        // Integers too large for a long, such as a 20-digit one, fall back to Double; -0 parses as
        // the Long 0.
        if (whole) {
            try {
                return Long.parseLong(number);
            } catch (NumberFormatException ignored) {
            }
        }
        return Double.parseDouble(number);
    }

    private String string() {
        expect('"');
        StringBuilder out = new StringBuilder();
        while (true) {
            if (at >= text.length()) throw bad();
            char c = text.charAt(at++);
            if (c == '"') return out.toString();
            // Raw control characters inside a string are refused; they must be escaped.
            if (c < 0x20) throw bad();
            if (c != '\\') { out.append(c); continue; }
            if (at >= text.length()) throw bad();
            char e = text.charAt(at++);
            switch (e) {
                case '"': case '\\': case '/': out.append(e); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'n': out.append('\n'); break;
                case 'r': out.append('\r'); break;
                case 't': out.append('\t'); break;
                case 'u':
                    if (at + 4 > text.length() || text.charAt(at) == '+' || text.charAt(at) == '-') throw bad();
                    try {
                        out.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
                    } catch (NumberFormatException error) {
                        throw bad();
                    }
                    at += 4;
                    break;
                default: throw bad();
            }
        }
    }

    private boolean digits() {
        int start = at;
        while (at < text.length() && Character.isDigit(text.charAt(at)) && text.charAt(at) < 128) at++;
        return at > start;
    }

    /**
     * Only the four JSON whitespace characters are skipped.
     */
    private void space() {
        while (at < text.length() && " \t\n\r".indexOf(text.charAt(at)) >= 0) at++;
    }

    private boolean peekChar(char c) {
        return at < text.length() && text.charAt(at) == c;
    }

    /**
     * Consumes the character when it matches, unlike peekChar.
     */
    private boolean peek(char c) {
        if (!peekChar(c)) return false;
        at++;
        return true;
    }

    private void expect(char c) {
        if (!peek(c)) throw bad();
    }

    private static IllegalStateException bad() {
        return new IllegalStateException("invalid_fresh_json");
    }
}
