/*
 * Handles a server request to start a conversation: it reads the contact address from the JSON
 * message and passes it to the presence manager given at construction.
 */
package com.mivotor.fcsdk.android.presence.impl.handler;

import com.mivotor.fcsdk.android.presence.impl.PresenceManager;
import com.mivotor.fcsdk.android.presence.impl.PresenceServerMessageBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class StartConversationHandler extends PresenceServerMessageHandler {

    public StartConversationHandler(final PresenceManager presenceManager) {
        super(presenceManager);
    }

    @Override
    public void handleServerMessage(final JSONObject serverMessage) throws JSONException {
        // getString throws JSONException on a missing contact field, so no conversation start is
        // reported.
        String contactAddress = serverMessage.getString(PresenceServerMessageBuilder.MESSAGE_FIELD_CONTACT);

        getPresenceManager().onConversationStart(contactAddress);
    }
}
