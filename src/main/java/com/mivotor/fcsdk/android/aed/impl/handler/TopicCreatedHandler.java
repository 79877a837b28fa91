/*
 * Reads the topic name from a created-topic server message and passes it to the manager's
 * onTopicCreated callback.
 */
package com.mivotor.fcsdk.android.aed.impl.handler;

import com.mivotor.fcsdk.android.aed.impl.AEDManager;

import org.json.JSONException;
import org.json.JSONObject;

public class TopicCreatedHandler extends AEDServerMessageHandler {
    public TopicCreatedHandler(AEDManager aedManager) {
        super(aedManager);
    }

    @Override
    public void handleServerMessage(final JSONObject serverMessage) throws JSONException {
        // getString throws JSONException if "topic" is missing, so the manager is never called for
        // a malformed message.
        String name = serverMessage.getString("topic");
        getAEDManager().onTopicCreated(name);
    }
}
