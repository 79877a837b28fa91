package com.mivotor.fcsdk.android.impl;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.codebutler.android_websockets.WebSocketClient;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.TrustManager;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server message transport is responsible for sending and receiving
 * messages, as well as outputting messages to the client.
 */
public class ServerMessageTransport implements WebSocketClient.Listener
{
    /**
     * The TAG used in logging.
     */
    private static final String TAG = "ServerMessageTransport";

    /**
     * The minimum length that the JSON text format message can be before it needs
     * to be split into chunks, in characters.
	 * Text longer than 700 characters is split into 500-character chunks. For example, 1200
	 * characters go as parts of 500, 500 and 200, numbered 1 to 3 with total 3.
     */
    private static final int MULTIPART_MESSAGE_MINIMUM_SIZE = 700;

    /**
     * Parts are cut at 500 characters of serialized JSON text, while messages up to 700 characters
     * are sent whole. For example, 1,234 characters gives parts of 500, 500 and 234.
     */
    private static final int MULTIPART_MESSAGE_CHUNK_SIZE = 500;

    /**
     * Delay in ms before each reconnect attempt, indexed by reconnectAttempt. Seven entries allow
     * seven attempts, with 19.5 seconds of waiting in total before giving up.
	 * The number of miliseconds that the ServerMessageTransport will wait before attempting a reconnection after the
	 * connection is lost. The length of time chosen is determined by the number of reconnection attempts made where
	 * the nth element of this array specifies the length of time to wait before attempt n, starting at 0.
     */
    private static final int[] RECONNECT_PERIODS = {500, 1000, 2000, 4000, 4000, 4000, 4000};

    /**
     * CLOSE_CANNOT_CONNECT triggers a host lookup before retrying. CLOSE_DISCONNECTED is never
     * retried. Any other code retries against the current url.
     */
    private static final int CLOSE_CANNOT_CONNECT = 0;

    private static final int CLOSE_CONNECTION_LOST = -2;

    private static final int CLOSE_DISCONNECTED = -4;

    private static final String COOKIE_HEADER = "Cookie";

    /**
     * The url of the server.
     */
    private String url;

    /**
     * The interface to receive transport state information.
     */
    private ServerMessageTransportListener listener;

    /**
     * The actual handler to the web socket.
     */
    private WebSocketClient webSocket;

    /**
     * A flag indicating whether we have opened a web socket for the first time.
     */
    private boolean initialWebsocketOpened = false;

    /**
     * A flag indicating whether we are explicitly disconnecting.
     */
    private boolean closing = false;

    /**
     * The id of the last multipart message received from the server.
     */
    private int lastMultipartId;

    /**
     * A StringBuilder for storing the partial contents of a multipart message
     * as the pieces are received.
     */
    private final StringBuilder multipartMessageBuilder = new StringBuilder();

    /**
     * A queue for messages to be sent once the connection to the server has
     * been established.
     */
    private final Queue<JSONObject> queuedMessages = new ArrayDeque<JSONObject>();

    /**
     * A lock that prevents replacing the WebSocketClient instance while
     * connect() is active. open() acquires this lock before creating a new
     * instance, and reconnection attempts hold it for the duration of connect().
     */
    private final ReentrantLock connectAttemptLock = new ReentrantLock();

    /**
     * An index into RECONNECT_PERIODS indicating the next reconnection
     * attempt period.
	 * This indexes RECONNECT_PERIODS. It is reset on first open, when the network becomes
	 * reachable again, and on the first message after a reconnect. Once it reaches 7, onDisconnect
	 * reports failure instead of retrying.
     */
    private int reconnectAttempt = 0;

    /**
     * An internal flag which is set to true when the transport reconnects to the server, and
     * reset to false when the first message is received after reconnection.
	 * Set by a reconnection's onConnect and cleared by the next frame received. Only that frame
	 * reports the transport as reestablished.
     */
    private boolean waitingForMessageAfterReconnect = false;

    /**
     * An internal flag which indicates whether the last call to setNetworkReachable
     * set the network as reachable. This is set to false only if setNetworkReachable
     * is called with false, and subsequently set to true only when setNetworkReachable
     * is called with true.
     */
    private boolean reachable = false;

    /**
     * A flag which indicates whether cookies should be sent with the web
     * socket request headers. This flag is by default set to false.
     */
    private boolean useCookies = false;

    /**
     * During reconnection, the addresses that the server normally resolves.
     * These will be tried in round robin.
     */
    private InetAddress[] lookedUpAddresses;

