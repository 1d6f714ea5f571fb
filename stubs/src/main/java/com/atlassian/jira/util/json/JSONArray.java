// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.util.json;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Stand-in for the host's JSONArray (the issue-tracker host is served by no registry): a JSON array; toString() gives JSON text. */
public class JSONArray {
    private final List<Object> list = new ArrayList<Object>();

    public JSONArray() {
    }

    /** Parses JSON text that holds an array. */
    public JSONArray(String source) throws JSONException {
        JSONTokener tokener = new JSONTokener(source);
        Object value = tokener.nextValue();
        if (!(value instanceof JSONArray)) {
            throw new JSONException("A JSONArray text must start with '['");
        }
        tokener.end();
        list.addAll(((JSONArray) value).list);
    }

    public JSONArray(Collection<?> values) {
        if (values != null) {
            for (Object value : values) {
                list.add(JSONObject.wrap(value));
            }
        }
    }

    public int length() {
        return list.size();
    }

    public Object get(int index) throws JSONException {
        if (index < 0 || index >= list.size()) {
            throw new JSONException("JSONArray[" + index + "] not found.");
        }
        return list.get(index);
    }

    public String getString(int index) throws JSONException {
        return get(index).toString();
    }

    public JSONObject getJSONObject(int index) throws JSONException {
        Object value = get(index);
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        throw new JSONException("JSONArray[" + index + "] is not a JSONObject.");
    }

    /** Appends a value (null becomes JSON null). */
    public JSONArray put(Object value) {
        list.add(JSONObject.wrap(value));
        return this;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (Object value : list) {
            if (sb.length() > 1) {
                sb.append(',');
            }
            sb.append(JSONObject.valueToString(value));
        }
        return sb.append(']').toString();
    }
}
