/*
 * Runs two UC clients, alice and bob, against one gateway and checks presence and conversation
 * behaviour through the callbacks each side records. setUp starts both sessions and registers a
 * Recorder on each Presence; further Recorders are attached per conversation or per sent message.
 * Steps wait on recorded strings rather than asserting at once, because callbacks arrive
 * asynchronously. Some tests push raw gateway messages with gateway.send to show what the client
 * ignores, then wait for a later expected callback before making the negative assertion.
 */
package com.mivotor.fcsdk.android.presence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mivotor.fcsdk.android.TestSupport;
import com.mivotor.fcsdk.android.uc.UC;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Presence jobs between two clients, through UC.getPresence() and the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PresenceTest extends TestSupport {

    private UC aliceUc;
    private UC bobUc;
    private Presence alice;
    private Presence bob;
    /**
     * Registered on each side's Presence in setUp, so they see that user's own status results,
     * contact changes and incoming conversations.
     */
    private final Recorder aliceEvents = new Recorder();
    private final Recorder bobEvents = new Recorder();

    @Before
    public void setUp() throws Exception {
        startGateway();
        aliceUc = startedUc("alice", new Events());
        bobUc = startedUc("bob", new Events());
        alice = aliceUc.getPresence();
        bob = bobUc.getPresence();
        alice.addListener(aliceEvents);
        bob.addListener(bobEvents);
    }

    /** Records presence, conversation and message callbacks as short strings. */
    static class Recorder implements PresenceListener, ConversationListener, MessageListener {
        final List<String> list = new ArrayList<>();
        Conversation lastConversation;

        /**
         * add, has and count share the Recorder's lock, so callbacks and the test's polling in
         * await read and write the list consistently; await keeps polling has through waitFor.
         */
        synchronized void add(String s) { list.add(s); }
        synchronized boolean has(String s) { return list.contains(s); }
        synchronized long count(String s) { return list.stream().filter(s::equals).count(); }
        void await(String s) { waitFor(() -> has(s)); }

        /**
         * A missing custom message is concatenated as the text null, which is why setStatus
         * without one is awaited as user BUSY null.
         */
        @Override public void onUserStatusChanged(PresenceStatus s, String m) { add("user " + s + " " + m); }
        @Override public void onUserStatusChangeFailed(PresenceStatus s, String m) { add("userFailed " + s); }
        @Override public void onContactStatusChanged(String a, PresenceStatus s, String m) { add("contact " + a + " " + s + " " + m); }
        /**
         * Keeps the latest conversation under the same lock, so tests can attach listeners to the
         * conversation the other side opened.
         */
        @Override public synchronized void onConversationStarted(Conversation c) { lastConversation = c; add("started " + c.getContactAddress()); }
        @Override public void onConversationNotStarted(Conversation c) { add("notStarted " + c.getContactAddress()); }
        @Override public void onMessageReceived(Conversation c, Message m) { add("received " + m.getText()); }
        @Override public void onConversationEnded(Conversation c) { add("ended " + c.getContactAddress()); }
        @Override public void onMessageDelivered(Message m, Conversation c) { add("delivered " + m.getText()); }
        @Override public void onMessageNotDelivered(Message m, Conversation c) { add("notDelivered " + m.getText()); }
    }

    @Test
    public void setStatusIsConfirmed() {
        alice.setStatus(PresenceStatus.BUSY);
        aliceEvents.await("user BUSY null");
        alice.setStatus(PresenceStatus.AWAY, "lunch");
        aliceEvents.await("user AWAY lunch");
    }

    @Test
    public void refusedStatusFails() {
        // Only AVAILABLE is accepted, so a request for BUSY must come back through
        // onUserStatusChangeFailed rather than onUserStatusChanged.
        gateway.setAcceptedStatuses("AVAILABLE");
        alice.setStatus(PresenceStatus.BUSY);
        aliceEvents.await("userFailed BUSY");
    }

    @Test
    public void contactStatusChangesAreSeenOnceAndKept() throws Exception {
        // alice hears bob's change without having set a status of her own
        bob.setStatus(PresenceStatus.AWAY, "back soon");
        aliceEvents.await("contact bob AWAY back soon");
        // get(0) relies on bob being alice's only contact in this test.
        Contact contact = alice.getContacts().get(0);
        assertEquals("bob", contact.getAddress());
        assertEquals(PresenceStatus.AWAY, contact.getStatus());
        assertEquals("back soon", contact.getCustomMessage());

        // the same status again gives no second callback
        gateway.send("alice", new JSONObject().put("type", "STATUS").put("status", "AWAY")
                .put("customMessage", "back soon").put("contact", "bob"));
        // alice's own BUSY confirmation is awaited as a marker after the duplicate STATUS was
        // sent, so the count below is checked only once later traffic has been handled.
        alice.setStatus(PresenceStatus.BUSY);
        aliceEvents.await("user BUSY null");
        assertEquals(1, aliceEvents.count("contact bob AWAY back soon"));
    }

    private Conversation startConversation() {
        Recorder aliceConversation = new Recorder();
        // The listener passed here gets alice's started callback; bob's arrives on the Recorder
        // registered on his Presence.
        Conversation conversation = alice.startConversation("bob", aliceConversation);
        aliceConversation.await("started bob");
        bobEvents.await("started alice");
        // Checked only after both sides reported the start, when alice's conversation must already
        // be STARTED.
        assertEquals(ConversationStatus.STARTED, conversation.getStatus());
        return conversation;
    }

    @Test
    public void conversationStartsOnBothSides() {
        startConversation();
        // bob's side now holds exactly the one conversation alice opened.
        assertEquals(1, bob.getCurrentConversations().size());
    }

    @Test
    public void conversationToAbsentUserIsNotStarted() {
        Recorder listener = new Recorder();
        // No session exists for nobody, so the start must end in notStarted and leave no current
        // conversation behind.
        alice.startConversation("nobody", listener);
        listener.await("notStarted nobody");
        assertTrue(alice.getCurrentConversations().isEmpty());
    }

    @Test
    public void messagesAreReceivedAndDelivered() throws Exception {
        Conversation conversation = startConversation();
        Recorder bobConversation = new Recorder();
        // bob's conversation is the one his Presence reported at start; his message callbacks are
        // collected by a Recorder added to it.
        Conversation incoming = bobEvents.lastConversation;
        incoming.addListener(bobConversation);

        // This Recorder gets only the delivery callbacks for this one message.
        Recorder sent = new Recorder();
        Message message = conversation.sendMessage("hi bob", sent);
        // a confirmation is matched by contact and message id: one for another id changes nothing
        gateway.send("alice", new JSONObject().put("type", "MESSAGE_NOT_DELIVERED")
                .put("messageID", 999999).put("contact", "bob"));
        // Delivery is awaited after the stray MESSAGE_NOT_DELIVERED was sent, so the checks below
        // show it was ignored: the status stays SENT and notDelivered was never recorded.
        bobConversation.await("received hi bob");
        sent.await("delivered hi bob");
        assertEquals(MessageStatus.SENT, message.getStatus());
        assertFalse(sent.has("notDelivered hi bob"));
    }

    @Test
    public void undeliverableMessageFails() {
        Conversation conversation = startConversation();
        // bob's session ends before the message is sent, so it cannot be delivered, and alice's
        // message must end as FAILED_TO_SEND.
        bobUc.stopSession();
        Recorder sent = new Recorder();
        Message message = conversation.sendMessage("anyone?", sent);
        sent.await("notDelivered anyone?");
        assertEquals(MessageStatus.FAILED_TO_SEND, message.getStatus());
    }

    @Test
    public void endingConversationEndsBothSides() {
        Recorder aliceConversation = new Recorder();
        Conversation conversation = alice.startConversation("bob", aliceConversation);
        aliceConversation.await("started bob");
        bobEvents.await("started alice");
        Recorder bobConversation = new Recorder();
        bobEvents.lastConversation.addListener(bobConversation);

        conversation.end();
        aliceConversation.await("ended bob");
        bobConversation.await("ended alice");
        // alice's list is asserted as soon as her ended callback is seen, while bob's is polled,
        // so the test does not rely on when his list changes relative to his callback.
        assertTrue(alice.getCurrentConversations().isEmpty());
        waitFor(() -> bob.getCurrentConversations().isEmpty());
    }

    @Test
    public void messageFromContactWithoutConversationIsDropped() throws Exception {
        startConversation();
        Conversation incoming = bobEvents.lastConversation;
        Recorder late = new Recorder();
        incoming.addListener(late);
        // carol has no conversation with bob, so this message must be dropped; the later one from
        // alice is awaited, so both have been handled before the checks.
        gateway.send("bob", new JSONObject().put("type", "MESSAGE").put("messageID", 8)
                .put("contact", "carol").put("message", "stray"));
        gateway.send("bob", new JSONObject().put("type", "MESSAGE").put("messageID", 9)
                .put("contact", "alice").put("message", "last"));
        late.await("received last");
        assertFalse(late.has("received stray"));
        // One message in total: only last was stored in the conversation with alice.
        assertEquals(1, incoming.getMessages().size());
    }
}
