package com.mivotor.fcsdk.android.presence;

/**
 *
 * The set of listener methods relating to Message state changes.
 *
 * @see Message
 */
public interface MessageListener {

    /**
     * The message has been delivered to the contact.
     *
     * @param message The message that was delivered.
     * @param conversation The conversation the message belongs to.
     */
    void onMessageDelivered(Message message, Conversation conversation);

    /**
     * The message was not delivered to the contact.
     *
     * @param message The message that was not delivered.
     * @param conversation The conversation the message belongs to.
     */
    void onMessageNotDelivered(Message message, Conversation conversation);
}
