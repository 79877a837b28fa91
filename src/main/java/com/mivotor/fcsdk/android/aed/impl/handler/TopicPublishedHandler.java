/*
 * Reads the topic name, key, value and version from a published confirmation and hands them to the
 * manager's onTopicPublished callback.
 */
package com.mivotor.fcsdk.android.aed.impl.handler;

import com.mivotor.fcsdk.android.aed.impl.AEDManager;

import org.json.JSONException;
import org.json.JSONObject;

public class TopicPublishedHandler extends AEDServerMessageHandler {
    public TopicPublishedHandler(AEDManager aedManager) {
        super(aedManager);
    }

    @Override
    public void handleServerMessage(final JSONObject serverMessage) throws JSONException {
        String name = serverMessage.getString("topic");
        String key = serverMessage.getString("key");
        String value = serverMessage.getString("value");
        // getInt throws JSONException if "version" is missing or cannot be read as a number, so
        // the callback is skipped.
        int version = serverMessage.getInt("version");
        getAEDManager().onTopicPublished(name, key, value, version);
    }
}
