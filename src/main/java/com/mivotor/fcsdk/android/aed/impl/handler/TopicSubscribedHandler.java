/*
 * Reads the topic name from a subscribed confirmation and forwards it to the manager's
 * onTopicSubscribed callback.
 */
package com.mivotor.fcsdk.android.aed.impl.handler;

import com.mivotor.fcsdk.android.aed.impl.AEDManager;

import org.json.JSONException;
import org.json.JSONObject;

public class TopicSubscribedHandler extends AEDServerMessageHandler {
    public TopicSubscribedHandler(AEDManager aedManager) {
        super(aedManager);
    }

    @Override
    public void handleServerMessage(final JSONObject serverMessage) throws JSONException {
        // getString throws JSONException when "topic" is absent, so no subscription is reported
        // for a malformed message.
        String name = serverMessage.getString("topic");
        getAEDManager().onTopicSubscribed(name);
    }
}