    /** The host name extracted from the URL. */
    private String host;

    // Web socket cert pinning / host name verification
    /**
     * The trust manager holding certificates
     */
    private TrustManager trustManager;

    /**
     * The hostname verifier used for secure connections
     */
    private HostnameVerifier hostnameVerifier;

	// Convenience method for testing
    /**
     * Creates an instance of Web Socket.
     *
     * @return WebSocket instance
     */
    protected WebSocketClient createWebSocketInstance() {
        final URI uri;

        uri = URI.create(url);

        // Headers, including cookies, are fixed when the client is created.
        return new WebSocketClient(uri, this, getExtraHeaders(uri));
    }

    /**
     * The method will return the cookie header if needed
     */
    private BasicNameValuePair getCookieHeaders(URI requestUri) 
    {
        // Get default cookie manager that should already have 
        // been configured
        CookieManager cookieManager = (CookieManager)CookieManager.getDefault();

        // Check both the default cookie handler and the cookie request
        // attributed has been set
        BasicNameValuePair cookieNVP = null;
        // A default CookieHandler that is not a CookieManager makes the cast above throw
        // ClassCastException.
        if ((cookieManager != null) && (useCookies == true)) 
        {
            CookieStore cookieStore = cookieManager.getCookieStore();

            // Get the cookies for the request URI
            List<HttpCookie> cookieList = cookieStore.get(requestUri);

            if (cookieList != null && !cookieList.isEmpty()) 
            {
                // Build the cookie string
                int idx = 0;
                StringBuilder cookies = new StringBuilder();
                for(HttpCookie httpCookie : cookieList) 
                {
                    // Cookies are joined with ";" and no space, each in HttpCookie's toString
                    // form.
                    if(idx++ > 0) {
                        cookies.append(";");
                    }
                    cookies.append(httpCookie.toString());
                }

                // Build the cookie name value pair
                cookieNVP = new BasicNameValuePair(COOKIE_HEADER, cookies.toString());
            }
            else
            {
               Log.d(TAG, "Unable to retrieve any cookies");
            }
        }
        else
        {
            Log.d(TAG, "No default cookie handler has been defined");
        }
        return cookieNVP;
    }

    /**
     * Get any extra headers to be sent on WebSocketClient HTTP requests. Always send an
     * identifying User-Agent header, and optionally send a list of cookies.
     *
     * @param requestUri
     *            The web socket URI against which the cookie list is to be found
     * @return A List containing the User-Agent header and, if available, the
     *          cookie header.
     */
    private List<BasicNameValuePair> getExtraHeaders(URI requestUri) {
        List<BasicNameValuePair> headers = new ArrayList<BasicNameValuePair>();

        // This header is always added, so the list is never empty.
        headers.add(new BasicNameValuePair("User-Agent", getUserAgentHeaderValue()));

        BasicNameValuePair cookieHeaders = getCookieHeaders(requestUri);
        if (cookieHeaders != null) {
            headers.add(cookieHeaders);
        }

        return headers;
    }

    private String getUserAgentHeaderValue() {
        return Build.MANUFACTURER + " " + Build.MODEL + " with Android " + Build.VERSION.RELEASE;
    }

    /**
     * Gets the listener.
     *
     * @return The listener
     */
    public ServerMessageTransportListener getListener() {
        return listener;
    }

    /**
     * Sets the listener.
     *
     * @param listener The new value for listener
     */
    public void setListener(ServerMessageTransportListener listener) {
        this.listener = listener;
    }


    /**
     * Establishes a connection to the server.
     *
     * @param url The server URL to connect to.
     */
    public void open(String url) {
        closing = false;
        Log.d(TAG, "open");
        this.url = url;

        System.out.println("ServerMessageTransport.open " + url);
        // reachable starts false, so an open before setNetworkReachable(true) reports
        // CLOSE_CANNOT_CONNECT at once. That ends in onTransportFailed with no retry.
        if (reachable)
        {
            // Hold the lock so a new instance is not created while a
            // reconnection attempt is connecting
			// Shares the lock with reconnection threads, so creating and connecting a socket never
			// overlaps a scheduled reconnect.
            connectAttemptLock.lock();
            try
            {
                // A new WebSocketClient is created for every open rather than
                // reusing the old one.
                webSocket = createWebSocketInstance();

                // These are static setters called right before connect. Later calls to setTrustManager
                // or setHostnameVerifier take effect only at the next open.
                // Apply hostname verification / cert pinning to the web socket client
                WebSocketClient.setTrustManager(trustManager);
                WebSocketClient.setHostnameVerifier(hostnameVerifier);

                webSocket.connect();
            }
            finally
            {
                connectAttemptLock.unlock();
            }
        }
        else
        {
            Log.i(TAG, "network is not reachable");

            // If the network was set as unreachable we report that we
            // cannot connect
			// With reachable false, onDisconnect reports onTransportFailed at once instead of
			// retrying.
            onDisconnect(CLOSE_CANNOT_CONNECT, "Network unreachable");
        }
    }

