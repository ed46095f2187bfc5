/*
 * Wraps one shared Gson so callers can turn answer text into objects without handling parse
 * errors.
 */
package com.pelnezo.ivms8700.net;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class JsonParser {
    private static final JsonParser instance = new JsonParser();
    private Gson gson = new Gson();

    public static JsonParser getInstance() {
        return instance;
    }

    /**
     * The text as an object of the given class, or null when it does not parse.
     */
    public Object fromJson(String json, Class<?> cls) {
        try {
            // Returns Object, so callers cast to cls; a null or empty text also gives null.
            return gson.fromJson(json, cls);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
