package com.adobe.xd.utils;

import com.atlassian.jira.util.json.JSONObject;

import java.util.Map;

public class JsonUtils {

    private JsonUtils() {}

    /**
     * Returns the map as a JSON object string. Entries with a null value are left out.
     */
    public static String toJson(Map<String, Object> map) {
        return new JSONObject(map).toString();
    }
}
