package com.mivotor.fcsdk.android.presence;

import com.mivotor.fcsdk.android.ListenerTarget;

import java.util.List;

/**
 * The main presence manager class.
 * <p>
 * Use this class to get information about the user and their contacts, as well
 * as instigate conversations with the contacts. Another key use of this class
 * is registering a listener to receive information about user and contact
 * status changes
 * </p>
 */
public interface Presence extends ListenerTarget<PresenceListener> {

    /**
     * Gets a list of contacts for the current user.
     * <p>
     * Note, a Contact represents a user who is known to the current user. As
     * such, it isn't the case that a Contact represents a user that the current
     * user has a conversation with.
     * </p>
     *
     * @return The contacts.
     */
    List<? extends Contact> getContacts();

    /**
     * Gets a list of current Conversations that this users is involved in.
     * <p>
     * Once a conversation has ended it will no longer appear in this list.
     * </p>
     *
     * @return The conversations.
     */
    List<? extends Conversation> getCurrentConversations();

    /**
     * Sets the status on this user.
     *
     * @param status Status to set.
     */
    void setStatus(PresenceStatus status);

    /**
     * Sets the status and custom message on this user.
     *
     * @param status Status to set.
     * @param customMessage Custom message to set.
     */
    void setStatus(PresenceStatus status, String customMessage);

    /**
     * Starts a conversation with a contact.
     * <p>
     * It will ultimately either fail or succeed to start a conversation with
     * the contact. The success or failure of this is indicated by a call to the
     * appropriate listener method on ConversationListener. If the conversation
     * is started successfully then messages can be exchanged with the contact.
     * </p>
     *
     * @param contactAddress Address of the contact.
     * @param listener Listener on conversation events.
     * @return The conversation.
     */
    Conversation startConversation(String contactAddress,
                                   ConversationListener listener);
}
