/*
 * Turns an INITIALISATION_ERROR message into an onSessionNotStarted callback; the message contents
 * are not read.
 */
package com.mivotor.fcsdk.android.uc.impl.handler;

import com.mivotor.fcsdk.android.uc.impl.UCImpl;

import org.json.JSONObject;

public class InitialisationFailureHandler extends UCServerMessageHandler {

    public InitialisationFailureHandler(UCImpl uc) {
        super(uc);
    }

    public void handleServerMessage(JSONObject message) {
        getUc().onSessionNotStarted();
    }
}
