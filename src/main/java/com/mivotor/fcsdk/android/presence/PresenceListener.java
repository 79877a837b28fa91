package com.mivotor.fcsdk.android.presence;

/**
 * A contact callback fires for the first status seen for an address and afterwards only on change.
 * Unrecognised status strings arrive as AVAILABLE. onConversationStarted is called only from
 * PresenceManager.onConversationStart, not when the user's own start request is confirmed.
 */
public interface PresenceListener {
    /**
     * The user's status changed as a result of a call to
     * PresenceManager.setStatus.
     *
     * @param status Status.
     * @param customMessage Custom message.
     */
    void onUserStatusChanged(PresenceStatus status, String customMessage);

    /**
     * The user's status was not set successfully following a call to
     * PresenceManager.setStatus.
     *
     * @param status Status.
     * @param customMessage Custom message.
     */
    void onUserStatusChangeFailed(PresenceStatus status, String customMessage);

    /**
     * The a contact's status changed. This message will only be sent if the
     * new status (or the custom message) differs from the value the manager
     * had for this contact.
     *
     * @param contactAddress Contact address.
     * @param status Status.
     * @param customMessage Custom message.
     */
    void onContactStatusChanged(String contactAddress, PresenceStatus status,
                                String customMessage);

    /**
     * A conversation has been started with the user. The Conversation object
     * must be used to interact with this particular conversation.
     */
    void onConversationStarted(final Conversation conversation);
}
