package com.mivotor.fcsdk.android.presence;

import com.mivotor.fcsdk.android.ListenerTarget;

import java.util.List;

/**
 * Represents an instant messaging conversation between this user and a contact.
 * <p>
 * Instances of Conversation are returned by the
 * {@link Presence#startConversation(String, com.mivotor.fcsdk.android.presence.ConversationListener)}
 * call and in callbacks defined by PresenceListener and ConversationListener. They can be
 * used to inspect the state of a conversation and send Messages to the
 * Contact.
 * </p>
 * <p>
 * Once a conversation has ended it should no longer be used and will be in
 * the ConversationStatus.ENDED state. A new Conversation object will be created
 * if a new conversation to the same Contact is required.
 * </p>
 */
public interface Conversation extends ListenerTarget<ConversationListener> {
    /**
     * Returns the status of this conversation.
     *
     * @return The status.
     */
    ConversationStatus getStatus();

    /**
     * Returns the address of the contact of this conversation.
     *
     * @return The address of the contact.
     */
    String getContactAddress();

    /**
     * Returns the list of messages that have been sent and received for this
     * conversation.
     *
     * @return The messages.
     */

    List<? extends Message> getMessages();

    /**
     * Sends a message to the contact of this conversation.
     *
     * @param message The message to send.
     * @param listener Listener on message events.
     * @return The message that has been sent.
     */
    Message sendMessage(String message, MessageListener listener);

    /**
     * Ends the conversation.
     */
    void end();
}