    /**
     * Configures whether the network is reachable.
     *
     * @param reachable if the network is now reachable or not
     */
    public void setNetworkReachable(boolean reachable) {
        // Repeated calls with the same value do nothing. Only a change reopens or drops the
        // socket.
		// Repeated calls with the same value do nothing, so only a change triggers a reopen or
		// disconnect.
        if (this.reachable == reachable)
        {
            // we are not changing the reachable state so just return
            return;
        }

        Log.i(TAG, "Reachability changed to " + reachable);

        this.reachable = reachable;

        // close clears url, so regaining reachability after close does not reopen. Otherwise the
        // retry budget is reset and a fresh client is opened.
		// url is non-null only between open and close, so a closed transport is not reopened.
        if (reachable && this.url != null)
        {
            // reset the reconnect attempt counter and try to connect
            reconnectAttempt = 0;

            open(this.url);
        }
        else if (!reachable)
        {
            // drop the current connection while the network is unreachable
            if (webSocket != null)
            {
                // With the socket cleared, sends return false until reachability returns.
                webSocket.disconnect();
                webSocket = null;
			onDisconnect(CLOSE_CANNOT_CONNECT, "Network unreachable");
            }
        }
    }

    /**
     * Call to indicate use of cookies or not. By default assume they are not.
     *
     * @param useCookies A boolean flag which indicates whether cookies should
     *                      be used or not.
     */
    public void setUseCookies(boolean useCookies) 
    {
        if (this.useCookies == useCookies)
        {
            // we are not changing the useCookies state so just return
            return;
        }

        this.useCookies = useCookies;

        Log.i(TAG, "Use cookies changed to " + this.useCookies);
    }

    /**
     * Sends a message to the server, splitting it into multipart messages if
     * it is too long.
     *
     * @param serverMessage The message to send.
     * @return true if the message was sent, false otherwise.
     */
    public boolean sendServerMessage(JSONObject serverMessage) {
        Log.d(TAG, "sendServerMessage");
        Log.d(TAG, "Send: " + serverMessage.toString());

        if (webSocket != null)
        {
            // A socket that exists but is not connected is treated as a lost connection, which
            // starts the retry path. This message is not queued or resent.
            if (webSocket.isConnected()) {
                final String json = serverMessage.toString();

                // Length is counted in chars of the serialized text. 700 goes whole, while 701 is
                // split into 500 and 201.
                if (json.length() > MULTIPART_MESSAGE_MINIMUM_SIZE) {
                    sendMultipartServerMessage(json);
                } else {
                    Log.d(TAG, "sendTextMessage");

                    webSocket.send(json);
                }

                return true;
            }
            else
            {
                // The WebSocket is either not connected or has failed -
                // in any case, treat this as a
                // disconnection and let the reconnection logic (for example)
                // handle it

				// The message is not sent or queued. The caller gets false while the reconnection
				// path starts.
                onDisconnect(CLOSE_CONNECTION_LOST, "Connection lost, reason unknown");
                return false;
            }
        }
        else
        {
            // log a message and return so that message isn't queued
            if (!reachable)
            {
                Log.d(TAG, "Cannot send message as network reachability set to " +
                        "false: " + serverMessage.toString());
            }
            else
            {
                Log.d(TAG, "Cannot send message as network connection timed out: " +
                        serverMessage.toString());
            }
            return false;
        }
    }

    /**
     * Closes the connection to the server.
     */
    public void close() {
        // Clearing initialWebsocketOpened makes the next open report onTransportOpened again.
        // Clearing url stops reachability changes from reopening.
        this.initialWebsocketOpened = false;
        this.closing = true;

        if (webSocket != null) {
            webSocket.disconnect();
        }

        this.url = null;
        this.webSocket = null;
    }

