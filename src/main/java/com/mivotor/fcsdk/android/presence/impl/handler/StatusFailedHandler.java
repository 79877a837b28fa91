package com.mivotor.fcsdk.android.presence.impl.handler;

import com.mivotor.fcsdk.android.presence.impl.PresenceManager;
import com.mivotor.fcsdk.android.presence.impl.PresenceServerMessageBuilder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles a status failed message
 */
public class StatusFailedHandler extends PresenceServerMessageHandler {

    /**
     * @param presenceManager the presence server message target
     */
    public StatusFailedHandler(final PresenceManager presenceManager) {
        super(presenceManager);
    }

    @Override
    public void handleServerMessage(final JSONObject serverMessage) throws JSONException {
        // status is required, and its absence throws JSONException.
        String status = serverMessage.getString(PresenceServerMessageBuilder.MESSAGE_FIELD_STATUS);

        // customMessage is optional. optString with a null fallback yields null when the key is
        // absent, so the manager must accept null.
        String customMessage = serverMessage.optString(PresenceServerMessageBuilder.MESSAGE_FIELD_CUSTOM_MESSAGE, null);

        // notify the presence manager of the status update failure
        getPresenceManager().onStatusChangeFailed(status, customMessage);
    }
}
