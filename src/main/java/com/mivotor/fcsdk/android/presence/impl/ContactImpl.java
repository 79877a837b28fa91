/*
 * Holds one contact's address, display name, presence status and custom message as plain mutable
 * fields. PresenceManager creates an instance the first time a status update names an unknown
 * address, and later updates its status and message in place.
 */
package com.mivotor.fcsdk.android.presence.impl;

import com.mivotor.fcsdk.android.presence.Contact;
import com.mivotor.fcsdk.android.presence.PresenceStatus;

public class ContactImpl implements Contact {

    private String mAddress;
    private String mName;
    private PresenceStatus mStatus;
    private String mCustomMessage;

    /**
     * Any argument may be null. PresenceManager passes null for the name, so getName returns null
     * unless setName is called.
     */
    public ContactImpl(String address,
                       String name,
                       PresenceStatus status,
                       String customMessage) {
        mAddress = address;
        mName = name;
        mStatus = status;
        mCustomMessage = customMessage;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public PresenceStatus getStatus() {
        return mStatus;
    }

    public void setStatus(PresenceStatus status) {
        mStatus = status;
    }

    public String getCustomMessage() {
        return mCustomMessage;
    }

    public void setCustomMessage(String customMessage) {
        mCustomMessage = customMessage;
    }
}
