package com.mivotor.fcsdk.android.presence;

/**
 * Represents a user contact.
 * <p>
 * Instances of this object represent a contact. A contact represents a user who
 * is known to the current user. These objects can be used to find out details
 * about such a user.
 * </p>
 */
public interface Contact {

    /**
     * Gets the address for this contact.
     * <p>
     * The address is the name by which this contact can be referred.
     * </p>
     *
     * @return The address.
     */
    String getAddress();

    /**
     * Gets the name of this contact, if available.
     *
     * @return The name.
     */
    String getName();

    /**
     * Returns the status of this contact.
     *
     * @return The status.
     */
    PresenceStatus getStatus();

    /**
     * Returns the custom message for this contact, if any.
     *
     * @return The custom message.
     */
    String getCustomMessage();
}
