/*
 * Reads the topic name from an expired-topic server message and hands it to the manager's
 * onTopicExpired callback.
 */
package com.mivotor.fcsdk.android.aed.impl.handler;

import com.mivotor.fcsdk.android.aed.impl.AEDManager;

import org.json.JSONException;
import org.json.JSONObject;

public class TopicExpiredHandler extends AEDServerMessageHandler {
    public TopicExpiredHandler(AEDManager aedManager) {
        super(aedManager);
    }

    @Override
    public void handleServerMessage(final JSONObject serverMessage) throws JSONException {
        // A missing "topic" makes getString throw JSONException, and no callback is made.
        String name = serverMessage.getString("topic");
        getAEDManager().onTopicExpired(name);
    }
}
