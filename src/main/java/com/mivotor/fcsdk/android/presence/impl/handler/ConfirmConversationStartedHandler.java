/*
 * Handles a server confirmation that a conversation was started: it takes the contact address from
 * the JSON message and passes it to the presence manager given at construction.
 */
package com.mivotor.fcsdk.android.presence.impl.handler;

import com.mivotor.fcsdk.android.presence.impl.PresenceManager;
import com.mivotor.fcsdk.android.presence.impl.PresenceServerMessageBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmConversationStartedHandler extends PresenceServerMessageHandler {
    public ConfirmConversationStartedHandler(final PresenceManager presenceManager) {
        super(presenceManager);
    }

    @Override
    public void handleServerMessage(final JSONObject serverMessage) throws JSONException {
        // getString throws JSONException on a missing contact field, so no start confirmation is
        // delivered.
        String contactAddress = serverMessage.getString(PresenceServerMessageBuilder.MESSAGE_FIELD_CONTACT);

        getPresenceManager().onConversationStartConfirmation(contactAddress);
    }
}
