/*
 * Turns a topic data message into a topic name plus plain Java collections and hands both to the
 * manager. convertObject walks an object's keys, and convertIfNeeded replaces nested JSONObject
 * values with maps and JSONArray values with lists. The array overload does the same for each
 * element, so the recursion reaches every depth. The manager therefore receives only Map, List and
 * leaf values, with no org.json containers left inside.
 */
package com.mivotor.fcsdk.android.aed.impl.handler;

import com.mivotor.fcsdk.android.aed.impl.AEDManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicDataHandler extends AEDServerMessageHandler {
    public TopicDataHandler(AEDManager aedManager) {
        super(aedManager);
    }

    @Override
    public void handleServerMessage(final JSONObject serverMessage) throws JSONException {
        String name = serverMessage.getString("topic");
        // optJSONObject returns null instead of throwing when "data" is absent or is not an
        // object, so mapForJson can pass null through to onTopicData.
        JSONObject json = serverMessage.optJSONObject("data");
        Map<String, Object> data = mapForJson(json);
        getAEDManager().onTopicData(name, data);
    }

    private Map<String, Object> mapForJson(final JSONObject json) throws JSONException {
        if (json != null) {
            return convertObject(json);
        }
        return null;
    }

    private Map<String, Object> convertObject(final JSONObject json) throws JSONException {
        // LinkedHashMap keeps entries in the order keys() produced them, so the map keeps the JSON
        // object's key order.
        final Map<String, Object> jsonContents = new LinkedHashMap<>();
        @SuppressWarnings("unchecked") // Know JSONObject.keys() will always return iterator of String
                Iterator<String> keys = (Iterator<String>) json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            final Object value = convertIfNeeded(json.get(key));
            jsonContents.put(key, value);
        }
        return jsonContents;
    }

    /**
     * For example, {"a":[1,{"b":2}]} becomes a map whose key a holds a list of 1 and a map of b to
     * 2. Values that are neither objects nor arrays are returned unchanged.
     */
    private Object convertIfNeeded(final Object object) throws JSONException {
        Object intermediateObject = object;
        if (intermediateObject instanceof JSONObject) {
            intermediateObject = convertObject((JSONObject) intermediateObject);
        } else if (intermediateObject instanceof JSONArray) {
            intermediateObject = convertObject((JSONArray) intermediateObject);
        }
        return intermediateObject;
    }

    private List<Object> convertObject(final JSONArray json) throws JSONException {
        // Sizing the list to the array length avoids regrowth, and the loop keeps element order by
        // index.
        ArrayList<Object> jsonContents = new ArrayList<Object>(json.length());
        for (int index = 0; index < json.length(); index++) {
            final Object value = convertIfNeeded(json.get(index));
            jsonContents.add(value);
        }
        return jsonContents;
    }
}
