/*
 * Handles a server confirmation that a conversation has ended: it reads the contact address from
 * the JSON message and forwards it to the presence manager given at construction.
 */
package com.mivotor.fcsdk.android.presence.impl.handler;

import com.mivotor.fcsdk.android.presence.impl.PresenceManager;
import com.mivotor.fcsdk.android.presence.impl.PresenceServerMessageBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmConversationEndedHandler extends PresenceServerMessageHandler {
    public ConfirmConversationEndedHandler(final PresenceManager presenceManager) {
        super(presenceManager);
    }

    @Override
    public void handleServerMessage(final JSONObject serverMessage) throws JSONException {
        // getString throws JSONException when the contact field is missing, so in that case the
        // presence manager is never notified.
        String contactAddress = serverMessage.getString(PresenceServerMessageBuilder.MESSAGE_FIELD_CONTACT);

        getPresenceManager().onConversationEndConfirmation(contactAddress);
    }
}
