/*
 * Base for the call message handlers: it holds the PhoneImpl given at construction, which
 * subclasses reach through getCallManager to forward parsed server messages.
 */
package com.mivotor.fcsdk.android.phone.impl.handlers;

import com.mivotor.fcsdk.android.impl.ServerMessageHandler;
import com.mivotor.fcsdk.android.phone.impl.PhoneImpl;

public abstract class CallServerMessageHandler implements ServerMessageHandler {

    private final PhoneImpl mCallManager;

    public CallServerMessageHandler(PhoneImpl callManager) {
        mCallManager = callManager;
    }

    protected PhoneImpl getCallManager() {
        return mCallManager;
    }

}
