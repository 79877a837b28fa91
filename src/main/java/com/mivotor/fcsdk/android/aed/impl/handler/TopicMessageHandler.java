/*
 * Extracts the topic name and message text from a topic message and forwards them to the manager's
 * onTopicMessage callback.
 */
package com.mivotor.fcsdk.android.aed.impl.handler;

import com.mivotor.fcsdk.android.aed.impl.AEDManager;

import org.json.JSONException;
import org.json.JSONObject;

public class TopicMessageHandler extends AEDServerMessageHandler {
    public TopicMessageHandler(AEDManager aedManager) {
        super(aedManager);
    }

    @Override
    public void handleServerMessage(final JSONObject serverMessage) throws JSONException {
        String name = serverMessage.getString("topic");
        // "message" is mandatory, and getString throws JSONException if it is absent, so the
        // manager is not called.
        String message = serverMessage.getString("message");
        getAEDManager().onTopicMessage(name, message);
    }
}
