/*
 * Reads the topic name and an explanatory message from a not-subscribed notice and forwards both
 * to the manager's onTopicNotSubscribed callback.
 */
package com.mivotor.fcsdk.android.aed.impl.handler;

import com.mivotor.fcsdk.android.aed.impl.AEDManager;

import org.json.JSONException;
import org.json.JSONObject;

public class TopicNotSubscribedHandler extends AEDServerMessageHandler {
    public TopicNotSubscribedHandler(AEDManager aedManager) {
        super(aedManager);
    }

    @Override
    public void handleServerMessage(final JSONObject serverMessage) throws JSONException {
        String name = serverMessage.getString("topic");
        // getString throws JSONException if "message" is missing, and then the manager is not
        // called.
        String message = serverMessage.getString("message");
        getAEDManager().onTopicNotSubscribed(name, message);
    }
}
