/*
 * Base class for server message handlers that need the AEDManager: it keeps the manager given at
 * construction and lets subclasses reach it through a protected getter.
 */
package com.mivotor.fcsdk.android.aed.impl.handler;

import com.mivotor.fcsdk.android.aed.impl.AEDManager;
import com.mivotor.fcsdk.android.impl.ServerMessageHandler;

public abstract class AEDServerMessageHandler implements ServerMessageHandler {
    private final AEDManager aedManager;

    public AEDServerMessageHandler(AEDManager aedManager) {
        this.aedManager = aedManager;
    }

    protected AEDManager getAEDManager() {
        return aedManager;
    }
}
