package com.mivotor.fcsdk.android.presence;

/**
 * PresenceManager removes a conversation from its current list as soon as it reaches
 * FAILED_TO_START or ENDED.
 */
public enum ConversationStatus {
    /**
     * The conversation is being requested but has not yet been accepted by the
     * recipient.
     */
    STARTING,

    /**
     * An attempt to start a conversation has failed.
     */
    FAILED_TO_START,

    /**
     * The conversation has been started and messages can now be sent.
     */
    STARTED,

    /**
     * The conversation is in the process of ending.
     * Once this state is reached it will transition to ENDED.
     */
    ENDING,

    /**
     * The conversation has ended.
     */
    ENDED
}
