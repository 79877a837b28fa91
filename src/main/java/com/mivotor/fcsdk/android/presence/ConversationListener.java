package com.mivotor.fcsdk.android.presence;

/**
 * The set of listener methods relating to Conversation state changes.
 * @see Conversation
 */
public interface ConversationListener {

    /**
     * A conversation has started successfully.
     *
     * @param conversation The conversation that has started.
     */
    void onConversationStarted(final Conversation conversation);

    /**
     * A conversation could not be started.
     *
     * @param conversation The conversation that was not started.
     */
    void onConversationNotStarted(final Conversation conversation);

    /**
     * A message has been received for this conversation.
     *
     * @param conversation The relevant conversation.
     * @param message The message.
     */
    void onMessageReceived(final Conversation conversation, final Message message);

    /**
     * The conversation has ended.
     *
     * @param conversation The conversation that was ended.
     */
    void onConversationEnded(final Conversation conversation);
}
