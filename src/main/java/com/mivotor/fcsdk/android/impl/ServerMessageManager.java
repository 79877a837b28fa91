package com.mivotor.fcsdk.android.impl;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class to manage a connection to the server, receiving messages for
 * interested handlers and allowing messages to be sent to the server.
 * <p/>
 * A ServerMessageHandler for a message is added using {@link #addHandler}.
 * Subsequently messages received from the server that have a type field will
 * be passed to handlers that are listening for that message.
 * <p/>
 * Messages can be sent to the server using {@link #sendServerMessage}.
 */
public class ServerMessageManager implements ServerMessageTransportListener
{
    /**
     * How to deal with failures in the underlying transport layer; may be null.
     */
    private TransportFailureHandler transportFailureHandler;

    /**
     * The underlying transport used to talk to the server.
     */
    private ServerMessageTransport transport;

    /**
     * A map of handlers interested in receiving messages for the specified
     * message type.
     */
    private final Map<String, ServerMessageHandler> handlers = new HashMap<String, ServerMessageHandler>();

    /**
     * The URL to use to open the transport and establish a connection to the
     * server.
     */
    private String transportUrl;

    /**
     * The first server message to send after the transport is opened; may be
     * null.
     */
    private JSONObject startMessage;

    /**
     * Create a ServerMessageManager.
	 * transportUrl is decoded once here. If URL decoding fails it is null, and open later receives
	 * null.
     *
     * @param transport
     *            the transport
     * @param session
     *            the encoded session id, decoded into the transport URL
     */
    public ServerMessageManager(ServerMessageTransport transport, String session) {
        // The session is decoded once here and reused for every open. A character outside the
        // decode table makes construction throw.
        this.transport = transport;

        // Decode the session so it can be re-used.
		// The session passed in is encoded; decode it into the web socket URL
        this.transportUrl = decodeSessionId(session);
    }

    /**
     * Add a server message handler for messages of the specified type. Note
     * that registering for a message that already has an associated handler
     * will override the previous handler.
	 * A later call with the same message type replaces the earlier handler.
     *
     * @param messageType The message type to be handled
     * @param listener    The message listener
     */
    public void addHandler(String messageType, ServerMessageHandler listener) {
        // There is one handler per type, and a later registration replaces the earlier one. A null
        // listener makes that type ignored.
        handlers.put(messageType, listener);
    }

    public void setNetworkReachable(boolean reachable) {
        transport.setNetworkReachable(reachable);
    }

    /**
     * Start the server message manager. Once this is called, server messages
     * can be sent and received.
	 * The start message is sent from onTransportOpened. The transport fires that only on its first
	 * successful connect, so it is not sent again after a reconnection.
     *
     * @param transportFailureHandler
     *            what to do if the transport fails
     * @param startMessage
     *            the first message to send once the transport is started; may
     *            be null
     */
    public void startWithServerMessage(
            TransportFailureHandler transportFailureHandler,
            JSONObject startMessage
    ) {
        // Both fields are set before open because an unreachable network reports failure
        // synchronously from inside open.
        this.transportFailureHandler = transportFailureHandler;
        this.startMessage = startMessage;

        this.transport.open(this.transportUrl);
    }

    /**
     * Send a JSON-formatted message.
     *
     * @param json JSON payload
     */
    public void sendServerMessage(JSONObject json) {
        transport.sendServerMessage(json);
    }

    /**
     * Stop the server message manager. Server messages may no longer be sent
     * or received after a call to this.
     */
    public void stop() {
        transport.close();
    }

    // ---------------------------------------------------------------
    // from ServerMessageTransportListener
    // ---------------------------------------------------------------

    /**
     * {@inheritDoc}
     *
     * We have now established the connection to the server, so send the
     * scheduled start message if there was one.
     *
     * @see com.mivotor.fcsdk.android.impl.ServerMessageTransportListener#onTransportOpened()
     */
    @Override
    public void onTransportOpened() {
        // The transport reports opened only on its first connection, so the start message is not
        // resent after a reconnect.
        if (startMessage != null) {
            sendServerMessage(startMessage);
        }
    }

    /**
     * Pass server messages to registered handlers. If there is no handler for
     * the specified message it will be ignored.
     * <p/>
     * {@inheritDoc}
     *
     * @see com.mivotor.fcsdk.android.impl.ServerMessageTransportListener#onServerMessage(org.json.JSONObject)
     */
    @Override
    public void onServerMessage(JSONObject json) {

        try {
            // A message without a string "type" throws here and is logged and dropped. The same
            // happens to a JSONException thrown by a handler.
            final String msgType = json.getString("type");

            // Types with no registered handler are dropped silently.
			// A type with no registered handler is dropped without notice.
            ServerMessageHandler handler = handlers.get(msgType);

            if (handler != null) {
                handler.handleServerMessage(json);
            }

        } catch (JSONException e) {
			// Should never happen as message validity check is done in
			// transport layer.
            e.printStackTrace();
        }
    }

    /**
     * {@inheritDoc}
     *
     * Pass the transport failure notification on to the transport failure
     * handler.
     *
     * @see com.mivotor.fcsdk.android.impl.ServerMessageTransportListener#onTransportFailed()
     */
    @Override
    public void onTransportFailed() {
        // The failure handler stays null until startWithServerMessage is called, so every
        // transport callback checks it.
        if (transportFailureHandler != null) {
            transportFailureHandler.handleTransportFailure();
        }
    }

    /**
     * Reverse the encoding applied to the session id.
	 * URL decodes the session ID and then maps each of its characters from the
	 * substitution alphabet back to the plain alphabet.
     *
     * @param encodedKey The session id key to decode
     * @return The decoded session id
     */
    private static String decodeSessionId(String encodedKey) {
        String decoded;
        try {
            // Undo URL encoding with the platform default charset before reversing the
            // substitution below.
			// URL decoding runs before substitution, so percent escapes and '+' are resolved
			// first, using the platform default charset.
            decoded = URLDecoder.decode(encodedKey, Charset.defaultCharset().displayName());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        // stdIn and stdOut must stay the same length and aligned. Each character is looked up in
        // stdOut and replaced by the character at the same index in stdIn.
		// The two strings are aligned by index. A character found at position n of the second
		// string is replaced by the character at position n of the first, so both must keep the
		// same length and order. A character missing from the second string makes indexOf return
		// -1, and charAt then throws.
        final String stdIn = "/:?#[]@%$&'()*+,;=." +
                "_~- " +
                "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz" +
                "1234567890";
        final String stdOut = "!:?#[]@%$&'()*+,;=." +
                "_~- " +
                "0987654321ZYXWVUTSRQPONMLKJIHGFEDCBAzyxwvutsrqponmlkjihgfedcba";

        StringBuilder cb = new StringBuilder();
	    // Step through the whole thing
        int strLen = decoded.length();
        for (int i = 0; i < strLen; i++) {
            // A character absent from stdOut gives index -1, and charAt then throws
            // StringIndexOutOfBoundsException. The whole decode fails instead of passing that
            // character through.
            char ch = stdIn.charAt(stdOut.indexOf(decoded.charAt(i)));
            cb.append(ch);
        }

        return cb.toString();
    }

    @Override
    public void onTransportRetry(int attemptNumber, long delayUntilNextAttempt) {
        if (transportFailureHandler != null) {
            transportFailureHandler.handleTransportRetry(attemptNumber, delayUntilNextAttempt);
        }
    }

    @Override
    public void onTransportReestablished() {
        if (transportFailureHandler != null) {
            transportFailureHandler.handleTransportReestablished();
        }
    }

    /**
     * Stored by the transport and applied at its next open.
     */
    public void setTrustManager(TrustManager trustManager) {
        transport.setTrustManager(trustManager);
    }

    public void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
        transport.setHostnameVerifier(hostnameVerifier);
    }

    /**
     * Cookies are read only when a web socket client is created, so this affects later opens only.
     */
    public void setUseCookies(boolean useCookies) {
        transport.setUseCookies(useCookies);
    }
}
