// Stand-in for Jira's API, written for this plugin: only the members that the plugin and the stand-in host call.
// It hands the work on to org.json.
package com.atlassian.jira.util.json;

import java.util.Map;

public class JSONObject {
    private final org.json.JSONObject json;

    public JSONObject(String source) throws JSONException {
        try {
            json = new org.json.JSONObject(source);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public JSONObject(Map<String, Object> map) {
        json = new org.json.JSONObject(map);
    }

    public Object get(String key) throws JSONException {
        try {
            return json.get(key);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public String getString(String key) throws JSONException {
        return get(key).toString();
    }

    public boolean getBoolean(String key) throws JSONException {
        try {
            return json.getBoolean(key);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public boolean has(String key) {
        return json.has(key);
    }

    public static String quote(String string) {
        return org.json.JSONObject.quote(string);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
