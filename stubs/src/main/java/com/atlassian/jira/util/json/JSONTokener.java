package com.atlassian.jira.util.json;

/** Stand-in for the host's JSONTokener (the issue-tracker host is served by no registry): reads JSON text into JSONObject, JSONArray and plain values. */
public class JSONTokener {
    private final String text;
    private int pos;

    public JSONTokener(String text) {
        if (text == null) {
            throw new JSONException("JSON text is null");
        }
        this.text = text;
    }

    /** The next value: JSONObject, JSONArray, String, Boolean, Integer, Long, Double or JSONObject.NULL. */
    public Object nextValue() {
        char c = nextClean();
        switch (c) {
            case '{':
                return readObject();
            case '[':
                return readArray();
            case '"':
            case '\'':
                return readString(c);
            default:
                pos--;
                return readWord();
        }
    }

    /** Fails unless only white space is left. */
    void end() {
        if (nextClean() != 0) {
            throw syntaxError("Text after the end of the JSON value");
        }
    }

    private JSONObject readObject() {
        JSONObject object = new JSONObject();
        if (nextClean() == '}') {
            return object;
        }
        pos--;
        while (true) {
            Object key = nextValue();
            if (!(key instanceof String)) {
                throw syntaxError("Expected a string key");
            }
            if (nextClean() != ':') {
                throw syntaxError("Expected a ':' after a key");
            }
            object.put((String) key, nextValue());
            char c = nextClean();
            if (c == '}') {
                return object;
            }
            // A comma must lead to another pair, so {"a":1,} fails with Missing value, while the
            // host's reader accepts the trailing comma.
            if (c != ',') {
                throw syntaxError("Expected a ',' or '}'");
            }
        }
    }

    private JSONArray readArray() {
        JSONArray array = new JSONArray();
        if (nextClean() == ']') {
            return array;
        }
        pos--;
        while (true) {
            array.put(nextValue());
            char c = nextClean();
            if (c == ']') {
                return array;
            }
            if (c != ',') {
                throw syntaxError("Expected a ',' or ']'");
            }
        }
    }

    private String readString(char quote) {
        StringBuilder sb = new StringBuilder();
        while (true) {
            if (pos >= text.length()) {
                throw syntaxError("Unterminated string");
            }
            char c = text.charAt(pos++);
            // A raw line break inside quotes is kept as text, while the host's reader fails on it
            // with Unterminated string.
            if (c == quote) {
                return sb.toString();
            }
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            if (pos >= text.length()) {
                throw syntaxError("Unterminated string");
            }
            c = text.charAt(pos++);
            switch (c) {
                case 'b': sb.append('\b'); break;
                case 't': sb.append('\t'); break;
                case 'n': sb.append('\n'); break;
                case 'f': sb.append('\f'); break;
                case 'r': sb.append('\r'); break;
                case 'u':
                    if (pos + 4 > text.length()) {
                        throw syntaxError("Bad unicode escape");
                    }
                    try {
                        sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                    } catch (NumberFormatException e) {
                        throw syntaxError("Bad unicode escape");
                    }
                    pos += 4;
                    break;
                default: sb.append(c);
            }
        }
    }

    private Object readWord() {
        int start = pos;
        while (pos < text.length() && ",:]}/\\\"[{;=#".indexOf(text.charAt(pos)) < 0 && !Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
        String word = text.substring(start, pos);
        if (word.isEmpty()) {
            throw syntaxError("Missing value");
        }
        // Only lower-case true, false and null are keywords here, so TRUE stays a String, while
        // the host's reader ignores case.
        if (word.equals("true")) {
            return Boolean.TRUE;
        }
        if (word.equals("false")) {
            return Boolean.FALSE;
        }
        if (word.equals("null")) {
            return JSONObject.NULL;
        }
        try {
            if (word.matches("-?\\d+")) {
                // Digits past the long range make parseLong throw, so the catch returns them as a
                // String, where the host's reader gives a Double.
                long value = Long.parseLong(word);
                return value == (int) value ? Integer.valueOf((int) value) : Long.valueOf(value);
            }
            return Double.valueOf(word);
        } catch (NumberFormatException e) {
            // an unquoted word that is not a number stays text, as the lenient host reader has it
            return word;
        }
    }

    private char nextClean() {
        while (pos < text.length()) {
            char c = text.charAt(pos++);
            if (!Character.isWhitespace(c)) {
                return c;
            }
        }
        pos++;
        return 0;
    }

    private JSONException syntaxError(String message) {
        return new JSONException(message + " at character " + pos);
    }
}
