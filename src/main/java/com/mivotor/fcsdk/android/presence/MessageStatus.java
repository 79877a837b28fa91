package com.mivotor.fcsdk.android.presence;

/**
 * SENDING, SENT and FAILED_TO_SEND apply to outgoing messages; RECEIVED marks incoming ones.
 */
public enum MessageStatus {
    /**
     * The message is being sent to the server.
     */
    SENDING,

    /**
     * A delivery confirmation has been received for the message.
     */
    SENT,

    /**
     * The message failed to be sent.
     */
    FAILED_TO_SEND,

    /**
     * The message was received from the contact.
     */
    RECEIVED

}
