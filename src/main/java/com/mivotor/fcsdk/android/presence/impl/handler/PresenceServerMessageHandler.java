package com.mivotor.fcsdk.android.presence.impl.handler;

import com.mivotor.fcsdk.android.impl.ServerMessageHandler;
import com.mivotor.fcsdk.android.presence.impl.PresenceManager;

/**
 * Base class for presence server message handlers
 */
public abstract class PresenceServerMessageHandler implements ServerMessageHandler {
    /**
     * Fixed at construction, so a handler always targets one PresenceManager. A replacement
     * manager needs newly constructed handlers.
     */
    private final PresenceManager presenceManager;

    /**
     * @param presenceManager the presence server message target
     */
    public PresenceServerMessageHandler(final PresenceManager presenceManager) {
        this.presenceManager = presenceManager;
    }

    /**
     * @return the presence server message target
     */
    protected PresenceManager getPresenceManager() {
        return presenceManager;
    }
}
