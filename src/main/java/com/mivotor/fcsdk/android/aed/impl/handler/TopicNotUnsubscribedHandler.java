/*
 * Reads only the topic name from a not-unsubscribed notice and forwards it to the manager's
 * onTopicNotUnsubscribed callback.
 */
package com.mivotor.fcsdk.android.aed.impl.handler;

import com.mivotor.fcsdk.android.aed.impl.AEDManager;

import org.json.JSONException;
import org.json.JSONObject;

public class TopicNotUnsubscribedHandler extends AEDServerMessageHandler {
    public TopicNotUnsubscribedHandler(AEDManager aedManager) {
        super(aedManager);
    }

    @Override
    public void handleServerMessage(final JSONObject serverMessage) throws JSONException {
        // No message text is read here. A missing "topic" throws JSONException, so no callback is
        // made.
        String name = serverMessage.getString("topic");
        getAEDManager().onTopicNotUnsubscribed(name);
    }
}