    /**
     * Sends a multipart server message. The message is split into two or more pieces of
     * at most MULTIPART_MESSAGE_CHUNK_SIZE characters, each marked with its multipart
     * index and the total parts count.
     *
     * @param serverMessageString The message to send.
     */
    private void sendMultipartServerMessage(String serverMessageString)
    {
        Log.d(TAG, "sendMultipartServerMessage");
        int messageIndex = 1;
        final List<String> chunks = new ArrayList<String>();

        // Every part except the last is exactly 500 chars, and the last holds 1 to 500. The part
        // count is therefore length / 500 rounded up.
        while (serverMessageString.length() > MULTIPART_MESSAGE_CHUNK_SIZE) {
            chunks.add(serverMessageString.substring(0,
                    MULTIPART_MESSAGE_CHUNK_SIZE));

            serverMessageString = serverMessageString.substring(
                    MULTIPART_MESSAGE_CHUNK_SIZE,
                    serverMessageString.length());
        }

        chunks.add(serverMessageString);

        final int total = chunks.size();

        // send each chunk as its own multipart message
        for (final String data : chunks) {
            // IDs run from 1 to total and are sent in order, which the receiving side relies on.
			// Parts go out in order 1 to total, because the receiving side accepts only
			// consecutive ids.
            final JSONObject multipartMessage = ServerMessageBuilder
                    .createMultipartMessage(messageIndex++, total, data);
            // Each part goes straight to the socket that sendServerMessage found connected: its
            // escaped content may pass 700 chars, and splitting a part again never ends.
            webSocket.send(multipartMessage.toString());
        }
    }

	/* WebSocket jar methods */
    @Override
    public void onConnect()
    {
        Log.d(TAG, "web socket open " + initialWebsocketOpened);

        // Only the first connection since close reports onTransportOpened and resets the retry
        // budget. Later connects wait for a message before reporting reestablished.
        // The first connect reports opened. Later connects wait for a received frame before
        // reporting reestablished.
        if (!initialWebsocketOpened)
        {
            reconnectAttempt = 0;
            initialWebsocketOpened = true;

            if (listener != null)
            {
                listener.onTransportOpened();
            }
        }
        else
        {
            // the connection is open again; the listener is told the
            // transport is reestablished once a message is received
            waitingForMessageAfterReconnect = true;
        }
    }

    @Override
    public void onMessage(String data)
    {
        Log.d(TAG, "Received: " + data);
        JSONArray arr = getMessages(data);

        // Any received text counts as proof that the reconnect works and resets the retry budget,
        // even text that fails to parse.
		// Any frame counts as proof the reconnection works, even one that fails to parse.
        if (waitingForMessageAfterReconnect)
        {
            // we were previously waiting for a message so set the
            // reconnect attempt to 0 and set the flag to false
            reconnectAttempt = 0;
            waitingForMessageAfterReconnect = false;

            if (listener != null)
            {
                listener.onTransportReestablished();
            }
        }

        // Null means the text was neither a JSON array nor a JSON object, and it is dropped.
        if (arr != null)
        {
            for (int i = 0; i < arr.length(); i++)
            {
                try
                {
                    JSONObject json = arr.getJSONObject(i);
                    // Entries that are not objects or lack a string type are skipped. The
                    // remaining entries are still processed.
                    String type = json.getString("type");

					// A completed multipart body re-enters onMessage, so it may hold an array or a
					// single object.
                    // handle multipart messages
                    if (type.equals("MULTIPART"))
                    {
                        // Parts are never passed to the listener. Only the reassembled message is.
                        onMultipartMessage(json);
                    }
                    else if (listener != null)
                    {
                        listener.onServerMessage(json);
                    }
                }
                catch (JSONException jsonException)
                {
					// TODO - no message to pull out
                }
            }
        }
    }

	/**
	 * Accepts either an array of messages or one object. Anything else gives null and is ignored.
	 */
    private JSONArray getMessages(String data)
    {
        JSONArray arr = null;
        try
        {
            // A single object is wrapped into a one-element array, so arrays and objects take the
            // same path.
            arr = new JSONArray(data);
        }
        catch (JSONException e)
        {
            // Some messages are single JSON objects, as opposed to arrays of
            // objects. Try it as an object. If it still doesn't parse we give up
            // at this point
            arr = new JSONArray();
            try
            {
                JSONObject obj = new JSONObject(data);
                arr.put(obj);
            }
            catch (JSONException x)
            {
                return null;
            }
        }

        return arr;
    }

