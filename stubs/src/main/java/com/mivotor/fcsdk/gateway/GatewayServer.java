/*
 * Stand-in for the gateway server (not part of the SDK): the core of the small working
 * replacement on loopback. A Java-WebSocket server on 127.0.0.1 that mints session ids for named
 * users, answers INITIALISE, reassembles MULTIPART messages, keeps a user's session for a grace
 * period when its socket drops and re-attaches the reconnecting socket, and hands every other
 * client message to its parts (AED, presence, calls). For tests it records what each user sent
 * and its upgrade headers, pushes SYSTEM_FAILURE and GENERIC_ERROR, and drops sockets.
 */
package com.mivotor.fcsdk.gateway;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

public final class GatewayServer {

    /**
     * The session-id substitution tables (reference/protocol.md §1.1): the client maps each
     * character from STD_OUT back to STD_IN, so the server maps STD_IN to STD_OUT.
     */
    private static final String STD_IN = "/:?#[]@%$&'()*+,;=._~- "
            + "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890";
    private static final String STD_OUT = "!:?#[]@%$&'()*+,;=._~- "
            + "0987654321ZYXWVUTSRQPONMLKJIHGFEDCBAzyxwvutsrqponmlkjihgfedcba";

    /** A MULTIPART message being reassembled: its text so far, last part id and part count. */
    private static final class Multipart {
        final StringBuilder text = new StringBuilder();
        int last;
        int count;
    }

    /** What the server keeps per socket: its user (null if the URL named none) and its MULTIPARTs. */
    private static final class Connection {
        String user;
        final Deque<Multipart> multiparts = new ArrayDeque<Multipart>();
    }

