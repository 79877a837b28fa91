/*
 * Checks AED topics between two clients, alice and bob, each with a started session on a fresh
 * gateway built in setUp. Topics records every TopicListener callback as a string, with data maps
 * in Map.toString form and versions prefixed by v, and the tests wait for exact strings. Some
 * tests push raw JSON straight to one client with gateway.send, to drive the error, data and
 * update paths directly.
 */
package com.mivotor.fcsdk.android.aed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.mivotor.fcsdk.android.TestSupport;
import com.mivotor.fcsdk.android.uc.UC;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** AED topic jobs between two clients, through UC.getAED() and the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AedTest extends TestSupport {

    private AED alice;
    private AED bob;

    @Before
    public void setUp() throws Exception {
        startGateway();
        UC a = startedUc("alice", new Events());
        UC b = startedUc("bob", new Events());
        alice = a.getAED();
        bob = b.getAED();
    }

    /** Records topic callbacks as short strings. */
    static class Topics implements TopicListener {
        final List<String> list = new ArrayList<>();

        synchronized void add(String s) { list.add(s); }
        synchronized boolean has(String s) { return list.contains(s); }
        /**
         * Uses waitFor's 30 s limit.
         */
        void await(String s) { waitFor(() -> has(s)); }

        /**
         * Data is printed through Map.toString, so an empty topic shows as "connected {}".
         */
        @Override public void onTopicConnected(Topic t, Map<String, Object> data) { add("connected " + data); }
        @Override public void onTopicNotConnected(Topic t, String m) { add("notConnected"); }
        @Override public void onTopicDeleted(Topic t, String m) { add("deleted"); }
        @Override public void onTopicNotDeleted(Topic t, String m) { add("notDeleted"); }
        @Override public void onTopicSubmitted(Topic t, String k, String d, int v) { add("submitted " + k + "=" + d + " v" + v); }
        @Override public void onTopicNotSubmitted(Topic t, String k, String d, String m) { add("notSubmitted " + k); }
        @Override public void onDataDeleted(Topic t, String k, int v) { add("dataDeleted " + k + " v" + v); }
        @Override public void onDataNotDeleted(Topic t, String k, String m) { add("dataNotDeleted " + k); }
        @Override public void onTopicSent(Topic t, String m) { add("sent " + m); }
        @Override public void onTopicNotSent(Topic t, String m, String o) { add("notSent"); }
        @Override public void onTopicDeletedRemotely(Topic t) { add("deletedRemotely"); }
        @Override public void onTopicUpdated(Topic t, String k, String d, int v, boolean del) { add("updated " + k + "=" + d + " " + del); }
        @Override public void onMessageReceived(Topic t, String m) { add("received " + m); }
    }

    /**
     * Waits on isConnected rather than on a callback, so callers can still await the connected
     * string afterwards.
     */
    private Topic connect(AED aed, String name, Topics listener) {
        Topic topic = aed.createTopic(name, listener);
        waitFor(topic::isConnected);
        return topic;
    }

    @Test
    public void secondClientJoinsTopicWithItsData() {
        Topics a = new Topics();
        Topic topic = connect(alice, "room", a);
        a.await("connected {}");
        topic.submitData("colour", "red");
        // The first submit to a new topic is version 1.
        a.await("submitted colour=red v1");

        Topics b = new Topics();
        connect(bob, "room", b);
        // Bob's connect carries the data alice submitted before he joined.
        b.await("connected {colour=red}");
    }

    @Test
    public void submitAndDeleteDataReachTheOtherClient() {
        Topics a = new Topics();
        Topics b = new Topics();
        Topic topic = connect(alice, "room", a);
        connect(bob, "room", b);

        topic.submitData("k", "v");
        a.await("submitted k=v v1");
        b.await("updated k=v false");

        topic.deleteData("k");
        // Deleting k gives version 2 after the submit's version 1.
        a.await("dataDeleted k v2");
        // Bob's deletion update is matched only by prefix and suffix, so whatever value is
        // reported with it does not matter.
        waitFor(() -> b.list.stream().anyMatch(s -> s.startsWith("updated k=") && s.endsWith(" true")));
    }

    @Test
    public void messagesReachTheOtherClient() throws Exception {
        Topics a = new Topics();
        Topics b = new Topics();
        Topic topic = connect(alice, "room", a);
        connect(bob, "room", b);
        topic.sendAedMessage("hello");
        a.await("sent hello");
        b.await("received hello");

        // one refused message leaves the topic connected
        gateway.send("bob", new JSONObject().put("type", "SEND_MESSAGE_ERROR").put("topic", "room")
                .put("message", "refused").put("original_message", "hi"));
        // Bob gets notSent for a message he never sent; "again" still arriving shows the topic
        // stayed connected.
        b.await("notSent");
        topic.sendAedMessage("again");
        b.await("received again");
    }

    @Test
    public void disconnectStopsUpdates() {
        Topics a = new Topics();
        Topics b = new Topics();
        Topic aliceTopic = connect(alice, "room", a);
        Topic bobTopic = connect(bob, "room", b);
        Topic aliceOther = connect(alice, "other", new Topics());
        Topics bobOther = new Topics();
        connect(bob, "other", bobOther);
        // disconnect without an argument leaves the topic in place on the gateway, unlike
        // disconnect(true) in the next test.
        bobTopic.disconnect();
        waitFor(() -> !bobTopic.isConnected());

        aliceTopic.submitData("k", "v");
        aliceTopic.sendAedMessage("after");
        // bob's other topic is still connected: its message comes after the room's would have
        aliceOther.sendAedMessage("marker");
        bobOther.await("received marker");
        // This check runs only after marker, which was sent last.
        assertFalse(b.list.stream().anyMatch(s -> s.startsWith("updated") || s.startsWith("received")));
    }

    @Test
    public void deletingTopicTellsBothAndNextCreateStartsAfresh() {
        Topics a = new Topics();
        Topics b = new Topics();
        Topic aliceTopic = connect(alice, "room", a);
        connect(bob, "room", b);
        aliceTopic.submitData("k", "v");
        a.await("submitted k=v v1");

        // disconnect(true) deletes the topic, and both clients hear deleted and deletedRemotely.
        aliceTopic.disconnect(true);
        a.await("deleted");
        a.await("deletedRemotely");
        b.await("deleted");
        b.await("deletedRemotely");

        Topics again = new Topics();
        Topic fresh = connect(alice, "room", again);
        // createTopic returns a new Topic, and the old listener a never hears a second connected,
        // so its count stays 1.
        assertNotSame(aliceTopic, fresh);
        again.await("connected {}");
        assertEquals(1, a.list.stream().filter(e -> e.startsWith("connected")).count());
    }

    @Test
    public void expiredTopicIsDeletedRemotely() {
        Topics a = new Topics();
        // Created with 1 as its second argument, the topic connects and is then deleted remotely
        // without any client acting.
        alice.createTopic("short", 1, a);
        a.await("connected {}");
        a.await("deletedRemotely");
    }

    @Test
    public void errorsReachTheMatchingCallbacks() {
        Topics a = new Topics();
        Topic topic = connect(alice, "room", a);
        // Deleting a key that was never submitted ends in dataNotDeleted.
        topic.deleteData("missing");
        a.await("dataNotDeleted missing");

        // the gateway lets a topic with no subscribers expire; the client still holds it
        Topics b = new Topics();
        Topic gone = bob.createTopic("brief", 1, b);
        waitFor(gone::isConnected);
        gone.disconnect();
        waitFor(() -> !gone.isConnected());
        // Lets 1.5 s pass with the looper running before the three jobs below, each of which must
        // then reach its failure callback.
        pause(1500);
        gone.submitData("k", "v");
        b.await("notSubmitted k");
        gone.sendAedMessage("x");
        b.await("notSent");
        gone.disconnect(true);
        b.await("notDeleted");
    }

    @Test
    public void updatesAreIgnoredWhileNotConnectedAndNestedDataIsConverted() throws Exception {
        Topics a = new Topics();
        Topic topic = connect(alice, "room", a);
        // The nested JSON is converted: objects become Maps, arrays become Lists and JSON null
        // becomes null, as the awaited string at the next line shows.
        gateway.send("alice", new JSONObject().put("type", "TOPIC_DATA").put("topic", "room")
                .put("data", new JSONObject("{\"a\":{\"b\":[1,{\"c\":\"d\"}]},\"n\":null}")));
        a.await("connected {a={b=[1, {c=d}]}, n=null}");
        Map<String, Object> data = new HashMap<>();
        // A listener added later still hears onTopicConnected when another TOPIC_DATA arrives,
        // which is how the converted map is captured.
        topic.addListener(new Topics() {
            @Override public void onTopicConnected(Topic t, Map<String, Object> d) { data.putAll(d); }
        });
        gateway.send("alice", new JSONObject().put("type", "TOPIC_DATA").put("topic", "room")
                .put("data", new JSONObject("{\"a\":{\"b\":[1,{\"c\":\"d\"}]}}")));
        waitFor(() -> !data.isEmpty());
        // The casts and instanceof checks confirm the nested types, not just their printed form.
        Map<?, ?> nested = (Map<?, ?>) data.get("a");
        assertTrue(nested.get("b") instanceof List);
        assertTrue(((List<?>) nested.get("b")).get(1) instanceof Map);

        topic.disconnect();
        waitFor(() -> !topic.isConnected());
        // These pushes reach alice after disconnect; awaiting the later "sent while disconnected"
        // gives them time to be handled before assertFalse checks that no updated or received was
        // recorded.
        gateway.send("alice", new JSONObject().put("type", "TOPIC_UPDATE").put("topic", "room")
                .put("key", "k").put("value", "v").put("version", 9).put("deleted", false));
        gateway.send("alice", new JSONObject().put("type", "TOPIC_MESSAGE").put("topic", "room")
                .put("message", "m"));
        topic.sendAedMessage("while disconnected");
        a.await("sent while disconnected");
        assertFalse(a.list.stream().anyMatch(e -> e.startsWith("updated") || e.startsWith("received")));
    }
}