    /**
     * Handle multipart messages. Multi part messages are received individually,
     * and appended to create the JSON message before continuing and handling the
     * message.
     *
     */
    private void onMultipartMessage(JSONObject json) throws JSONException
    {
        // Messages are delivered in order, so expect each part to be the next.
        int multipartId = json.getInt("multipartID");
        int finalMultipartId = json.getInt("finalMultipartID");
        String content = json.getString("content");

        // Part 1 always restarts the buffer and discards any unfinished message. A part that is
        // neither 1 nor the next expected ID is ignored and leaves the buffer as it was.
		// Id 1 always restarts assembly and discards any partial message. A part whose id is not
		// lastMultipartId + 1 is ignored.
        if (multipartId == 1) {
            // first part of a message, so reset the string builder
            multipartMessageBuilder.setLength(0);

            // set the multipart-id so we know that the next message to be
            // received is part 2
            multipartMessageBuilder.append(content);
            lastMultipartId = multipartId;
        }
        else if (multipartId == (lastMultipartId + 1))
        {
            // we correctly have the next message in the sequence
            if (multipartId == finalMultipartId)
            {
                // last part of the message so append the content and reset to 0 since messages
                // start from 1
                multipartMessageBuilder.append(content);
                // With the counter at 0, a stray later part is ignored until a new part 1 arrives.
					// Reset to 0 so a stray id 2 without a new id 1 is dropped.
                lastMultipartId = 0;

                // we've completed a multipart message so handle it
                onMessage(multipartMessageBuilder.toString());
            }
            else
            {
                // not the last part so append the content
                multipartMessageBuilder.append(content);
                lastMultipartId = multipartId;
            }
        }
			// TODO - ignore if the messages are out of order - should not happen anyway
    }

    @Override
    public void onDisconnect(int code, String reason)
    {
        Log.d(TAG, "onDisconnect: " + code + " - " + reason);
        switch (code)
        {
            case CLOSE_DISCONNECTED:

                // we've disconnected the web socket ourselves
                Log.i(TAG, "Disconnected by user: " + reason);
                break;

            case CLOSE_CANNOT_CONNECT:
                // Look up all the addresses of the host and retry the
                // connection against them in turn.
                // Make sure we aren't over running our maximum number of attempts
                if (reachable && reconnectAttempt < RECONNECT_PERIODS.length)
                {
                    // Host lookup runs off the main thread and happens only once per instance. The
                    // resolved addresses are reused for every later attempt.
                    new AsyncTask<String, String, Boolean>() {
                        protected Boolean doInBackground(final String... args) {
                            try {
                                // Look up the host and work out which IP's we can connect to
                                synchronized (ServerMessageTransport.this) {
                                    // The lookup runs once. The cached addresses are reused for
                                    // every later retry and are never cleared in this class.
                                    if (lookedUpAddresses == null && url != null) {
                                        URI uri = new URI(url);
                                        host = uri.getHost();
                                        lookedUpAddresses = InetAddress.getAllByName(host);
                                    }
                                }
                            } catch (UnknownHostException e) {
                                Log.e(TAG, "Could not look up host " + host);
                                if (listener != null) {
                                    listener.onTransportFailed();
                                    // A failed lookup or an unparseable url reports
                                    // onTransportFailed from the background thread, and no retry
                                    // is scheduled.
                                    return false;
                                }
                            } catch (URISyntaxException e) {
                                Log.e(TAG, "Could not parse hostname from URI " + url);
                                if (listener != null) {
                                    listener.onTransportFailed();
                                    return false;
                                }
                            }

                            return true;
                        }

                        @Override
                        protected void onPostExecute(Boolean successfullyLooked) {
                            if (successfullyLooked && url != null && reconnectAttempt < RECONNECT_PERIODS.length) {
                                // Replaces the host with address number reconnectAttempt mod
                                // count. For example, with 2 addresses, attempt 3 uses index 1.
                                // replaceFirst treats the host as a regular expression.
                                // Attempts rotate through the resolved addresses. With two
                                // addresses, attempts 0, 2 and 4 use the first and attempts 1, 3
                                // and 5 use the second.
                                int addressIndex = reconnectAttempt % lookedUpAddresses.length;
                                String address = lookedUpAddresses[addressIndex].getHostAddress();
                                // The host in the url is replaced by the numeric address. The
                                // attempt counter advances here, on the main thread.
                                scheduleReconnection(reconnectAttempt++, url.replaceFirst(host, address));
                            }
                        }
                    }.execute("");
                    // This returns without falling through. Any failure is reported later by the
                    // lookup task or once the budget runs out.
                    return;
                }

                // otherwise fall through to telling the listener about the
                // failure

			// A lost connection and any unknown code skip the lookup.
			case CLOSE_CONNECTION_LOST:
            default:
				// For other reasons assume we've already connected and just retry the same URL. Verify that we can
                // still reconnect and also check that we are not going over the maximum number of attempts
                // Also reached for CLOSE_CANNOT_CONNECT when the network is unreachable or
                // attempts are exhausted. This condition then fails the same way, and the failure
                // branch runs.
                if (reachable && reconnectAttempt < RECONNECT_PERIODS.length)
                {
                    scheduleReconnection(reconnectAttempt++, url);
                    return;
                }

                if (listener != null)
                {
                    // we've notified the listener we're gone, so
                    // reset the WebSocket
                    this.webSocket = null;

                    this.listener.onTransportFailed();
                }
        }
    }

