/*
 * Reads the topic name, key, value and an explanatory message from a not-published notice and
 * forwards all four to the manager's onTopicNotPublished callback.
 */
package com.mivotor.fcsdk.android.aed.impl.handler;

import com.mivotor.fcsdk.android.aed.impl.AEDManager;

import org.json.JSONException;
import org.json.JSONObject;

public class TopicNotPublishedHandler extends AEDServerMessageHandler {
    public TopicNotPublishedHandler(AEDManager aedManager) {
        super(aedManager);
    }

    @Override
    public void handleServerMessage(final JSONObject serverMessage) throws JSONException {
        String name = serverMessage.getString("topic");
        String key = serverMessage.getString("key");
        // Each of the four fields is read with getString, so any missing one throws JSONException
        // and the callback is skipped.
        String value = serverMessage.getString("value");
        String message = serverMessage.getString("message");
        getAEDManager().onTopicNotPublished(name, key, value, message);
    }
}
