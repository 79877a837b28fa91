/*
 * Forwards the callId of a remote-held message to the phone's remote-held handling.
 */
package com.mivotor.fcsdk.android.phone.impl.handlers;

import com.mivotor.fcsdk.android.phone.impl.PhoneImpl;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteHeldHandler extends CallServerMessageHandler {
    
    public RemoteHeldHandler(PhoneImpl callManager) {
        super(callManager);
    }
    
    @Override
    public void handleServerMessage(JSONObject serverMessage) throws JSONException {
        // Only callId is read, and if it is absent JSONException propagates and handleRemoteHeld
        // is not called.
        String callID = serverMessage.getString("callId");
        getCallManager().handleRemoteHeld(callID);
    }
    
}
