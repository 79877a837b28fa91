/*
 * Forwards a call error, with its type and reason phrase, from a server message to the phone's
 * error handling.
 */
package com.mivotor.fcsdk.android.phone.impl.handlers;

import com.mivotor.fcsdk.android.phone.impl.PhoneImpl;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorMessageHandler extends CallServerMessageHandler {
    
    public ErrorMessageHandler(PhoneImpl callManager) {
        super(callManager);
    }
    
    @Override
    public void handleServerMessage(JSONObject serverMessage) throws JSONException {
        // All three keys are required, and if any is absent getString throws JSONException before
        // handleError runs.
        String callID = serverMessage.getString("callId");
        String error = serverMessage.getString("errorType");
        String reason = serverMessage.getString("reasonPhrase");
        getCallManager().handleError(callID, error, reason);
    }
    
}
