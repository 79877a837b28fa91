/*
 * Turns a GENERIC_ERROR message into an onGenericError callback carrying its error type and reason
 * phrase.
 */
package com.mivotor.fcsdk.android.uc.impl.handler;

import com.mivotor.fcsdk.android.uc.impl.UCImpl;
import com.mivotor.fcsdk.android.uc.impl.UCServerMessageBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class GenericErrorHandler extends UCServerMessageHandler {

    public GenericErrorHandler(UCImpl uc) {
        super(uc);
    }

    public final void handleServerMessage(JSONObject message) throws JSONException {
        // If either field is absent, getString throws JSONException and no listener is notified.
        String error = message.getString(UCServerMessageBuilder.MESSAGE_FIELD_ERROR);
        String reason = message.getString(UCServerMessageBuilder.MESSAGE_FIELD_REASON);

        getUc().onGenericError(error, reason);
    }
}
