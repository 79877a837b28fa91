package com.mivotor.fcsdk.android.phone.impl.handlers;

import com.mivotor.fcsdk.android.phone.impl.PhoneImpl;

import org.acbrtc.IceCandidate;
import org.json.JSONException;
import org.json.JSONObject;

public class CandidateMessageHandler extends CallServerMessageHandler {

    public CandidateMessageHandler(PhoneImpl callManager) {
        super(callManager);
    }

    @Override
    public void handleServerMessage(JSONObject serverMessage) throws JSONException {
        String callID = serverMessage.getString("callId");
        // sdpMLineIndex is read as a string and parsed below.
        String candidate = serverMessage.getString("candidate");
        String lineIndex = serverMessage.getString("sdpMLineIndex");
        String mid = serverMessage.getString("sdpMid");
        // A non-integer index throws NumberFormatException rather than JSONException. For example,
        // "0" gives m-line index 0.
        IceCandidate c = new IceCandidate(mid, Integer.valueOf(lineIndex), candidate);
        getCallManager().handleIceCandidate(callID, c);
    }

}
