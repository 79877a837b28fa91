package com.mivotor.fcsdk.android.uc.impl;

import android.content.Context;
import android.util.Log;

import com.mivotor.fcsdk.android.aed.AED;
import com.mivotor.fcsdk.android.aed.impl.AEDManager;
import com.mivotor.fcsdk.android.impl.ServerMessageHandler;
import com.mivotor.fcsdk.android.impl.ServerMessageListenerTargetImpl;
import com.mivotor.fcsdk.android.impl.ServerMessageManager;
import com.mivotor.fcsdk.android.impl.TransportFailureHandler;
import com.mivotor.fcsdk.android.phone.Call;
import com.mivotor.fcsdk.android.phone.CallStatus;
import com.mivotor.fcsdk.android.phone.Phone;
import com.mivotor.fcsdk.android.phone.impl.CallImpl;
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
 * Session object for the UC layer: turns server messages into listener callbacks and creates the
 * phone and AED managers on first use.
 * Owns the UC session. It registers the session-level handlers, lazily creates the phone, presence
 * and AED managers, and fans server and transport events out to every UCListener.
 */
public class UCImpl // NO_UCD
        extends ServerMessageListenerTargetImpl<UCListener>
        implements UC, TransportFailureHandler {

    private static final String TAG = "UCImpl";

    private final ServerMessageManager mServerMessageManager;
    // The application context
    private final Context mApplicationContext;

    // The interface with the call server
    private PhoneImpl mCallManager;
    private PresenceManager mPresenceManager;
    private AEDManager mAedManager;

    private int swiftVersion = 0;

    // The STUN servers the app gave, or null; handed to the phone when it is created
    private final List<String> mStunServerUrls;

    /**
     * Guards getPhone's creation and return of the phone, and stopSession's clearing of it.
     */
    private final Object lock = new Object();

    /**
     * Registers the given listener and one handler per session message type; the phone and AED
     * managers are not created here.
     * The listener is registered before any handler, so it is already present when the first
     * session message is handled.
     */
    public UCImpl(ServerMessageManager serverMessageManager,
                  Context applicationContext,
                  List<String> stunServerUrls,
                  UCListener listener) {
        super(serverMessageManager);

        Log.d(TAG, "Constructor");

        // add the first listener
        addListener(listener);
        // assign the handlers
        setupHandlers();

        // hold the ServerMessageManager
        mServerMessageManager = serverMessageManager;
        mApplicationContext = applicationContext;
        this.mStunServerUrls = stunServerUrls;
    }

    /**
     * Adds the message handlers
     */
    private void setupHandlers() {
        // create handlers
        ServerMessageHandler initialisationSuccessHandler = new InitialisationSuccessHandler(this);
        ServerMessageHandler initialisationFailureHandler = new InitialisationFailureHandler(this);
        ServerMessageHandler systemFailureHandler = new SystemFailureHandler(this);
        ServerMessageHandler genericErrorHandler = new GenericErrorHandler(this);

        // assign handlers to message types
        // These keys match the MESSAGE_TYPE_ constants in UCServerMessageBuilder; a renamed
        // constant must be renamed here too.
        addHandler("INITIALISATION_SUCCESS", initialisationSuccessHandler);
        addHandler("INITIALISATION_ERROR", initialisationFailureHandler);
        addHandler("SYSTEM_FAILURE", systemFailureHandler);
        addHandler("GENERIC_ERROR", genericErrorHandler);
    }


    @Override
    public Phone getPhone() {
        // create the call manager
        // The phone is created only once even if several threads call getPhone at the same time.
        synchronized (lock) {
            // The check and the creation share the lock, so concurrent first calls get one
            // PhoneImpl rather than two.
            if (mCallManager == null) {
                mCallManager = new PhoneImpl(mApplicationContext, mServerMessageManager);
                mCallManager.setStunServerUrls(mStunServerUrls);
            }

            // Zero means the SWIFT version is not yet known, so nothing is passed on; a known version
            // is reapplied on every call, which covers a phone created after setSwiftVersion ran.
            if (swiftVersion != 0) {
                mCallManager.setSwiftVersion(swiftVersion);
            }

            return mCallManager;
        }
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
        // Created on first request and dropped by stopSession, so the next call after a restart
        // builds a new one.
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
        JSONObject initialisationMessage = UCServerMessageBuilder.createInitialisationMessage();
        // INITIALISE carries no fields besides its type. The answer comes back as
        // INITIALISATION_SUCCESS or INITIALISATION_ERROR, the types registered in setupHandlers.
        getServerMessageManager().startWithServerMessage(this, initialisationMessage);
    }

    @Override
    public void stopSession() {
        // The transport is stopped first, and then the phone is destroyed. The managers are
        // cleared while swiftVersion is kept, so getPhone passes it to the next phone.
        Log.d(TAG, "stopSession");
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
        synchronized (lock) {
            mCallManager = null;
        }
    }

    @Override
    public void setNetworkReachable(boolean networkAvailable) {
        // On loss of network only calls that are not yet established are ended; calls in any other
        // status are left for the transport to handle. Every entry in getCurrentCalls must be a
        // CallImpl or the cast throws.
        if (!networkAvailable && mCallManager != null) {
            List<Call> calls = mCallManager.getCurrentCalls();
            for (Call thisCall : calls) {
                if (thisCall.getCallStatus() == CallStatus.UNINITIALIZED
                        || thisCall.getCallStatus() == CallStatus.SETUP
                        || thisCall.getCallStatus() == CallStatus.ALERTING
                        || thisCall.getCallStatus() == CallStatus.RINGING
                        || thisCall.getCallStatus() == CallStatus.MEDIA_PENDING) {
                    ((CallImpl) thisCall).endOnDisconnect();
                }
            }

        }
        // The transport is told only after pending calls have been ended.
        getServerMessageManager().setNetworkReachable(networkAvailable);
    }

    @Override
    public void setTrustManager(TrustManager tm) {
        getServerMessageManager().setTrustManager(tm);
    }

    @Override
    public void setHostnameVerifier(HostnameVerifier hv) {
        getServerMessageManager().setHostnameVerifier(hv);
    }

    //------------------------- transport failure --------------------------------------

    @Override
    public void handleTransportFailure() {
        Log.v(TAG, "handleTransportFailure");

        // Unlike setNetworkReachable, a transport failure ends every current call whatever its
        // status, and then tells the listeners the connection is lost.
        if (mCallManager != null) {
            List<Call> calls = mCallManager.getCurrentCalls();
            for (Call thisCall : calls) {
                ((CallImpl) thisCall).endOnDisconnect();
            }
        }

        for (UCListener listener : listeners()) {
            listener.onConnectionLost();
        }
    }

    /**
     * Listeners are notified before the capabilities message goes out, and that message is sent on
     * every successful initialisation.
     * These methods are public so code in other packages, such as the handler package, can raise
     * session events on every listener.
     */
    public void onSessionStarted() {
        for (UCListener l : listeners()) {
            l.onSessionStarted();
        }
        JSONObject message = UCServerMessageBuilder.createCapabilitiesMessage();
        getServerMessageManager().sendServerMessage(message);
    }

    public void onSessionNotStarted() {
        for (UCListener l : listeners()) {
            l.onSessionNotStarted();
        }
    }

    public void onSystemFailure() {
        for (UCListener l : listeners()) {
            l.onSystemFailure();
        }
    }

    public void onGenericError(String cause, String reason) {
        for (UCListener l : listeners()) {
            l.onGenericError(cause, reason);
        }
    }

    /**
     * <p>Called when transport is being re-established.</p>
     *
     * @param attempt                  number of the current attempt.
     * @param delayUntilNextAttemptMs, in ms.
     */
    @Override
    public void handleTransportRetry(int attempt, long delayUntilNextAttemptMs) {
        for (UCListener l : listeners()) {
            l.onConnectionRetry(attempt, delayUntilNextAttemptMs);
        }
    }

    /**
     * <p>Called when transport is re-established.</p>
     */
    @Override
    public void handleTransportReestablished() {
        for (UCListener l : listeners()) {
            l.onConnectionReestablished();
        }
    }

    @Override
    public void setUseCookies(boolean cookiesEnabled) {
        mServerMessageManager.setUseCookies(cookiesEnabled);
    }


    /**
     * Sets the SWIFT API version and passes it on to the phone, if one exists.
     *
     * @param swiftVersion the version of the SWIFT API the server is operating.
     */
    public void setSwiftVersion(int swiftVersion) {
        // Stored as well as forwarded, so a phone created later gets it from getPhone.
        this.swiftVersion = swiftVersion;

        if (mCallManager != null) {
            mCallManager.setSwiftVersion(swiftVersion);
        }
    }
}
