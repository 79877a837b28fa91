/*
 * Forwards a server answer, its call ID and SDP, to the phone's answer handling.
 */
package com.mivotor.fcsdk.android.phone.impl.handlers;

import com.mivotor.fcsdk.android.phone.impl.PhoneImpl;

import org.json.JSONException;
import org.json.JSONObject;

public class AnswerMessageHandler extends CallServerMessageHandler {

    public AnswerMessageHandler(PhoneImpl callManager) {
        super(callManager);
    }

    @Override
    public void handleServerMessage(JSONObject serverMessage) throws JSONException {
        // A missing callId or sdp key makes getString throw JSONException, so handleAnswer is then
        // never called.
        String callID = serverMessage.getString("callId");
        String sdp = serverMessage.getString("sdp");
        getCallManager().handleAnswer(callID, sdp);
    }

}
