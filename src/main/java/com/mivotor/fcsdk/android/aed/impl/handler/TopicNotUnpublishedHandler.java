/*
 * Reads the topic name, key and an explanatory message from a not-unpublished notice and passes
 * them to the manager's onTopicNotUnpublished callback.
 */
package com.mivotor.fcsdk.android.aed.impl.handler;

import com.mivotor.fcsdk.android.aed.impl.AEDManager;

import org.json.JSONException;
import org.json.JSONObject;

public class TopicNotUnpublishedHandler extends AEDServerMessageHandler {
    public TopicNotUnpublishedHandler(AEDManager aedManager) {
        super(aedManager);
    }

    @Override
    public void handleServerMessage(final JSONObject serverMessage) throws JSONException {
        String name = serverMessage.getString("topic");
        String key = serverMessage.getString("key");
        // The notice carries no value field. A missing key among the three read here makes
        // getString throw before the callback.
        String message = serverMessage.getString("message");
        getAEDManager().onTopicNotUnpublished(name, key, message);
    }
}
