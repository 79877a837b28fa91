package com.mivotor.fcsdk.android.uc.impl;

import android.content.Context;
import android.util.Log;

import com.mivotor.fcsdk.android.aed.AED;
import com.mivotor.fcsdk.android.aed.impl.AEDManager;
import com.mivotor.fcsdk.android.impl.ServerMessageHandler;
import com.mivotor.fcsdk.android.impl.ServerMessageListenerTargetImpl;
import com.mivotor.fcsdk.android.impl.ServerMessageManager;
import com.mivotor.fcsdk.android.impl.TransportFailureHandler;
import com.mivotor.fcsdk.android.phone.Phone;
import com.mivotor.fcsdk.android.phone.impl.PhoneImpl;
import com.mivotor.fcsdk.android.presence.Presence;
import com.mivotor.fcsdk.android.presence.impl.PresenceManager;
import com.mivotor.fcsdk.android.uc.UC;
import com.mivotor.fcsdk.android.uc.UCListener;
import com.mivotor.fcsdk.android.uc.impl.handler.GenericErrorHandler;
import com.mivotor.fcsdk.android.uc.impl.handler.InitialisationFailureHandler;
import com.mivotor.fcsdk.android.uc.impl.handler.InitialisationSuccessHandler;
import com.mivotor.fcsdk.android.uc.impl.handler.SystemFailureHandler;

import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.TrustManager;

import org.json.JSONObject;

/**
 * Owns the UC session. It registers the session-level handlers, lazily creates the phone, presence
 * and AED managers, and fans server and transport events out to every UCListener.
 */
public class UCImpl extends ServerMessageListenerTargetImpl<UCListener>
        implements UC, TransportFailureHandler {
    private static final String TAG = "UCImpl";
    /**
     * Guards only the lazy creation in getPhone.
     */
    private final Object lock = new Object();
    private final ServerMessageManager mServerMessageManager;
    // The interface with the call server
    private PhoneImpl mCallManager;
    private PresenceManager mPresenceManager;
    private AEDManager mAedManager;
    // The application context
    private final Context mApplicationContext;

    /**
     * The listener is registered before any handler, so it is already present when the first
     * session message is handled.
     */
    public UCImpl(final ServerMessageManager serverMessageManager, final Context context,
                  final List<String> stunServers, final UCListener listener) {
        super(serverMessageManager);
        Log.d(TAG, "Constructor");
        // add the first listener
        addListener(listener);

        // assign the handlers
        setupHandlers();

        // hold the ServerMessageManager
        mServerMessageManager = serverMessageManager;

        mApplicationContext = context;
    }

    /**
     * Adds the message handlers
     */
    @SuppressWarnings("UnnecessaryLocalVariable")
    private void setupHandlers() {
        // create handlers
        ServerMessageHandler initialisationSuccess = new InitialisationSuccessHandler(this);
        ServerMessageHandler initialisationFailure = new InitialisationFailureHandler(this);
        ServerMessageHandler systemFailureHandler = new SystemFailureHandler(this);
        ServerMessageHandler genericErrorHandler = new GenericErrorHandler(this);

        // assign handlers to message types
        addHandler(UCServerMessageBuilder.MESSAGE_TYPE_INITIALISATION_SUCCESS,
                initialisationSuccess);
        addHandler(UCServerMessageBuilder.MESSAGE_TYPE_INITIALISATION_ERROR, initialisationFailure);
        addHandler(UCServerMessageBuilder.MESSAGE_TYPE_SYSTEM_FAILURE, systemFailureHandler);
        addHandler(UCServerMessageBuilder.MESSAGE_TYPE_GENERIC_ERROR, genericErrorHandler);
    }

    @Override
    public Phone getPhone() {
        // create the call manager
        synchronized (lock) {
            // The check and the creation share the lock, so concurrent first calls get one
            // PhoneImpl rather than two.
            if (mCallManager == null) {
                mCallManager = new PhoneImpl(mApplicationContext, mServerMessageManager);
            }
        }
        return mCallManager;
    }

    @Override
    public Presence getPresence() {
        // Created on first call and reused until stopSession clears the field.
        if (mPresenceManager == null) {
            mPresenceManager = new PresenceManager(mServerMessageManager);
        }
        return mPresenceManager;
    }

    @Override
    public AED getAED() {
        if (mAedManager == null) {
            mAedManager = new AEDManager(mServerMessageManager);
        }
        return mAedManager;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startSession() {
        // initialise the incoming message handling queue
        JSONObject startMessage = UCServerMessageBuilder.createInitialisationMessage();
        // INITIALISE carries no fields besides its type. The answer comes back as
        // INITIALISATION_SUCCESS or INITIALISATION_ERROR, the types registered in setupHandlers.
        getServerMessageManager().startWithServerMessage(this, startMessage);
    }

    @Override
    public void stopSession() {
        // stop the incoming message handling queue
        getServerMessageManager().stop();

        // Only the call manager is destroyed. The presence and AED managers are simply dropped.
        if (mCallManager != null) {
            mCallManager.destroy();
        }

        // the getters recreate the managers on their next call
        mAedManager = null;
        // Instances handed out before this call still refer to the old managers. Callers must use
        // the getters again after a restart to get the new ones.
        mPresenceManager = null;
        mCallManager = null;
    }

    @Override
    public void setNetworkReachable(final boolean reachable) {
        getServerMessageManager().setNetworkReachable(reachable);
    }

    @Override
    public void setTrustManager(final TrustManager trustManager) {
        getServerMessageManager().setTrustManager(trustManager);
    }

    @Override
    public void setHostnameVerifier(final HostnameVerifier hostnameVerifier) {
        getServerMessageManager().setHostnameVerifier(hostnameVerifier);
    }

    //------------------------- transport failure --------------------------------------

    @Override
    public void handleTransportFailure() {
        // Writes the current stack trace to standard error for diagnosis. Listener notification
        // does not depend on it.
        Thread.dumpStack();
        Log.v(TAG, "handleTransportFailure");

        for (final UCListener listener : listeners()) {
            listener.onConnectionLost();
        }
    }

    /**
     * These methods are public so code in other packages, such as the handler package, can raise
     * session events on every listener.
     */
    public void onSessionStarted() {
        for (final UCListener listener : listeners()) {
            listener.onSessionStarted();
        }
    }

    public void onSessionNotStarted() {
        for (final UCListener listener : listeners()) {
            listener.onSessionNotStarted();
        }
    }

    public void onSystemFailure() {
        for (final UCListener listener : listeners()) {
            listener.onSystemFailure();
        }
    }

    public void onGenericError(final String error, final String reason) {
        for (final UCListener listener : listeners()) {
            listener.onGenericError(error, reason);
        }
    }

    @Override
    public void handleTransportRetry(final int numAttemptsMade,
                                     final long timeUntilNextReattempt) {
        for (final UCListener listener : listeners()) {
            listener.onConnectionRetry(numAttemptsMade, timeUntilNextReattempt);
        }
    }

    @Override
    public void handleTransportReestablished() {
        for (final UCListener listener : listeners()) {
            listener.onConnectionReestablished();
        }
    }

    /**
     * If getPhone has not created the call manager yet, or stopSession has cleared it, the value
     * is not stored. A later PhoneImpl will not receive it.
     */
    public void setSwiftVersion(final int otkVersion) {
        if (mCallManager != null) {
            mCallManager.setSwiftVersion(otkVersion);
        }
    }
}