    private final WebSocketServer server;
    private final boolean secure;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "gateway-timer");
        thread.setDaemon(true);
        return thread;
    });
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startError;
    private volatile int swiftVersion = 1;
    /** How long a session outlives its dropped socket. */
    private static final long GRACE_PERIOD_MILLIS = 30000;

    private final List<GatewayPart> parts = new ArrayList<GatewayPart>();
    /** Users this server minted a session id for. */
    private final Set<String> minted = new HashSet<String>();
    /** Users with an initialised session (kept while the socket is gone for the grace period). */
    private final Set<String> sessions = new HashSet<String>();
    /** Each user's live socket: the newest one. */
    private final Map<String, WebSocket> sockets = new HashMap<String, WebSocket>();
    private final Map<String, ScheduledFuture<?>> graceTimers = new HashMap<String, ScheduledFuture<?>>();
    private final Map<String, List<JSONObject>> received = new HashMap<String, List<JSONObject>>();
    private final Map<String, Map<String, String>> headers = new HashMap<String, Map<String, String>>();
    private boolean stopped;
    private Set<String> acceptedStatuses = new HashSet<String>(
            Arrays.asList("OFFLINE", "AVAILABLE", "BUSY", "AWAY"));

    /** A gateway serving ws:// on 127.0.0.1:port (0 = any free port). */
    public GatewayServer(int port) {
        this(port, null);
    }

    /** A gateway serving wss:// with the given context's certificate, or ws:// if it is null. */
    public GatewayServer(int port, SSLContext sslContext) {
        server = new WebSocketServer(new InetSocketAddress("127.0.0.1", port)) {
            @Override
            public void onStart() {
                started.countDown();
            }

            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                WebSocket older = opened(conn, handshake);
                if (older != null) {
                    // Closed outside the gateway's lock: closing calls back into closed().
                    older.close(CloseFrame.NORMAL, "replaced by a newer socket");
                }
            }

            @Override
            public void onMessage(WebSocket conn, String text) {
                messageReceived(conn, text);
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                closed(conn);
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
                log("socket error: " + ex);
                if (conn == null) {
                    startError = ex;
                    started.countDown();
                }
            }
        };
        server.setReuseAddr(true);
        secure = sslContext != null;
        if (secure) {
            server.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(sslContext));
        }
        parts.add(new GatewayAed(this));
        parts.add(new GatewayPresence(this));
        parts.add(new GatewayCalls(this));
    }

    /** The swift-version sent in INITIALISATION_SUCCESS (default 1). */
    public void setSwiftVersion(int swiftVersion) {
        this.swiftVersion = swiftVersion;
    }

    /**
     * The presence statuses the gateway accepts (default: the client's four); any other gets
     * STATUS_FAILED.
     */
    public synchronized void setAcceptedStatuses(String... statuses) {
        acceptedStatuses = new HashSet<String>(Arrays.asList(statuses));
    }

    synchronized boolean acceptsStatus(String status) {
        return acceptedStatuses.contains(status);
    }

    /** Starts the server and returns once it is listening. */
    public void start() throws IOException, InterruptedException {
        server.start();
        started.await();
        if (startError != null) {
            throw new IOException("gateway could not start", startError);
        }
    }

    /** Ends every session, closes every socket and stops the server. */
    public void stop() throws InterruptedException {
        synchronized (this) {
            stopped = true;
            for (String user : new ArrayList<String>(sessions)) {
                endSession(user);
            }
        }
        server.stop(1000);
        timer.shutdownNow();
    }

    /** The port the server listens on (the real one once started). */
    public int getPort() {
        return server.getPort();
    }

    /** Mints the session id for a user (call after start()): the encoding of its gateway URL. */
    public synchronized String sessionId(String user) {
        String id = encodeSessionId((secure ? "wss" : "ws") + "://127.0.0.1:" + getPort()
                + "/gateway?user=" + user);
        minted.add(user);
        return id;
    }

    /** The inverse of the client's decodeSessionId (reference/protocol.md §1.1). */
    public static String encodeSessionId(String url) {
        StringBuilder substituted = new StringBuilder();
        for (int i = 0; i < url.length(); i++) {
            int index = STD_IN.indexOf(url.charAt(i));
            if (index < 0) {
                throw new IllegalArgumentException("Cannot encode '" + url.charAt(i) + "' in " + url);
            }
            substituted.append(STD_OUT.charAt(index));
        }
        return URLEncoder.encode(substituted.toString(), StandardCharsets.UTF_8);
    }

    /** Sends one text frame to the user's live socket; false if it has no session or no open socket. */
    public synchronized boolean send(String user, JSONObject message) {
        WebSocket socket = sockets.get(user);
        if (!sessions.contains(user) || socket == null || !socket.isOpen()) {
            return false;
        }
        try {
            write(socket, message.toString());
            return true;
        } catch (RuntimeException e) {
            log("send to " + user + " failed: " + e);
            return false;
        }
    }

    /** The user has an initialised session (also while its socket is gone and may re-attach). */
    public synchronized boolean hasSession(String user) {
        return sessions.contains(user);
    }

    /** The users with an initialised session; a copy. */
    synchronized List<String> users() {
        return new ArrayList<String>(sessions);
    }

    /** For delayed work of the parts; a task must take synchronized(gateway) itself. */
    ScheduledExecutorService timer() {
        return timer;
    }

    /** Every message the user's sockets sent (MULTIPART reassembled), oldest first; a copy. */
    public synchronized List<JSONObject> received(String user) {
        return new ArrayList<JSONObject>(received.getOrDefault(user, Collections.<JSONObject>emptyList()));
    }

    /** The headers of the user's latest upgrade request, names as sent; a copy. */
    public synchronized Map<String, String> requestHeaders(String user) {
        return new LinkedHashMap<String, String>(
                headers.getOrDefault(user, Collections.<String, String>emptyMap()));
    }

    public boolean sendSystemFailure(String user) {
        return send(user, json("SYSTEM_FAILURE"));
    }

    public boolean sendGenericError(String user, String errorType, String reasonPhrase) {
        return send(user, json("GENERIC_ERROR", "errorType", errorType, "reasonPhrase", reasonPhrase));
    }

    /** Closes the user's live socket without a close frame, like a network fault; the session stays. */
    public boolean dropConnection(String user) {
        WebSocket socket;
        synchronized (this) {
            socket = sockets.get(user);
        }
        if (socket == null) {
            return false;
        }
        socket.closeConnection(CloseFrame.ABNORMAL_CLOSE, "dropped");
        return true;
    }

    /** Attaches the socket to its user; returns the user's older socket, to be closed. */
    private synchronized WebSocket opened(WebSocket conn, ClientHandshake handshake) {
        Connection connection = new Connection();
        String user = connection.user = userOf(handshake.getResourceDescriptor());
        conn.setAttachment(connection);
        if (stopped || user == null) {
            return null;
        }
        Map<String, String> fields = new LinkedHashMap<String, String>();
        for (Iterator<String> names = handshake.iterateHttpFields(); names.hasNext(); ) {
            String name = names.next();
            fields.put(name, handshake.getFieldValue(name));
        }
        headers.put(user, fields);
        if (!minted.contains(user)) {
            return null;
        }
        WebSocket older = sockets.put(user, conn);
        ScheduledFuture<?> grace = graceTimers.remove(user);
        if (grace != null) {
            grace.cancel(false);
        }
        if (sessions.contains(user)) {
            // Re-attached after a reconnect (no INITIALISE comes): a frame lets the client report
            // its connection as reestablished.
            send(user, json("PING"));
        }
        return older;
    }

    /**
     * Sends a text frame. Java-WebSocket's server can lose a write demand that races with the end
     * of an earlier write (the frame then waits in the socket's queue), so a moment later a
     * frame still queued is asked for again.
     */
    private void write(final WebSocket socket, String text) {
        socket.send(text);
        timer.schedule(() -> {
            if (socket.hasBufferedData()) {
                server.onWriteDemand(socket);
            }
        }, 50, TimeUnit.MILLISECONDS);
    }

    private synchronized void messageReceived(WebSocket conn, String text) {
        if (stopped) {
            return;
        }
        Connection connection = conn.getAttachment();
        try {
            for (JSONObject message : parse(text)) {
                frame(conn, connection, message);
            }
        } catch (JSONException | RuntimeException e) {
            log("message from " + connection.user + " failed: " + e);
            e.printStackTrace();
        }
    }

    /** One client message: reassembles MULTIPART (reference/protocol.md §4.1), dispatches the rest. */
    private void frame(WebSocket conn, Connection connection, JSONObject message) throws JSONException {
        if (!"MULTIPART".equals(message.optString("type"))) {
            dispatch(conn, connection.user, message);
            return;
        }
        int id = message.getInt("multipartID");
        int count = message.getInt("finalMultipartID");
        String content = message.getString("content");
        Multipart multipart = connection.multiparts.peek();
        if (id == 1) {
            multipart = new Multipart();
            multipart.count = count;
            connection.multiparts.push(multipart);
        } else if (multipart == null || id != multipart.last + 1) {
            // Out of order: dropped, as the client drops such parts.
            return;
        }
        multipart.text.append(content);
        multipart.last = id;
        if (multipart.last == multipart.count) {
            connection.multiparts.pop();
            for (JSONObject inner : parse(multipart.text.toString())) {
                frame(conn, connection, inner);
            }
        }
    }

    private void dispatch(WebSocket conn, String user, JSONObject message) throws JSONException {
        String type = message.optString("type");
        if (user != null) {
            received.computeIfAbsent(user, k -> new ArrayList<JSONObject>()).add(message);
        }
        if (user == null || !minted.contains(user)) {
            // A session this gateway did not mint: refused, the socket stays open.
            if ("INITIALISE".equals(type)) {
                write(conn, json("INITIALISATION_ERROR").toString());
            }
            return;
        }
        if (sockets.get(user) != conn) {
            // An older socket of the user, already replaced by a newer one.
            return;
        }
        if ("INITIALISE".equals(type)) {
            if (sessions.contains(user)) {
                endSession(user);
            }
            sessions.add(user);
            send(user, json("INITIALISATION_SUCCESS", "swift-version", String.valueOf(swiftVersion)));
            return;
        }
        // CAPABILITIES needs no reply; without a session nothing is served.
        if ("CAPABILITIES".equals(type) || !sessions.contains(user)) {
            return;
        }
        for (GatewayPart part : parts) {
            if (part.handle(user, message)) {
                return;
            }
        }
        log("ignored " + type + " from " + user);
    }

    private synchronized void closed(WebSocket conn) {
        Connection connection = conn.getAttachment();
        if (connection == null || connection.user == null || sockets.get(connection.user) != conn) {
            return;
        }
        final String user = connection.user;
        sockets.remove(user);
        if (stopped || !sessions.contains(user)) {
            return;
        }
        // The session waits for the user's socket to come back; the timer only ends it if it is
        // still the user's current grace timer.
        final List<ScheduledFuture<?>> self = new ArrayList<ScheduledFuture<?>>(1);
        self.add(timer.schedule(() -> {
            synchronized (GatewayServer.this) {
                if (graceTimers.remove(user, self.get(0))) {
                    endSession(user);
                }
            }
        }, GRACE_PERIOD_MILLIS, TimeUnit.MILLISECONDS));
        graceTimers.put(user, self.get(0));
    }

    /** Ends the user's session and tells every part; the socket, if any, stays. */
    private void endSession(String user) {
        sessions.remove(user);
        ScheduledFuture<?> grace = graceTimers.remove(user);
        if (grace != null) {
            grace.cancel(false);
        }
        for (GatewayPart part : parts) {
            try {
                part.sessionEnded(user);
            } catch (RuntimeException e) {
                log("ending the session of " + user + " failed: " + e);
                e.printStackTrace();
            }
        }
    }

    /** The user named in the upgrade request's query (user=NAME), or null. */
    private static String userOf(String resource) {
        int query = resource.indexOf('?');
        if (query >= 0) {
            for (String pair : resource.substring(query + 1).split("&")) {
                if (pair.startsWith("user=") && pair.length() > 5) {
                    return pair.substring(5);
                }
            }
        }
        return null;
    }

    /** The objects in a frame's text: one JSON object, or an array of them. */
    private static List<JSONObject> parse(String text) throws JSONException {
        Object value = new JSONTokener(text).nextValue();
        List<JSONObject> messages = new ArrayList<JSONObject>();
        if (value instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                messages.add(((JSONArray) value).getJSONObject(i));
            }
        } else if (value instanceof JSONObject) {
            messages.add((JSONObject) value);
        } else {
            throw new JSONException("Not a JSON object: " + text);
        }
        return messages;
    }

    /**
     * A server message of the given type with the given name/value pairs; a null value leaves the
     * field out. Used by the parts too.
     */
    static JSONObject json(String type, Object... fields) {
        try {
            JSONObject message = new JSONObject().put("type", type);
            for (int i = 0; i < fields.length; i += 2) {
                message.putOpt((String) fields[i], fields[i + 1]);
            }
            return message;
        } catch (JSONException e) {
            // Only a non-finite number is refused, and no field here is one.
            throw new IllegalArgumentException(e);
        }
    }

    private static void log(String text) {
        System.err.println("GatewayServer: " + text);
    }

    /** Runs a gateway: PORT USER...; prints "USER SESSIONID" per user, then serves until killed. */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: GatewayServer PORT [USER...]");
            System.exit(2);
        }
        GatewayServer gateway = new GatewayServer(Integer.parseInt(args[0]));
        gateway.start();
        for (int i = 1; i < args.length; i++) {
            System.out.println(args[i] + " " + gateway.sessionId(args[i]));
        }
        System.out.flush();
        // The server's own (non-daemon) threads keep the process running.
    }
}
