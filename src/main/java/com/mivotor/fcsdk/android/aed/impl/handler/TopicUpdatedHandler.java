/*
 * Reads the topic name, key, value, version and deleted flag from a topic update and forwards all
 * five to the manager's onTopicUpdated callback.
 */
package com.mivotor.fcsdk.android.aed.impl.handler;

import com.mivotor.fcsdk.android.aed.impl.AEDManager;

import org.json.JSONException;
import org.json.JSONObject;

public class TopicUpdatedHandler extends AEDServerMessageHandler {
    public TopicUpdatedHandler(AEDManager aedManager) {
        super(aedManager);
    }

    @Override
    public void handleServerMessage(final JSONObject serverMessage) throws JSONException {
        String name = serverMessage.getString("topic");
        String key = serverMessage.getString("key");
        String value = serverMessage.getString("value");
        int version = serverMessage.getInt("version");
        // getBoolean throws JSONException when "deleted" is missing or is not a boolean, so every
        // update must carry the flag even when it is false.
        boolean deleted = serverMessage.getBoolean("deleted");
        getAEDManager().onTopicUpdated(name, key, value, version, deleted);
    }
}
