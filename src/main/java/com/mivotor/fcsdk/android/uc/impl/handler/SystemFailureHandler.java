/*
 * Turns a SYSTEM_FAILURE message into an onSystemFailure callback, ignoring the message contents.
 */
package com.mivotor.fcsdk.android.uc.impl.handler;

import com.mivotor.fcsdk.android.uc.impl.UCImpl;

import org.json.JSONObject;

public class SystemFailureHandler extends UCServerMessageHandler {

    public SystemFailureHandler(UCImpl uc) {
        super(uc);
    }

    public void handleServerMessage(JSONObject message) {
        getUc().onSystemFailure();
    }
}
