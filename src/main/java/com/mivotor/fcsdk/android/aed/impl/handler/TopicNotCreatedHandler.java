/*
 * Reads the topic name and an explanatory message from a not-created notice and passes both to the
 * manager's onTopicNotCreated callback.
 */
package com.mivotor.fcsdk.android.aed.impl.handler;

import com.mivotor.fcsdk.android.aed.impl.AEDManager;

import org.json.JSONException;
import org.json.JSONObject;

public class TopicNotCreatedHandler extends AEDServerMessageHandler {
    public TopicNotCreatedHandler(AEDManager aedManager) {
        super(aedManager);
    }

    @Override
    public void handleServerMessage(final JSONObject serverMessage) throws JSONException {
        String name = serverMessage.getString("topic");
        // Both fields must be present, because getString throws JSONException for a missing key
        // before onTopicNotCreated runs.
        String message = serverMessage.getString("message");
        getAEDManager().onTopicNotCreated(name, message);
    }
}
