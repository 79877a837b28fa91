/*
 * Forwards the callId of a ringing message to the phone's ringing handling.
 */
package com.mivotor.fcsdk.android.phone.impl.handlers;

import com.mivotor.fcsdk.android.phone.impl.PhoneImpl;

import org.json.JSONException;
import org.json.JSONObject;

public class RingingMessageHandler extends CallServerMessageHandler {
    
    public RingingMessageHandler(PhoneImpl callManager) {
        super(callManager);
    }
    
    @Override
    public void handleServerMessage(JSONObject serverMessage) throws JSONException {
        // A missing callId throws JSONException to this method's caller, so handleRinging is
        // skipped.
        String callID = serverMessage.getString("callId");
        getCallManager().handleRinging(callID);
    }

}
