/*
 * Reads the topic name and message from a message-sent confirmation and forwards both to the
 * manager's onTopicMessageSent callback.
 */
package com.mivotor.fcsdk.android.aed.impl.handler;

import com.mivotor.fcsdk.android.aed.impl.AEDManager;

import org.json.JSONException;
import org.json.JSONObject;

public class TopicMessageSentHandler extends AEDServerMessageHandler {
    public TopicMessageSentHandler(AEDManager aedManager) {
        super(aedManager);
    }

    @Override
    public void handleServerMessage(final JSONObject serverMessage) throws JSONException {
        String name = serverMessage.getString("topic");
        // getString throws JSONException when "message" is missing, so a partial confirmation
        // reaches no callback.
        String message = serverMessage.getString("message");
        getAEDManager().onTopicMessageSent(name, message);
    }
}
