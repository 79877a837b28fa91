package com.mivotor.fcsdk.android.presence;

/**
 * Constant names go to the server through name() and come back through valueOf, so renaming one
 * changes what is sent and parsed.
 */
public enum PresenceStatus {
    /**
     * The user is not logged in to the instant messaging service.
     */
    OFFLINE,

    /**
     * The user is available for instant messaging.
     */
    AVAILABLE,

    /**
     * The user is busy.
     */
    BUSY,

    /**
     * The user is away from their device.
     */
    AWAY
}
