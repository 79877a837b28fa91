/*
 * Reads the topic name, key and version from an unpublished confirmation and passes them to the
 * manager's onTopicUnpublished callback.
 */
package com.mivotor.fcsdk.android.aed.impl.handler;

import com.mivotor.fcsdk.android.aed.impl.AEDManager;

import org.json.JSONException;
import org.json.JSONObject;

public class TopicUnpublishedHandler extends AEDServerMessageHandler {
    public TopicUnpublishedHandler(AEDManager aedManager) {
        super(aedManager);
    }

    @Override
    public void handleServerMessage(final JSONObject serverMessage) throws JSONException {
        String name = serverMessage.getString("topic");
        String key = serverMessage.getString("key");
        // No value is read here. getInt throws JSONException if "version" is missing or not
        // numeric.
        int version = serverMessage.getInt("version");
        getAEDManager().onTopicUnpublished(name, key, version);
    }
}
