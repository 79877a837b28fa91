/*
 * Passes a call's display name from a server message to the phone's display-name handling.
 */
package com.mivotor.fcsdk.android.phone.impl.handlers;

import com.mivotor.fcsdk.android.phone.impl.PhoneImpl;

import org.json.JSONException;
import org.json.JSONObject;

public class DisplayNameMessageHandler extends CallServerMessageHandler {
    
    public DisplayNameMessageHandler(PhoneImpl callManager) {
        super(callManager);
    }
    
    @Override
    public void handleServerMessage(JSONObject serverMessage) throws JSONException {
        // Both keys are read first, so a missing displayName throws JSONException and nothing is
        // forwarded, even when callId is present.
        String callID = serverMessage.getString("callId");
        String name = serverMessage.getString("displayName");
        getCallManager().handleDisplayName(callID, name);
    }
    
}
