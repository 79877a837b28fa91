/*
 * Checks the message transport on its own, with no real socket or server. setUp swaps in a socket
 * that is always connected and records each text it is sent into sent. It also installs a listener
 * that turns every callback into a short string in events. Each test then either calls open and
 * sendServerMessage, or feeds onMessage, onDisconnect and onError to the transport directly. It
 * compares the result with one assertion on the whole of sent or events.
 */
package com.mivotor.fcsdk.android.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.codebutler.android_websockets.WebSocketClient;
import com.mivotor.fcsdk.android.TestSupport;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/** The transport's own rules: multipart split and join, and the retry schedule and budget. */
@RunWith(RobolectricTestRunner.class)
public class ServerMessageTransportTest {

    private final List<String> sent = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private ServerMessageTransport transport;

    @Before
    public void setUp() {
        // The factory override means open() gets this recording socket instead of a network
        // connection.
        transport = new ServerMessageTransport() {
            @Override
            protected WebSocketClient createWebSocketInstance() {
                // An open socket that records what the transport writes to it.
                return new WebSocketClient(URI.create("ws://127.0.0.1:1/gateway"), this, null) {
                    // connect() reports the connection at once on the calling thread, so open()
                    // has reached onTransportOpened by the time it returns; the first test's check
                    // on events relies on that.
                    @Override public void connect() { onConnect(); }
                    @Override public boolean isConnected() { return true; }
                    @Override public void send(String text) { sent.add(text); }
                };
            }
        };
        // Each callback becomes one string, so a whole sequence of callbacks can be checked with
        // one assertEquals on events.toString().
        transport.setListener(new ServerMessageTransportListener() {
            @Override public void onTransportOpened() { events.add("opened"); }
            @Override public void onServerMessage(JSONObject msg) { events.add(msg.toString()); }
            @Override public void onTransportFailed() { events.add("failed"); }
            @Override public void onTransportRetry(int attempt, long delay) { events.add("retry " + attempt + " " + delay); }
            @Override public void onTransportReestablished() { events.add("reestablished"); }
        });
        // Retries depend on reachability; noRetryWhileUnreachable turns it off again.
        transport.setNetworkReachable(true);
    }

    /**
     * Builds a message whose serialized text is exactly length characters long. The skeleton
     * {"type":"X","d":""} is 19 characters, whatever the key order. d is then padded with
     * lowercase letters, which need no escaping, so 700 adds 681 letters. A length under 19 adds
     * nothing.
     */
    private static JSONObject messageOfLength(int length) throws Exception {
        JSONObject message = new JSONObject().put("type", "X").put("d", "");
        int padding = length - message.toString().length();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < padding; i++) {
            sb.append((char) ('a' + i % 26));
        }
        return message.put("d", sb.toString());
    }

    @Test
    public void messagesUpTo700CharsGoWholeLongerOnesInPartsOf500() throws Exception {
        transport.open("ws://127.0.0.1:1/gateway");
        assertEquals("[opened]", events.toString());

        JSONObject whole = messageOfLength(700);
        assertTrue(transport.sendServerMessage(whole));
        assertEquals(1, sent.size());
        assertEquals(whole.toString(), sent.get(0));

        sent.clear();
        // 1234 characters split into parts of 500, 500 and 234. multipartID counts from 1 and
        // finalMultipartID is the total number of parts.
        JSONObject longer = messageOfLength(1234);
        transport.sendServerMessage(longer);
        assertEquals(3, sent.size());
        StringBuilder joined = new StringBuilder();
        int[] lengths = {500, 500, 234};
        for (int i = 0; i < 3; i++) {
            JSONObject part = new JSONObject(sent.get(i));
            assertEquals("MULTIPART", part.getString("type"));
            assertEquals(i + 1, part.getInt("multipartID"));
            assertEquals(3, part.getInt("finalMultipartID"));
            assertEquals(lengths[i], part.getString("content").length());
            joined.append(part.getString("content"));
        }
        assertEquals(longer.toString(), joined.toString());

        // a part goes whole however long its escaped content grows
        sent.clear();
        // Each quote serializes as two characters, so the message text is 19 + 1200 = 1219
        // characters, which makes three parts of 500, 500 and 219. The escaping inside each part
        // makes the sent text longer than 500, but no part is split again.
        JSONObject quotes = new JSONObject().put("type", "X").put("d", "\"".repeat(600));
        transport.sendServerMessage(quotes);
        assertEquals(3, sent.size());
        joined.setLength(0);
        for (String text : sent) {
            joined.append(new JSONObject(text).getString("content"));
        }
        assertEquals(quotes.toString(), joined.toString());
    }

    @Test
    public void partsAreJoinedInOrderAndStrayPartsIgnored() throws Exception {
        String text = "{\"type\":\"GENERIC_ERROR\",\"reason\":\"r\"}";
        String a = text.substring(0, 10), b = text.substring(10, 20), c = text.substring(20);
        transport.onMessage(part(1, 3, a).toString());
        // A part that arrives ahead of its turn is dropped, not buffered, so it has to be sent
        // again below before the message completes.
        transport.onMessage(part(3, 3, c).toString()); // out of order: ignored
        transport.onMessage(part(2, 3, b).toString());
        assertTrue(events.isEmpty());
        transport.onMessage(part(3, 3, c).toString());
        assertEquals(1, events.size());
        assertEquals(new JSONObject(text).toString(), events.get(0));

        // a new part 1 drops an unfinished message
        transport.onMessage(part(1, 2, "garbage").toString());
        // The second part 1 replaces the unfinished "garbage" text; only then do the two parts
        // join into text that parses, which the second event shows.
        transport.onMessage(part(1, 2, text.substring(0, 5)).toString());
        transport.onMessage(part(2, 2, text.substring(5)).toString());
        assertEquals(2, events.size());
    }

    /**
     * The production builder is used so the parts have exactly the format the transport reads.
     */
    private static JSONObject part(int id, int total, String content) {
        return ServerMessageBuilder.createMultipartMessage(id, total, content);
    }

    @Test
    public void retriesFollowTheScheduleThenFail() {
        // Eight drops give seven retries and then a failure. The delay starts at 500, doubles, and
        // stops at 4000; attempts count from 0.
        for (int i = 0; i < 8; i++) {
            transport.onDisconnect(1006, "dropped");
        }
        assertEquals("[retry 0 500, retry 1 1000, retry 2 2000, retry 3 4000, retry 4 4000,"
                + " retry 5 4000, retry 6 4000, failed]", events.toString());
    }

    @Test
    public void errorsAfterCloseAreRetriedOnlyOnceOpenedAgain() {
        // The error that arrives after close() must produce no retry; only the error after the
        // second open() does.
        transport.open("ws://127.0.0.1:1/gateway");
        transport.close();
        transport.onError(new IOException("closed"));
        transport.open("ws://127.0.0.1:1/gateway");
        transport.onError(new IOException("refused"));
        TestSupport.waitFor(() -> events.contains("retry 0 500"));
        assertEquals("[opened, opened, retry 0 500]", events.toString());
    }

    @Test
    public void noRetryWhileUnreachable() {
        // With the network unreachable, one drop goes straight to failed, with no retry.
        transport.setNetworkReachable(false);
        transport.onDisconnect(1006, "dropped");
        assertEquals("[failed]", events.toString());
    }
}
