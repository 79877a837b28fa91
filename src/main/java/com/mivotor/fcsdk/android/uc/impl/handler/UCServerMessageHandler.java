/*
 * Base for the session handlers: it holds the UCImpl given at construction and returns it to
 * subclasses through getUc.
 */
package com.mivotor.fcsdk.android.uc.impl.handler;

import com.mivotor.fcsdk.android.impl.ServerMessageHandler;
import com.mivotor.fcsdk.android.uc.impl.UCImpl;

public abstract class UCServerMessageHandler implements ServerMessageHandler {

    private final UCImpl uc;

    public UCServerMessageHandler(UCImpl uc) {
        this.uc = uc;
    }

    protected UCImpl getUc() {
        return uc;
    }
}