    /**
     * Returns the reconnect period for the specified attempt.
     *
     * @return The reconnect period in milliseconds, or -1 if there are no
     *         more attempts
     */
    private int getReconnectPeriod(int attemptNum)
    {
        if (attemptNum >= RECONNECT_PERIODS.length)
        {
            // no more reconnection attempts
            return -1;
        }

        return RECONNECT_PERIODS[attemptNum];
    }

    /**
     * Schedule a web socket reconnection for after a designated amount of time
     * and notify the listener that we are reconnecting.
     */
    private void scheduleReconnection(int nextAttempt, String reconnectUrl) {
        // Returns -1 only when attempts are exhausted. Callers check the budget first, so this is
        // a second guard.
        final int periodToWait = getReconnectPeriod(nextAttempt);
        if (periodToWait == -1)
        {
            Log.i(TAG, "Connection failed, not performing reconnection attempt " + nextAttempt);
            return;
        }

        Log.d(TAG, "Connection failed, performing reconnection attempt " +
                nextAttempt + " after " + periodToWait + "ms");

        // notify the listener that we are retrying
        if (this.listener != null)
        {
            // The listener hears of the retry, with the delay, before the wait starts.
            listener.onTransportRetry(nextAttempt, periodToWait);
        }

        // wait on the main thread, then connect in the background
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

            @Override
            public void run()
            {
                // The delay runs on the main looper, and the blocking connect runs in a background
                // task.
                new AsyncTask<Void, Void, Void>()
                {
                    @Override
                    protected Void doInBackground(Void... params)
                    {
                        // If reachability is lost during the wait, nothing is done. A later
                        // setNetworkReachable(true) opens afresh.
                        if (reachable)
                        {
                            connectAttemptLock.lock();
                            try
                            {
                                // The existing client is reconnected, not replaced. The lock stops
                                // open from swapping it mid-connect.
                    // close sets webSocket to null, so a retry after close reports failure instead
                    // of connecting.
                                if (webSocket != null)
                                {
                                    webSocket.connect();
                                }
                                else
                                {
                                    // no web socket left to reconnect
                                    if (listener != null)
                                    {
                                        listener.onTransportFailed();
                                    }
                                }
                            }
                            finally
                            {
                                connectAttemptLock.unlock();
                            }
                        }

                        return null;
                    }
                }.execute();
            }
        }, periodToWait);
    }

    @Override
    public void onMessage(byte[] data)
    {
        // we don't really handle binary messages at present
        // so just drop the message
    }

    @Override
    public void onError(Exception error)
    {
        // closing is set by close until the next open, so errors after an explicit close end as
        // CLOSE_DISCONNECTED, which is never retried.
        if (!closing)
        {
            // we aren't disconnecting ourselves so log the
            // exception as an error
            Log.e(TAG, "onError " + error, error);

            // treat the error as a failure to connect
            Log.w(TAG, "Exception when attempting to connect");
            onDisconnect(CLOSE_CANNOT_CONNECT,
                    "Exception when attemping to connect");
        }
        else
        {
            // we've disconnected ourself but an error has also
            // been thrown so just report the error
            onDisconnect(CLOSE_DISCONNECTED, error.getMessage());
        }
    }

    /**
     * Configure a TrustManager.
     *
     * @param trustManager The required TrustManager.
     */
    public void setTrustManager(TrustManager trustManager) {
        this.trustManager = trustManager;
    }

    /**
     * Configure a HostnameVerifier.
     *
     * @param hostnameVerifier The required HostnameVerifier implementation.
     */
    public void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
        this.hostnameVerifier = hostnameVerifier;
    }
}
