/*
 * Stand-in for com.codebutler.android_websockets.WebSocketClient, the WebSocket client library
 * the SDK's transport was built against (not part of the SDK; no registry serves it). It has only
 * the members ServerMessageTransport calls and hands on to org.java-websocket (Java-WebSocket):
 * every connect() makes a new inner Java-WebSocket client, which calls back on its own thread.
 * Failures end in exactly one onDisconnect: code 0 when the socket could not connect, reached EOF
 * or dropped abnormally, otherwise the server's close code. Nothing is delivered after disconnect()
 * but a callback that was already under way.
 */
package com.codebutler.android_websockets;

import android.util.Log;

import org.apache.http.message.BasicNameValuePair;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.security.GeneralSecurityException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;

public class WebSocketClient {

    private static final String TAG = "WebSocketClient";

    private static final long OPEN_TIMEOUT_MILLIS = 5000;

    private static final Timer OPEN_TIMER = new Timer("WebSocketClient open timeout", true);

    /** Applied to wss connections at connect(); null means the platform default. */
    private static TrustManager sTrustManager;

    private static HostnameVerifier sHostnameVerifier;

    private final URI mURI;

    private final Listener mListener;

    private final Map<String, String> mExtraHeaders = new LinkedHashMap<String, String>();

    /** The inner client of the latest connect(), while it is connecting or open; else null. */
    private Inner mClient;

    public interface Listener {
        void onConnect();

        void onMessage(String message);

        void onMessage(byte[] data);

        void onDisconnect(int code, String reason);

        void onError(Exception error);
    }

    public WebSocketClient(URI uri, Listener listener, List<BasicNameValuePair> extraHeaders) {
        mURI = uri;
        mListener = listener;
        if (extraHeaders != null) {
            for (BasicNameValuePair header : extraHeaders) {
                mExtraHeaders.put(header.getName(), header.getValue());
            }
        }
    }

    public static synchronized void setTrustManager(TrustManager trustManager) {
        sTrustManager = trustManager;
    }

    public static synchronized void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
        sHostnameVerifier = hostnameVerifier;
    }

    /**
     * Starts connecting on a thread of its own and returns at once. Does nothing while a
     * connection is being made or is open.
     */
    public synchronized void connect() {
        if (mClient != null) {
            return;
        }
        TrustManager trustManager;
        synchronized (WebSocketClient.class) {
            trustManager = sTrustManager;
            mClient = new Inner(sHostnameVerifier);
        }
        final Inner client = mClient;
        if ("wss".equalsIgnoreCase(mURI.getScheme())) {
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, trustManager == null ? null : new TrustManager[] {trustManager},
                        null);
                client.setSocketFactory(context.getSocketFactory());
            } catch (final GeneralSecurityException e) {
                client.mError = e;
                // Reported from another thread, like any other failure to connect.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        client.onClose(CloseFrame.NEVER_CONNECTED, e.toString(), false);
                    }
                }).start();
                return;
            }
        }
        client.connect();
        // Like a connect timeout: a socket that has not opened in time is given up as one that
        // could not connect.
        OPEN_TIMER.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!client.mOpened && client.isCurrent()) {
                    client.closeConnection(CloseFrame.NEVER_CONNECTED, "Timed out opening");
                }
            }
        }, OPEN_TIMEOUT_MILLIS);
    }

    /** Closes the connection; no callback follows. */
    public void disconnect() {
        Inner client;
        synchronized (this) {
            client = mClient;
            mClient = null;
        }
        if (client != null) {
            client.close();
        }
    }

    public synchronized boolean isConnected() {
        return mClient != null && mClient.isOpen();
    }

    /** Sends a text frame; dropped (and logged) if the socket is not open. */
    public void send(String text) {
        Inner client;
        synchronized (this) {
            client = mClient;
        }
        try {
            if (client != null && client.isOpen()) {
                client.send(text);
            } else {
                Log.w(TAG, "Not connected, message dropped");
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "Send failed, message dropped", e);
        }
    }

    private class Inner extends org.java_websocket.client.WebSocketClient {

        private final HostnameVerifier mVerifier;

        /** True once the listener was told onConnect. */
        private volatile boolean mOpened;

        private volatile Exception mError;

        Inner(HostnameVerifier verifier) {
            super(mURI, mExtraHeaders);
            mVerifier = verifier;
        }

        private boolean isCurrent() {
            synchronized (WebSocketClient.this) {
                return mClient == this;
            }
        }

        @Override
        protected void onSetSSLParameters(SSLParameters sslParameters) {
            // With a verifier of its own the host name is checked in onOpen instead.
            if (mVerifier == null) {
                super.onSetSSLParameters(sslParameters);
            }
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            if (!isCurrent()) {
                close();
                return;
            }
            if (mVerifier != null && hasSSLSupport()
                    && !mVerifier.verify(mURI.getHost(), getSSLSession())) {
                mError = new SSLPeerUnverifiedException("Host name not verified: " + mURI.getHost());
                closeConnection(CloseFrame.NEVER_CONNECTED, "Host name not verified");
                return;
            }
            mOpened = true;
            try {
                mListener.onConnect();
            } catch (RuntimeException e) {
                Log.e(TAG, "Listener failed in onConnect", e);
            }
        }

        @Override
        public void onMessage(String message) {
            if (isCurrent()) {
                try {
                    mListener.onMessage(message);
                } catch (RuntimeException e) {
                    Log.e(TAG, "Listener failed in onMessage", e);
                }
            }
        }

        /**
         * Unlike the codebutler library, which hands most exceptions to its listener's onError,
         * this stub never calls Listener.onError: an error only shapes the reason of the
         * onDisconnect that follows.
         */
        @Override
        public void onError(Exception ex) {
            // Java-WebSocket follows every error with onClose, which reports it.
            mError = ex;
            Log.d(TAG, "Socket error: " + ex);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            synchronized (WebSocketClient.this) {
                if (mClient != this) {
                    return;
                }
                mClient = null;
            }
            if (!mOpened) {
                code = 0;
                reason = "Cannot connect: " + (mError != null ? mError.toString() : reason);
                Log.w(TAG, reason, mError);
            } else if (code == CloseFrame.ABNORMAL_CLOSE || code <= 0) {
                code = 0;
                reason = "EOF";
            }
            try {
                mListener.onDisconnect(code, reason);
            } catch (RuntimeException e) {
                Log.e(TAG, "Listener failed in onDisconnect", e);
            }
        }
    }
}
