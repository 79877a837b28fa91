/*
 * Implements the presence API. It keeps the known contacts and the current conversations, sends
 * status and conversation requests to the server, and registers one handler per incoming server
 * message type, each built with this manager. Contacts and conversations are found by address with
 * a linear search. Conversations are created only in findOrCreateConversation, which looks for an
 * existing one first, so an address maps to at most one conversation. A conversation stays in the
 * list from creation until it ends or fails to start. Listener callbacks run synchronously inside
 * the on... methods.
 */
package com.mivotor.fcsdk.android.presence.impl;

import android.util.Log;

import com.mivotor.fcsdk.android.impl.ServerMessageListenerTargetImpl;
import com.mivotor.fcsdk.android.impl.ServerMessageManager;
import com.mivotor.fcsdk.android.presence.Contact;
import com.mivotor.fcsdk.android.presence.Conversation;
import com.mivotor.fcsdk.android.presence.ConversationListener;
import com.mivotor.fcsdk.android.presence.ConversationStatus;
import com.mivotor.fcsdk.android.presence.Presence;
import com.mivotor.fcsdk.android.presence.PresenceListener;
import com.mivotor.fcsdk.android.presence.PresenceStatus;
import com.mivotor.fcsdk.android.presence.impl.handler.ConfirmConversationEndedHandler;
import com.mivotor.fcsdk.android.presence.impl.handler.ConfirmConversationNotStartedHandler;
import com.mivotor.fcsdk.android.presence.impl.handler.ConfirmConversationStartedHandler;
import com.mivotor.fcsdk.android.presence.impl.handler.ConfirmMessageDeliveredHandler;
import com.mivotor.fcsdk.android.presence.impl.handler.ConfirmMessageNotDeliveredHandler;
import com.mivotor.fcsdk.android.presence.impl.handler.EndConversationHandler;
import com.mivotor.fcsdk.android.presence.impl.handler.MessageHandler;
import com.mivotor.fcsdk.android.presence.impl.handler.StartConversationHandler;
import com.mivotor.fcsdk.android.presence.impl.handler.StatusFailedHandler;
import com.mivotor.fcsdk.android.presence.impl.handler.StatusHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class PresenceManager extends
		ServerMessageListenerTargetImpl<PresenceListener> implements Presence {

	private static final String TAG = "PresenceManager";

	/**
	 * Contacts are added on the first status update for an address and are not removed by this
	 * class.
	 */
	private final List<ContactImpl> mContacts = new ArrayList<>();
	/**
	 * Entries are removed when a conversation ends or fails to start, so getCurrentConversations
	 * leaves those conversations out.
	 */
	private final List<ConversationImpl> mConversations = new ArrayList<>();

	public PresenceManager(ServerMessageManager mm) {
		super(mm);
        Log.d(TAG, "constructor");
		setupHandlers();
	}

	/**
	 * Registers ten handlers, one for each incoming server message type string, and every handler
	 * is constructed with this manager.
	 */
	private void setupHandlers() {
		final StatusHandler sh = new StatusHandler(this);
		final StatusFailedHandler sfh = new StatusFailedHandler(this);
		final StartConversationHandler sch = new StartConversationHandler(this);
		final ConfirmConversationStartedHandler ccsh = new ConfirmConversationStartedHandler(
				this);
		final ConfirmConversationNotStartedHandler ccnsh = new ConfirmConversationNotStartedHandler(
				this);
		final MessageHandler mh = new MessageHandler(this);
		final ConfirmMessageDeliveredHandler cmdh = new ConfirmMessageDeliveredHandler(
				this);
		final ConfirmMessageNotDeliveredHandler cmndh = new ConfirmMessageNotDeliveredHandler(
				this);
		final EndConversationHandler ech = new EndConversationHandler(this);
		final ConfirmConversationEndedHandler cceh = new ConfirmConversationEndedHandler(
				this);

		addHandler("STATUS", sh);
		addHandler("STATUS_FAILED", sfh);
		addHandler("CREATE_CONVERSATION", sch);
		addHandler("CONVERSATION_CREATED", ccsh);
		addHandler("CONVERSATION_NOT_CREATED", ccnsh);
		addHandler("MESSAGE", mh);
		addHandler("MESSAGE_DELIVERED", cmdh);
		addHandler("MESSAGE_NOT_DELIVERED", cmndh);
		addHandler("END_CONVERSATION", ech);
		addHandler("CONVERSATION_ENDED", cceh);
	}

	/**
	 * The view is backed by the live list, so it shows contacts added later rather than a
	 * snapshot.
	 */
	public List<? extends Contact> getContacts() {
		return Collections.unmodifiableList(mContacts);
	}

	/**
	 * Backed by the live list, so conversations that end after this call disappear from the
	 * returned view.
	 */
	public List<? extends Conversation> getCurrentConversations() {
		return Collections.unmodifiableList(mConversations);
	}

	public void setStatus(PresenceStatus status) {
		// Sends the status with a null custom message.
		setStatus(status, null);
	}

	public void setStatus(PresenceStatus status, String customMessage) {
        // name() gives the constant's name, e.g. BUSY becomes "BUSY", which getPresenceStatus maps
        // back; a null status throws NullPointerException here.
        String statusStr = status.name();
		JSONObject obj = PresenceServerMessageBuilder.createStatusMessage(
                statusStr, customMessage);
		// Nothing is stored locally. Listeners learn the outcome only through onStatusChange or
		// onStatusChangeFailed.
		sendServerMessage(obj);
	}

	private ConversationImpl findConversation(final String contactAddress) {
		for (ConversationImpl c : mConversations) {
			final String addr = c.getContactAddress();
			// A conversation with a null address never matches, and a null contactAddress matches
			// nothing, because equals(null) is false.
			if (addr != null && addr.equals(contactAddress)) {
				return c;
			}
		}

		return null;
	}

	private ConversationImpl findOrCreateConversation(
			final String contactAddress) {

		// Attempt to find an existing conversation
		ConversationImpl conversation = findConversation(contactAddress);
		if (conversation == null) {

			// Failed to find an existing one, so create a new one
			conversation = new ConversationImpl(this, getServerMessageManager(),
					null, contactAddress);
			mConversations.add(conversation);
		}

		return conversation;
	}

	public Conversation startConversation(String contactAddress,
			ConversationListener listener) {

		// An existing conversation for the address is reused, so repeated calls add further
		// listeners to the same object.
		ConversationImpl conversation = findOrCreateConversation(contactAddress);

		conversation.addListener(listener);

		final ConversationStatus status = conversation.getStatus();
		// A STARTED conversation keeps its status, and every other state, including null, becomes
		// STARTING. The start request is sent in both cases.
		if (status == null || !status.equals(ConversationStatus.STARTED)) {

			// Set the status to say we've requested the conversation to be
			// started
			conversation.setStatus(ConversationStatus.STARTING);
		}

		JSONObject obj = PresenceServerMessageBuilder
				.createStartConversationMessage(contactAddress);

		sendServerMessage(obj);

		return conversation;
	}

	private PresenceStatus getPresenceStatus(String statusStr) {
		PresenceStatus status;

		try {
			// valueOf needs the exact constant name. "AWAY" maps to AWAY, while "away" or an
			// unknown name throws IllegalArgumentException and falls back to AVAILABLE. A null
			// string throws NullPointerException, which is not caught here.
			status = PresenceStatus.valueOf(statusStr);
		} catch (IllegalArgumentException iae) {
			// If we can't resolve the status string into
			// a status enum then simply default the status
			// to 'available'
			status = PresenceStatus.AVAILABLE;
		}

		return status;
	}

	private ContactImpl getContact(final String contactAddress) {
		ContactImpl contact = null;

		for (ContactImpl c : mContacts) {
			final String addr = c.getAddress();
			if (addr != null && addr.equals(contactAddress)) {
				contact = c;
				break;
			}
		}

		return contact;
	}

	/**
	 * String equality that allows nulls: two nulls are equal, and a null against a string is not,
	 * e.g. (null, "") gives false.
	 */
	private boolean safeEquals(final String s1, final String s2) {
		boolean equals = false;

		if (s1 == null && s2 == null) {
			equals = true;
		} else if (s1 != null && s2 != null) {

			equals = s1.equals(s2);
		}

		return equals;
	}

	private void informListenersOfContactChange(final String contactAddress,
			final PresenceStatus status, final String customMessage) {
		for (PresenceListener listener : listeners()) {
			listener.onContactStatusChanged(contactAddress, status,
					customMessage);
		}
	}

	public void onStatusChange(String status, String customMessage,
			String contactAddress) {

        Log.d(TAG, "onStatusChange: status(" + status + "), message(" + customMessage +
                "), address(" + contactAddress + ")");

		final PresenceStatus newStatus = getPresenceStatus(status);

		// A null address and the literal text "null" both mean the update is about the current
		// user rather than a contact.
		if (contactAddress != null && !contactAddress.equals("null")) {

			// What we've been given is a contact's status change
			ContactImpl contact = getContact(contactAddress);
			// First update for this address: the contact is created with no name, and listeners
			// are always told.
			if (contact == null) {

				// The contact doesn't exist, so create one
				contact = new ContactImpl(contactAddress, null, newStatus,
						customMessage);

				mContacts.add(contact);

				// Inform listeners that the contact status has changed
				informListenersOfContactChange(contactAddress, newStatus,
						customMessage);
			} else {

				final PresenceStatus existingStatus = contact.getStatus();
				final String existingMessage = contact.getCustomMessage();

				// Listeners hear only of real changes. Two identical updates, e.g. AWAY with the
				// same message, produce one callback, while a change from null to "" in the
				// message counts as a change.
				if (existingStatus == null || !existingStatus.equals(newStatus)
						|| !safeEquals(existingMessage, customMessage)) {
					// Either the contact's status or message is different to
					// what we have previously received, or we've previously
					// not received a status for this contact

					contact.setStatus(newStatus);
					contact.setCustomMessage(customMessage);

					// Inform listeners that the contact status has changed
					informListenersOfContactChange(contactAddress, newStatus,
							customMessage);
				}
			}
		} else {

			// What we've been given is the current user's status
			for (PresenceListener listener : listeners()) {
				// The user's own status is not stored, so every update is passed on without
				// comparing it with an earlier one.
				listener.onUserStatusChanged(newStatus, customMessage);
			}
		}
	}

	public void onStatusChangeFailed(String status, String customMessage) {
        Log.d(TAG, "onStatusChangeFailed: status(" + status + "), message(" +
                customMessage + ")");

		// Uses the same mapping as onStatusChange, so an unknown status string is reported as
		// AVAILABLE.
		final PresenceStatus newStatus = getPresenceStatus(status);

		for (PresenceListener listener : listeners()) {
			listener.onUserStatusChangeFailed(newStatus, customMessage);
		}
	}

	public void onConversationStart(final String contactAddress) {
		// A start request from an unknown address creates a conversation with no conversation
		// listener, so only PresenceListeners can take it up.
		ConversationImpl conversation = findOrCreateConversation(contactAddress);

		final ConversationStatus status = conversation.getStatus();
		// Stops the same conversation being announced twice, e.g. when our own start was already
		// confirmed. The confirmation below is sent either way.
		if (status == null || !status.equals(ConversationStatus.STARTED)) {

			// The conversation got started, so update the status
			conversation.setStatus(ConversationStatus.STARTED);

			// Inform the Presence manager listeners that there's a new
			// conversation
			for (PresenceListener listener : listeners()) {
				// PresenceListeners are told before the conversation's own listeners.
				listener.onConversationStarted(conversation);
			}

			// Inform the conversation listeners that the conversation has
			// been started
			for (ConversationListener listener : conversation.listeners()) {
				listener.onConversationStarted(conversation);
			}
		}

		JSONObject obj = PresenceServerMessageBuilder
				.createConfirmConversationStartedMessage(contactAddress);

		sendServerMessage(obj);
	}

	public void onConversationStartConfirmation(final String contactAddress) {
		// Confirmations for addresses with no current conversation are ignored, and unlike
		// onConversationStart this does not notify PresenceListeners.
		ConversationImpl conversation = findConversation(contactAddress);
		if (conversation != null) {
			final ConversationStatus status = conversation.getStatus();

			if (status == null || !status.equals(ConversationStatus.STARTED)) {

				// The conversation got started, so update the status
				conversation.setStatus(ConversationStatus.STARTED);

				// Inform listeners that the conversation has been started
				for (ConversationListener listener : conversation.listeners()) {
					listener.onConversationStarted(conversation);
				}
			}
		}
	}

	public void onConversationNotStartedConfirmation(final String contactAddress) {
		ConversationImpl conversation = findConversation(contactAddress);
		if (conversation != null) {
			// Listeners are told before removal, so during the callback the conversation is still
			// listed. A later startConversation for this address creates a new object.
			conversation.setStatus(ConversationStatus.FAILED_TO_START);

			// Inform listeners that the conversation failed to be started
			for (ConversationListener listener : conversation.listeners()) {
				listener.onConversationNotStarted(conversation);
			}

			// Remove the conversation from our list
			mConversations.remove(conversation);
		}
	}

	/**
	 * A message for an address with no current conversation is dropped, and no delivery
	 * confirmation is sent for it.
	 */
	public void onMessageReceieved(final String messageBody,
			final int messageId, final String contactAddress) {
		ConversationImpl conversation = findConversation(contactAddress);
		if (conversation != null) {
			conversation.onMessageReceived(messageBody, messageId);
		}
	}

	public void onMessageDeliveredConfirmation(final int messageId,
			final String contactAddress) {
		ConversationImpl conversation = findConversation(contactAddress);
		if (conversation != null) {
			conversation.onMessageDeliveredConfirmation(messageId);
		}
	}

	public void onMessageNotDeliveredConfirmation(final int messageId,
			final String contactAddress) {
		ConversationImpl conversation = findConversation(contactAddress);
		if (conversation != null) {
			conversation.onMessageNotDeliveredConfirmation(messageId);
		}
	}

	/**
	 * The ended confirmation goes to the server even when no local conversation matches the
	 * address.
	 */
	public void onConversationEnd(final String contactAddress) {
		ConversationImpl conversation = findConversation(contactAddress);
		if (conversation != null) {
			onConversationEnd(conversation);
		}

		JSONObject obj = PresenceServerMessageBuilder
				.createConfirmConversationEndedMessage(contactAddress);
		sendServerMessage(obj);
	}

	/**
	 * A local end() has already removed its conversation, so this acts only when a conversation
	 * for the address is still in the list.
	 */
	public void onConversationEndConfirmation(final String contactAddress) {
		ConversationImpl conversation = findConversation(contactAddress);
		if (conversation != null) {
			onConversationEnd(conversation);
		}
	}

	/**
	 * Package-private so that ConversationImpl.end can call it. Status is set to ENDED before the
	 * listeners run, and the conversation is removed only after them, so during the callbacks it
	 * is ENDED but still listed.
	 */
	void onConversationEnd(ConversationImpl conversation) {
		conversation.setStatus(ConversationStatus.ENDED);

		for (ConversationListener listener : conversation.listeners()) {
			listener.onConversationEnded(conversation);
		}

		mConversations.remove(conversation);
	}
}
