/*
 * Forwards the callId of a remote-unheld message to the phone's remote-unheld handling.
 */
package com.mivotor.fcsdk.android.phone.impl.handlers;

import com.mivotor.fcsdk.android.phone.impl.PhoneImpl;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteUnheldHandler extends CallServerMessageHandler {
    
    public RemoteUnheldHandler(PhoneImpl callManager) {
        super(callManager);
    }
    
    @Override
    public void handleServerMessage(JSONObject serverMessage) throws JSONException {
        // Only callId is read, and if it is absent JSONException propagates and handleRemoteUnheld
        // is not called.
        String callID = serverMessage.getString("callId");
        getCallManager().handleRemoteUnheld(callID);
    }
    
}
