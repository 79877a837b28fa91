package com.mivotor.fcsdk.android.aed.impl.handler;

import com.mivotor.fcsdk.android.aed.impl.AEDManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the data object of a TOPIC_DATA message into a Map for AEDManager.onTopicData.
 */
public class TopicDataHandler extends AEDServerMessageHandler {

    private final ObjectMapper objectMapper = new ObjectMapper();

    public TopicDataHandler(AEDManager aedManager) {
        super(aedManager);
    }

    public void handleServerMessage(JSONObject jsonMessage) throws JSONException {
        // A missing "topic" field throws JSONException. A missing or non-object "data" field
        // yields null.
        String topicName = jsonMessage.getString("topic");
        JSONObject jsonData = jsonMessage.optJSONObject("data");

        Map<String, Object> data = mapForJson(jsonData);
        getAEDManager().onTopicData(topicName, data);
    }

    private Map<String, Object> mapForJson(JSONObject jsonData) throws JSONException {
        Map<String, Object> result = null;
        if(jsonData != null) {
            // Passing the data through its string form lets Jackson build a HashMap, with nested
            // objects as maps and arrays as lists.
            String sData = jsonData.toString();
            try {
                result = objectMapper.readValue(sData, HashMap.class);
            } catch (JsonParseException e) {
                throw new JSONException(e.getMessage());
            } catch (IOException e) {
                throw new JSONException(e.getMessage());
            }
        }

        return result;
    }

}
