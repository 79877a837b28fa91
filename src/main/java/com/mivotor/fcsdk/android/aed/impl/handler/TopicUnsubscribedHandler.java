/*
 * Reads the topic name from an unsubscribed confirmation and hands it to the manager's
 * onTopicUnsubscribed callback.
 */
package com.mivotor.fcsdk.android.aed.impl.handler;

import com.mivotor.fcsdk.android.aed.impl.AEDManager;

import org.json.JSONException;
import org.json.JSONObject;

public class TopicUnsubscribedHandler extends AEDServerMessageHandler {
    public TopicUnsubscribedHandler(AEDManager aedManager) {
        super(aedManager);
    }

    @Override
    public void handleServerMessage(final JSONObject serverMessage) throws JSONException {
        // A missing "topic" makes getString throw JSONException, and the manager is not notified.
        String name = serverMessage.getString("topic");
        getAEDManager().onTopicUnsubscribed(name);
    }
}
