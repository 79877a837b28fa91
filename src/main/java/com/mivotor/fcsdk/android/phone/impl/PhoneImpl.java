/*
 * Bridges call signalling messages and WebRTC peer connections for one phone. Incoming server
 * messages are dispatched by type to the handlers registered in the constructor, and those
 * handlers drive the handle methods here. Each handle method finds its call by ID in the shared
 * call list, then updates the call's peer connection, stream state, hold state and status, and
 * replies through sendServerMessage with messages built by CallServerMessageBuilder. The standard
 * strategy creates each peer connection at once with the app's STUN servers and holds back offers
 * and answers until candidate gathering completes. The trickle ICE strategy, chosen when
 * swiftVersion is 2 or more, waits on background threads until handleCallConfig has supplied ICE
 * servers, and sends each local candidate on its own once the call is connected. Camera sizes and
 * framerate ranges are read once at construction and decide the send size written into every
 * outgoing SDP.
 */
package com.mivotor.fcsdk.android.phone.impl;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.text.TextUtils;
import android.util.Log;

import com.mivotor.fcsdk.android.impl.ServerMessageListenerTargetImpl;
import com.mivotor.fcsdk.android.impl.ServerMessageManager;
import com.mivotor.fcsdk.android.phone.AudioDeviceManager;
import com.mivotor.fcsdk.android.phone.Call;
import com.mivotor.fcsdk.android.phone.CallCreationError;
import com.mivotor.fcsdk.android.phone.CallCreationWithErrorException;
import com.mivotor.fcsdk.android.phone.CallListener;
import com.mivotor.fcsdk.android.phone.CallStatus;
import com.mivotor.fcsdk.android.phone.Phone;
import com.mivotor.fcsdk.android.phone.PhoneListener;
import com.mivotor.fcsdk.android.phone.PhoneVideoCaptureResolution;
import com.mivotor.fcsdk.android.phone.PhoneVideoCaptureSetting;
import com.mivotor.fcsdk.android.phone.ResolutionNotFoundException;
import com.mivotor.fcsdk.android.phone.VideoSurface;
import com.mivotor.fcsdk.android.phone.VideoSurfaceListener;
import com.mivotor.fcsdk.android.phone.impl.handlers.AnswerMessageHandler;
import com.mivotor.fcsdk.android.phone.impl.handlers.CallConfigMessageHandler;
import com.mivotor.fcsdk.android.phone.impl.handlers.CandidateMessageHandler;
import com.mivotor.fcsdk.android.phone.impl.handlers.DisplayNameMessageHandler;
import com.mivotor.fcsdk.android.phone.impl.handlers.EndMessageHandler;
import com.mivotor.fcsdk.android.phone.impl.handlers.ErrorMessageHandler;
import com.mivotor.fcsdk.android.phone.impl.handlers.EstablishedMessageHandler;
import com.mivotor.fcsdk.android.phone.impl.handlers.OfferMessageHandler;
import com.mivotor.fcsdk.android.phone.impl.handlers.OfferRequestMessageHandler;
import com.mivotor.fcsdk.android.phone.impl.handlers.PingMessageHandler;
import com.mivotor.fcsdk.android.phone.impl.handlers.RemoteHeldHandler;
import com.mivotor.fcsdk.android.phone.impl.handlers.RemoteUnheldHandler;
import com.mivotor.fcsdk.android.phone.impl.handlers.RingingMessageHandler;

import java.io.File;
import java.io.FileFilter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import junit.framework.Assert;

import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * addHandler and sendServerMessage are not defined here, so they come from the base class. The
 * listener list below is kept separately and is only notified by setLocalMediaStream.
 */
public class PhoneImpl extends ServerMessageListenerTargetImpl<PhoneListener>
        implements Phone {

    protected final static String TAG = "PhoneImpl";

    /**
     * Copy-on-write so that timer tasks and background threads can loop over the calls while other
     * threads add or remove them. The first entry is taken as the current call by
     * getCurrentCallImpl, getActiveCall, setCamera and isValidToCreateNewCall.
     */
    private final List<Call> mCurrentCalls = new CopyOnWriteArrayList<Call>();

    /**
     * processCall replaces this with each new polling timer, and a finished poll sets it to null.
     * destroy cancels whichever timer it holds at that moment, if any.
     */
    private Timer mIceCandidateTimer = new Timer();
    /**
     * One timer is shared by every SendIceCandidateTimerTask. A cancelled java.util.Timer accepts
     * no new tasks, so after destroy this instance cannot schedule candidates.
     */
    private Timer trickleIceTimer = new Timer();

    /**
     * Written by handleCallConfig and polled every 250 ms by the trickle ICE threads. Being
     * volatile, the write becomes visible to those threads. Only handleCallConfig writes it, so
     * once it is true it stays true for the life of this phone.
     */
    private volatile boolean receivedCallConfiguration = false;

    /**
     * Stays null until the first CALL_CONFIG arrives. After that it holds that configuration's
     * list with the STUN servers appended, and it is only used for peer connections created in the
     * trickle strategy.
     */
    private List<PeerConnection.IceServer> iceServers = null;
    /**
     * Filled by setStunServerUrls. Its contents are appended to every call configuration's list,
     * and each standard-strategy call gets a copy.
     */
    private final List<PeerConnection.IceServer> stunServers = new ArrayList<PeerConnection.IceServer>();

    /**
     * Stays 0 until setSwiftVersion is called, and adoptTrickleIceStrategy compares it with 2.
     */
    private int swiftVersion = 0;
    /**
     * Re-evaluated at every createCall and every incoming offer. processCall, createNewCall,
     * getOrCreateCall, onIceCandidate and handleIceCandidate all read it, so the latest decision
     * applies to every call in progress.
     */
    private boolean trickleIceStrategy = false;

    /**
     * Android camera preview fps ranges are in frames per second times 1000, so 30 fps appears as
     * 30000.
     */
    protected static final int ANDROID_FRAMERATE_MULTIPLIER = 1000;
    /**
     * Used as the default preferred framerate and as the target for the framerate recorded in each
     * camera's capture settings.
     */
    protected static final int SUGGESTED_FRAMERATE = 30;

    /**
     * Sizes 720 pixels high or taller are offered only when getNumCores reports at least this many
     * cores.
     */
    private final static int MIN_CORES_FOR_720 = 2;
    private final static int SEVEN_TWENTY_RESOLUTION_HEIGHT = 720;

    /**
     * Notified only by setLocalMediaStream. addListener keeps out duplicates, and nulls are
     * skipped when notifying.
     */
    public final ArrayList<PhoneListener> mListeners;

    /**
     * A single slot for a display name that arrived before its call existed. A later name
     * overwrites an earlier one, and only the next handleOffer applies it.
     */
    protected String mQueuedRemoteNameChange;
    /**
     * Holds the delayed error callback from the latest generalCallError. clearErrorTimer cancels
     * it so that a specific BUSY, TIMEOUT, NOTFOUND or MEDIA_UNAVAILABLE callback replaces the
     * general one.
     */
    protected Timer mGeneralErrorTimer;

    // Is there an outbound offer waiting to complete?
    private volatile boolean mOutboundOfferPending;

    protected VideoSurface mVideoView;
    /**
     * Stored here and also handed to LocalMediaManager by setPreviewView.
     */
    protected VideoSurface mPreviewView;
    /**
     * Only consulted by getClosestSupportedResolutionToPreferred, which picks the send size
     * written into each outgoing SDP.
     */
    protected PhoneVideoCaptureResolution mPreferredCaptureResolution =
            PhoneVideoCaptureResolution.RESOLUTION_640x480;
    /**
     * Read by getClosestSupportedFramerateToPreferred and not clamped to what the camera supports.
     */
    protected int mPreferredFramerate = SUGGESTED_FRAMERATE;
    protected Context mContext;
    // By default we don't change the orientation
    protected int mOrientation = 0;
    /**
     * considerState sends no offer or answer while this is null.
     */
    protected MediaStream mLocalMediaStream;
    /**
     * A camera index, 0 by default. When the device has more than one camera it picks the row of
     * the per-camera lists below.
     */
    private int mCamera;
    /**
     * This list and the next are parallel and indexed by camera index, with one entry per camera
     * that Camera.getNumberOfCameras reported at construction.
     */
    private List<List<PhoneVideoCaptureSetting>> mSupportedCameraSettings;
    private List<List<int[]>> mSupportedCameraFramerates;
    /**
     * Created with the context and stopped by destroy.
     */
    private final AudioDeviceManagerImpl mAudioDeviceManager;

    /**
     * Runs on the constructing thread and opens every camera in turn to read its parameters, so
     * construction takes as long as opening all cameras.
     */
    public PhoneImpl(final Context context, final ServerMessageManager serverMessageManager) {

        super(serverMessageManager);

        Log.d(TAG, "Constructor");

        mListeners = new ArrayList<PhoneListener>();
        mContext = context;
        mAudioDeviceManager = new AudioDeviceManagerImpl(mContext);
        mQueuedRemoteNameChange = null;

        trickleIceStrategy = false;

        // Handlers are registered only after the listener list, context and audio manager are set,
        // since each handler is given this phone.
        setupHandlers();
        setSupportedCameraSettingsAndFramerates();
    }

    /**
     * Returns a new surface on every call and keeps no reference to it. To use it as the preview,
     * pass it to setPreviewView.
     */
    public VideoSurface createVideoSurface(final Context c,
                                                  final Point screenDimensions,
                                                  final VideoSurfaceListener listener) {
        return new VideoSurfaceImpl(c, screenDimensions, listener);
    }

    /**
     * Builds, for each camera index, the capture settings the SDK can use and the raw fps ranges.
     * A camera's settings combine every preview size the SDK recognises with one framerate, the
     * one closest to 30 fps.
     */
    private void setSupportedCameraSettingsAndFramerates() {
        mSupportedCameraSettings = new ArrayList<List<PhoneVideoCaptureSetting>>();
        mSupportedCameraFramerates = new ArrayList<List<int[]>>();

        int numberOfCameras = Camera.getNumberOfCameras();
        Log.d(TAG, "Number of cameras on device: " + numberOfCameras);
        // Each camera is opened only long enough to read its parameters and is always released. If
        // a camera fails to open, for example one held by another app, its settings list is empty.
        // Its framerate list is empty too, so both lists keep one entry per camera.
        for (int i = 0 ; i < numberOfCameras; i++) {
            Camera camera = null;
            List<Camera.Size> sizes = null;
            List<int[]> framerates = null;
            try {
                camera = Camera.open(i);
                sizes = camera.getParameters().getSupportedPreviewSizes();
                framerates = camera.getParameters().getSupportedPreviewFpsRange();
                // This runs only after both reads succeed, and the catch adds an empty list
                // otherwise, so each camera adds exactly one framerate entry.
                mSupportedCameraFramerates.add(framerates);
            } catch (Exception e) {
                Log.e(TAG, "Failed to open camera idx [" + i + "] and getParameters()", e);
                mSupportedCameraFramerates.add(new ArrayList<int[]>());
            } finally {
                if (camera != null) {
                    camera.release();
                }
            }

            List<PhoneVideoCaptureSetting> settings = new ArrayList<PhoneVideoCaptureSetting>();
            if (sizes != null) {
                // The framerate is computed once per camera and shared by all of its sizes. With
                // ranges [15000,30000] it is 30. With only [7000,24000] it is 24, being 6000 below
                // the target. With no ranges it is -1.
                int framerate = getRecommendedFramerate(framerates);
                for (Camera.Size size : sizes) {
                    try {
                        // Get the resolution and ensure its width/height is supported by the SDK
                        PhoneVideoCaptureResolution resolution =
                                PhoneVideoCaptureResolution.getFromDimensions(size.width,
                                        size.height);
                        // Check if the resolution is 720 or above - if so, only add for multi-core
                        // devices
                        if ((resolution.getHeight() >= SEVEN_TWENTY_RESOLUTION_HEIGHT &&
                                getNumCores() >= MIN_CORES_FOR_720) ||
                                (resolution.getHeight() < SEVEN_TWENTY_RESOLUTION_HEIGHT)) {
                            // With 1280x720 on a single-core device the condition fails and the
                            // size is dropped. With 640x480 the second clause always holds, so the
                            // size is kept.
                            settings.add(new PhoneVideoCaptureSettingImpl(resolution, framerate));
                        }
                    } catch (ResolutionNotFoundException e) {
                        // Unsupported camera size/framerate
                    }
                }
            }
            // Added even when empty, so the settings list stays aligned with the framerate list by
            // camera index.
            mSupportedCameraSettings.add(settings);
        }
    }

    /**
     * Returns the framerate closest to SUGGESTED_FRAMERATE, in whole frames per second.
     */
    private int getRecommendedFramerate(final List<int[]> supportedFramerateRanges) {
        return getClosestSupportedFramerate(SUGGESTED_FRAMERATE, supportedFramerateRanges);
    }

    /**
     * Thirteen distinct message type strings, each mapped to a handler constructed with this
     * phone.
     */
    private void setupHandlers() {
        addHandler("ANSWER", new AnswerMessageHandler(this));
        addHandler("OFFER", new OfferMessageHandler(this));
        addHandler("OFFER_REQUEST", new OfferRequestMessageHandler(this));
        addHandler("DISPLAYNAME", new DisplayNameMessageHandler(this));
        addHandler("END", new EndMessageHandler(this));
        addHandler("ERROR", new ErrorMessageHandler(this));
        addHandler("RINGING", new RingingMessageHandler(this));
        addHandler("ESTABLISHED", new EstablishedMessageHandler(this));
        addHandler("PING", new PingMessageHandler(this));
        addHandler("ICE_CANDIDATE", new CandidateMessageHandler(this));
        addHandler("CALL_CONFIG", new CallConfigMessageHandler(this));
        addHandler("REMOTE_HELD", new RemoteHeldHandler(this));
        addHandler("REMOTE_UNHELD", new RemoteUnheldHandler(this));
    }

    /**
     * Peer connections are destroyed while the list still holds their calls, and the shared
     * factory is disposed last, after every connection built from it. No END message is sent, so
     * calls are only dropped locally.
     */
    public void destroy() {
        Log.d(TAG, "destroy");

        mQueuedRemoteNameChange = null;

        for(Call call : mCurrentCalls) {
            ((CallImpl)call).getPeerConnectionClient().destroy();
        }
        // Removes the calls without closing their peer connections, which the loop above has
        // already destroyed.
        clearCalls();
        mAudioDeviceManager.stop();
        trickleIceTimer.cancel();
        if (mIceCandidateTimer != null) {
            mIceCandidateTimer.cancel();
        }

        PeerConnectionFactoryManager.getInstance().disposeFactory();
    }

    /**
     * Removes every call without sending END or closing peer connections. destroy closes them
     * first.
     */
    public void clearCalls() {
        if (mCurrentCalls != null) {
            mCurrentCalls.clear();
        }
    }


    /**
     * remoteAddress may be null, as it is for incoming calls made by getOrCreateCall, which sets
     * the ID afterwards.
     */
    private CallImpl createNewCall(String remoteAddress, boolean hasVideo) {
        Log.d(TAG, "create a new Call object cm = " + this);
        // Each call gets its own PeerConnectionClient, which reports back to this phone.
        CallImpl call = new CallImpl(null, remoteAddress, this, new PeerConnectionClient(mContext, this));
        mCurrentCalls.add(call);
        Log.d(TAG, "create a new Call object " + call + " - " + mCurrentCalls.size());

        // In the standard strategy the peer connection is created at once, with only the app's STUN
        // servers. In the trickle strategy it is created later, once the call configuration
        // supplies them.
        if (!trickleIceStrategy) {
            // Passing a copy means STUN servers added later through setStunServerUrls do not
            // change this call's list.
            call.getPeerConnectionClient().createPeerConnection(hasVideo, call,
                    new ArrayList<PeerConnection.IceServer>(stunServers));
        }

        return call;
    }

    /**
     * Returns the first call in the list, or null when there is none. It logs under a different
     * tag from TAG.
     */
    CallImpl getCurrentCallImpl() {
        Log.d("CallManager", "getCurrentCallImpl " + mCurrentCalls + " - " + mCurrentCalls.size() + " cm= " + this);
        return ((mCurrentCalls != null) && !mCurrentCalls.isEmpty())
                ? (CallImpl) (mCurrentCalls.get(0))
                : null;
    }

    /**
     * Linear search that returns the first call whose ID equals callID. A null callID, or no
     * match, gives null.
     */
    private CallImpl getCallImplWithID(final String callID) {
        Log.d("CallManager", "getCallImplWithID " + mCurrentCalls + " - " + mCurrentCalls.size() + " - " + callID + " cm= " + this);

        Log.d(TAG, "getCallImplWithID() - ID argument=" + callID);

        if ((null != mCurrentCalls) && (null != callID)) {

            for (Call call : mCurrentCalls) {
                if (call.getCallId().equals(callID)) {
                    return (CallImpl) call;
                }
            }
        }
        Log.d(TAG, "getCallImplWithID() -Failed to match callIds - returning null...");

        return null;

    }

    /**
     * Sends END before closing locally. This is the path for calls the app ends and for calls that
     * handleError ends. handleEnd, for calls the server has already ended, skips the message.
     */
    public void endCall(final Call call) {

        Log.d(TAG, "endCall " + call);
        sendServerMessage(
                CallServerMessageBuilder.createEndMessage(call.getCallId())
        );

        doEndCall(call);
    }

    /**
     * The hold state only becomes LOCAL_HOLD_OFFERED or BOTH_HOLD_LOCAL_OFFERED once the hold
     * offer has been created, in createAndSendHoldOffer's callback. handleAnswer then completes
     * it.
     */
    public void holdCall(final CallImpl call) {
        Log.d(TAG, "holdCall " + call);
        createAndSendHoldOffer(call);
    }

    /**
     * A resume is a plain offer. When it is answered, handleAnswer moves LOCAL_HOLD to NO_HOLD and
     * BOTH_HOLD to REMOTE_HOLD.
     */
    public void resumeCall(final CallImpl call) {
        Log.d(TAG, "resumeCall " + call);
        sendResume(call);
    }

    /**
     * Gates an offer or answer on candidate gathering. In the trickle strategy considerState is
     * called at once and still checks the gathering flag itself. In the standard strategy it
     * waits, polling if needed.
     */
    public void processCall(final CallImpl call) {

        if (trickleIceStrategy) {
            considerState(call);
        } else {
            if (call.getPeerConnectionClient().candidatesComplete) {
                considerState(call);
            } else {
                Log.w(TAG, "Ice candidate gathering is not complete yet, so we can't progress the call yet");
                // Each call creates its own Timer thread, which lives until the task cancels it.
                // Polling continues for as long as candidatesComplete stays false.
                final Timer iceCandidateTimer = new Timer();
                mIceCandidateTimer = iceCandidateTimer;
                // Polls after 250 ms and then every 500 ms until gathering completes, then stops
                // its own timer. Each call replaces mIceCandidateTimer, and the field is cleared
                // when the poll finishes, unless a later call has replaced it.
                iceCandidateTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (call.getPeerConnectionClient().candidatesComplete) {
                            Log.i(TAG, "IceCandidateChecker::run - candidatesComplete");
                            considerState(call);
                            iceCandidateTimer.cancel();
                            iceCandidateTimer.purge();
                            if (mIceCandidateTimer == iceCandidateTimer) {
                                mIceCandidateTimer = null;
                            }
                        }
                    }
                }, 250, 500);
            }
        }
    }

    /**
     * An answered incoming call progresses as any other call does.
     */
    public void processIncomingCall(final CallImpl call) {
        processCall(call);
    }

    /**
     * Both candidate gathering and the local media stream must be ready. If either is missing, it
     * returns without scheduling a retry, and the call only moves on when considerState is called
     * again.
     */
    protected void considerState(final CallImpl call) {

        Log.d(TAG, "considerState");

        if (call.getPeerConnectionClient() != null && (call.getPeerConnectionClient().candidatesComplete)) {
            if ( call == null ) {
                Log.w(TAG, "The call process is going no further because the call is null." );
            } else {
                if (mLocalMediaStream == null) {
                    Log.v(TAG, "Waiting on media stream");
                    // We're not ready to progress the call till we have the media stream
                    return;
                }

                // A call still in SETUP is a local outgoing call, so this side offers. Any other
                // status, such as ALERTING for an incoming call, answers.
                if (call.getCallStatus() == CallStatus.SETUP) {
                    sendOffer(call);
                } else {
                    sendAnswer(call);
                }
            }
        } else {
            Log.v(TAG, "Waiting on candidates...");
            // We're not ready to proceed with the call until our ice candidates are available
        }
    }

    /**
     * Glare is both sides offering at once. This side forgets its own pending offer and drops the
     * incoming one, so the next offer from the far end is treated as an updated offer.
     */
    private void handleGlare() {
        Log.d(TAG, "handleGlare");
        mOutboundOfferPending = false;
    }

    /**
     * Replies at once to each PING, with no state change.
     */
    public void handlePing() {

        Log.d(TAG, "Received a PING...sending PONG");

        sendServerMessage(CallServerMessageBuilder.createPongMessage());

    }

    /**
     * Creates or finds the call through the strategy-specific path. The setup callback runs only
     * for a new incoming call: it sends RINGING, applies the remote offer and creates an answer.
     * That answer is not sent here; it goes out later through considerState.
     */
    public void handleOffer(final String callID, final String remoteParty, final String sdp) {
        Log.d(TAG, "handleOffer: callID= " + callID + " remoteParty=" + remoteParty + " sdp=" + sdp);
        handleOfferWithPostRingingCallback(callID, remoteParty, sdp, new SetupHandler() {
            @Override
            public void handleSetup(final CallImpl call) {
                Log.v(TAG, "handleOffer: handleSetup " + call);
                if (call != null) {
                    sendRinging(call);
                    // The remote offer has to be applied before createAnswer, since a WebRTC
                    // answer is generated against the remote description.
                    call.getPeerConnectionClient().setRemoteDescription("OFFER", sdp);
                    call.getPeerConnectionClient().createAnswer(
                            new SdpObserver() {

                                @Override
                                public void onCreateSuccess(final SessionDescription description) {
                                    // The status moves to ALERTING only if the remote description
                                    // is actually in place when the answer has been created.
                                    String remSessDes = call.getPeerConnectionClient().getRemoteDescription();
                                    if (remSessDes != null) {
                                        call.setStatus(CallStatus.ALERTING);
                                        call.onAlerting();
                                    }
                                }

                                @Override
                                public void onSetSuccess() {
                                }

                                @Override
                                public void onCreateFailure(final String error) {
                                }

                                @Override
                                public void onSetFailure(final String error) {
                                }
                            }
                    );
                }
            }
        }
        );

        // In the trickle strategy the call is created on a background thread after configuration
        // arrives, so it may not exist yet. The timer therefore tries at once and then every 500
        // ms.
        if (mQueuedRemoteNameChange != null) {
            // no call object created yet - we need to schedule the update of the call displayname
            Log.d(TAG, "About to set display name of caller on call. " +
                    "RemoteDisplayName: " + mQueuedRemoteNameChange);
            Timer displayNameTimer = new Timer("handleDisplayNameTimer");
            displayNameTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    CallImpl callImpl = getCallImplWithID( callID );
                    if (callImpl == null) {
                        Log.d(TAG, "Call not created yet, waiting little while before trying again...");
                    } else {
                        // The queued field is read when the timer task runs, so a name that
                        // arrived in the meantime is the one applied.
                        doHandleDisplayName(callImpl, mQueuedRemoteNameChange);
                        mQueuedRemoteNameChange = null;
                        Log.d(TAG, "Display name has been set");
                        displayNameTimer.cancel();
                    }
                }
            }, 0, 500);
        } else {
            Log.d(TAG, "No display name to set on call");
        }
    }

    /**
     * Handles a re-offer during an established call. The remote offer is applied first, and the
     * answer is sent from onCreateSuccess once it has been created.
     */
    private void handleUpdatedOffer(final CallImpl call, final String sdp) {

        Log.d(TAG, "handleUpdatedOffer");

        Log.d(TAG, "Offer during call.  SDP was: " + sdp);

        call.getPeerConnectionClient().setRemoteDescription("OFFER", sdp);

        SdpObserver observer = new SdpObserver() {

            @Override
            public void onSetSuccess() {
            }

            @Override
            public void onSetFailure(final String error) {
            }

            @Override
            public void onCreateSuccess(final SessionDescription sdp) {
                sendAnswer(call);
            }

            @Override
            public void onCreateFailure(final String error) {
            }
        };

        // If we think we're on hold and we get a new offer without being in
        // a setsrecvonly then we should not attempt to restore the channel
        // against our will!
        if (call.getHoldState() == CallImpl.HoldState.LOCAL_HOLD
            || call.getHoldState() == CallImpl.HoldState.BOTH_HOLD) {
            // A hold offer from the far end gets a normal answer. Any other offer gets a forced
            // hold answer, so that, for example, a sendrecv offer in LOCAL_HOLD does not lift the
            // local hold.
            if (isHoldOffer(sdp)) {
                call.getPeerConnectionClient().createAnswer(observer);
            } else {
                call.getPeerConnectionClient().createForcedHoldAnswer(observer);
            }
        } else {
            call.getPeerConnectionClient().createAnswer(observer);
        }
    }

    /**
     * Handles the server asking this side to produce an offer. It expects a call with this ID to
     * exist. The stream is marked OFFERED before the offer is created, so the ANSWER that follows
     * is accepted by handleAnswer.
     */
    public void handleOfferRequest(final String callId, final String remoteAddress) {
        Log.d(TAG, "handleOfferRequest");
        CallImpl call = getCallImplWithID(callId);
        call.setStreamState(CallImpl.StreamState.OFFERED);
        call.setRemoteAddress(remoteAddress);
        if (call.getCallStatus() != CallStatus.SETUP) {
            if (call.getHoldState() == CallImpl.HoldState.LOCAL_HOLD
                    || call.getHoldState() == CallImpl.HoldState.BOTH_HOLD) {
                // The ANSWER to this offer turns LOCAL_HOLD_OFFERED into LOCAL_HOLD.
                // While both sides hold, BOTH_HOLD_LOCAL_OFFERED turns into BOTH_HOLD instead.
                call.setHoldState(call.getHoldState() == CallImpl.HoldState.BOTH_HOLD
                        ? CallImpl.HoldState.BOTH_HOLD_LOCAL_OFFERED : CallImpl.HoldState.LOCAL_HOLD_OFFERED);
                // createAndSendHoldOffer only changes NO_HOLD and REMOTE_HOLD, so the offered
                // state set just above is kept.
                createAndSendHoldOffer(call);
            } else {
                // Without a local hold, a normal offer is made, which handleAnswer treats as a
                // resume if a hold is still recorded.
                createAndSendOffer(call);
            }
        } else {
            // A call still in SETUP has not been offered yet, so it reports alerting and sends
            // RINGING instead of an offer.
            call.onAlerting();
            sendRinging(call);
        }
    }

    /**
     * The strategy is chosen again for every offer and stored in the shared field, so it also
     * changes how calls already in progress handle candidates.
     */
    private void handleOfferWithPostRingingCallback(final String callId,
            final String remoteAddress, final String sdp, final SetupHandler handler) {

        trickleIceStrategy = adoptTrickleIceStrategy();
        Log.d(TAG, "handleOfferWithPostRingingCallback " + trickleIceStrategy);

        if (trickleIceStrategy) {
            handleOfferWithPostRingingCallbackTrickleIce(callId, remoteAddress, sdp, handler);
        } else {
            handleOfferWithPostRingingCallbackStandard(callId, remoteAddress, sdp, handler);
        }
    }

    private void handleOfferWithPostRingingCallbackStandard(final String callId,
                                              final String remoteAddress,
                                              final String sdp,
                                              final SetupHandler handler) {

        Log.d(TAG, "handleOfferWithPostRingingCallbackStandard mOutboundOfferPending=" + mOutboundOfferPending);

        // Incoming offers are treated as containing video whenever the device has a camera.
        final boolean hasVideo = Camera.getNumberOfCameras() > 0;
        Log.v(TAG, "OFFER " + (hasVideo?"contains":"does not contain") + " video");

        // In the standard strategy createNewCall has already built the peer connection from the
        // STUN servers.
        CallImpl call = getOrCreateCall(callId, hasVideo);

        switch (call.getCallStatus()) {
            case UNINITIALIZED:
                Log.v(TAG, "Current(new) call state is UNINITIALIZED " + call);
                // If this is an incoming call, we need to set up our call first.
                call.setRemoteAddress(remoteAddress);
                handler.handleSetup(call);
                break;
            case IN_CALL:
            case MEDIA_PENDING:
                // An offer during a call is either glare or an updated offer
                if (mOutboundOfferPending){
                    handleGlare();
                } else {
                    handleUpdatedOffer(call, sdp);
                    // handleUpdatedOffer checks the hold state before this offer changes it. A
                    // hold offer arriving in NO_HOLD is answered normally and then turns the state
                    // into REMOTE_HOLD.
                    if (isHoldOffer(sdp)) {
                        handleHold(call);
                    }
                    else if (call.getHoldState() == CallImpl.HoldState.REMOTE_HOLD
                            || call.getHoldState() == CallImpl.HoldState.BOTH_HOLD) {
                        handleResume(call);
                    }
                }
                break;
            // Any other status, such as ALERTING or ENDED, leaves the offer unhandled.
            default:
                // Error
                Log.w(TAG, "Received OFFER in wrong state");
                break;
        }
    }

    /**
     * Returns at once. A new thread per offer waits, with no time limit and ignoring interrupts,
     * until a call configuration has been received, then dispatches on the call status.
     */
    private void handleOfferWithPostRingingCallbackTrickleIce(final String callId,
            final String remoteAddress, final String sdp, final SetupHandler handler) {

        Log.d(TAG, "handleOfferWithPostRingingCallbackTrickleIce mOutboundOfferPending=" + mOutboundOfferPending);

        //Wait for config then carry on.
        final boolean hasVideo = Camera.getNumberOfCameras() > 0;
        Log.v(TAG, "OFFER " + (hasVideo?"contains":"does not contain") + " video");

        Thread callTrickleIceHandler = new Thread(new Runnable() {

            @Override
            public void run() {
                while (receivedCallConfiguration == false) {
                    Log.d(TAG, "Waiting for call configuration...");
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException ignored) {}
                }

                // In the trickle strategy a new call's peer connection is created here with the
                // configured ICE servers, which are set before the flag the loop above waits on.
                CallImpl call = getOrCreateCall(callId, hasVideo);

                switch (call.getCallStatus()) {
                    case UNINITIALIZED:
                        Log.v(TAG, "Current(new) call state is UNINITIALIZED " + call);
                        // If this is an incoming call, we need to set up our call first.
                       call.setRemoteAddress(remoteAddress);
                       handler.handleSetup(call);
                      break;
                    case IN_CALL:
                        Log.v(TAG, "Current call state is IN_CALL");
                       // An offer during a call is either glare or an updated offer
                        if (mOutboundOfferPending){
                           handleGlare();
                         } else {
                          handleUpdatedOffer(call, sdp);
                           if (isHoldOffer(sdp)) {
                             handleHold(call);
                           } else if (call.getHoldState() == CallImpl.HoldState.REMOTE_HOLD
                               || call.getHoldState() == CallImpl.HoldState.BOTH_HOLD) {
                              handleResume(call);
                          }
                        }
                        break;
                    // Unlike the standard path, an offer in MEDIA_PENDING is not rejected here. It
                    // is deferred until the call reaches IN_CALL.
                    case MEDIA_PENDING:
                        Log.w(TAG, "Current call state is MEDIA_PENDING and we have received an OFFER");
                      // Wait until the call reaches IN_CALL before handling the offer
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                // This compares enum declaration order, so any status declared at
                                // or after IN_CALL ends the wait.
                                while (call.getCallStatus().ordinal() < CallStatus.IN_CALL.ordinal()) {
                                    try {
                                        Thread.sleep(250);
                                    } catch (InterruptedException ignored) {}
                                    Log.w(TAG, "Waiting for call status of IN_CALL before handling OFFER");
                                }

                                Log.w(TAG, "Call status now IN_CALL therefore handling OFFER");
                                // Goes straight to the standard handler without choosing the
                                // strategy again. The call already exists, so nothing is created.
                                // If its status is by then anything but IN_CALL or MEDIA_PENDING,
                                // the offer is logged as arriving in the wrong state.
                                handleOfferWithPostRingingCallbackStandard(callId, remoteAddress, sdp, handler);
                            }
                        }).start();
                        break;
                   default:
                        // Error
                        Log.w(TAG, "Received OFFER in wrong state");
                        break;
                }
            }
        });
        callTrickleIceHandler.start();
    }
   /**
    * Only NO_HOLD and LOCAL_HOLD change. States such as REMOTE_HOLD, or those ending in _OFFERED,
    * are left as they are.
    */
   private void handleHold(final CallImpl call) {
       Log.d(TAG, "handleHold");
       if (call.getHoldState() == CallImpl.HoldState.NO_HOLD){
           call.setHoldState(CallImpl.HoldState.REMOTE_HOLD);
       }
       else if (call.getHoldState() == CallImpl.HoldState.LOCAL_HOLD) {
           call.setHoldState(CallImpl.HoldState.BOTH_HOLD);
       }
   }

   /**
    * This undoes handleHold, and any state other than REMOTE_HOLD or BOTH_HOLD is left as it is.
    */
   private void handleResume(final CallImpl call) {
       Log.d(TAG, "handleResume");
        if (call.getHoldState() == CallImpl.HoldState.REMOTE_HOLD) {
            call.setHoldState(CallImpl.HoldState.NO_HOLD);
        }
        else if (call.getHoldState() == CallImpl.HoldState.BOTH_HOLD) {
            call.setHoldState(CallImpl.HoldState.LOCAL_HOLD);
        }
    }

    /**
     * The gateway sends REMOTE_HELD and REMOTE_UNHELD when it relays a hold or resume offer. Only
     * the call and its listener are told here: the hold state follows that offer's SDP.
     */
    public void handleRemoteHeld(final String callId) {
        Log.d(TAG, "handleRemoteHeld");
        CallImpl call = getCallImplWithID(callId);
        if (call != null) {
            call.onRemoteHeld();
        }
    }

    /**
     * This mirrors handleRemoteHeld and ignores unknown call IDs.
     */
    public void handleRemoteUnheld(final String callId) {
        Log.d(TAG, "handleRemoteUnheld");
        CallImpl call = getCallImplWithID(callId);
        if (call != null) {
            call.onRemoteUnheld();
        }
    }

    /**
     * A plain substring test over the whole SDP. Text with only "a=sendonly" or "a=inactive"
     * counts as a hold. Any "sendrecv" or "recvonly" anywhere, in any media section, makes it a
     * normal offer.
     */
    private boolean isHoldOffer(String sdp) {
        if (!sdp.contains("sendrecv") && !sdp.contains("recvonly")) {
            return true;
        }
        return false;
    }

    /**
     * The answer is applied only when this side has an offer outstanding. The remote description
     * is set, the stream is marked answered, OK is sent and the glare flag is cleared before the
     * hold state moves on.
     */
    public void handleAnswer(final String callID, final String sdp) {
        Log.d(TAG, "handleAnswer");
        CallImpl call = getCallImplWithID(callID);
        if (call != null) {
            if (call.getStreamState()==CallImpl.StreamState.OFFERED) {
                call.getPeerConnectionClient().setRemoteDescription("ANSWER", sdp);
                call.setStreamState(CallImpl.StreamState.ANSWERED);
                call.updateStatusAndCallback();
                sendOK(call);
                mOutboundOfferPending = false;
                // An _OFFERED state becomes its settled hold. A settled LOCAL_HOLD or BOTH_HOLD
                // means this answered a resume offer, so the local part is dropped. NO_HOLD and
                // REMOTE_HOLD have no case and stay as they are.
                switch (call.getHoldState()) {
                    case LOCAL_HOLD_OFFERED:
                        call.setHoldState(CallImpl.HoldState.LOCAL_HOLD);
                        break;
                    case BOTH_HOLD_LOCAL_OFFERED:
                        call.setHoldState(CallImpl.HoldState.BOTH_HOLD);
                        break;
                    case LOCAL_HOLD:
                        call.setHoldState(CallImpl.HoldState.NO_HOLD);
                        break;
                    case BOTH_HOLD:
                        call.setHoldState(CallImpl.HoldState.REMOTE_HOLD);
                        break;
                }
            } else if (!call.mIsCaller) {
                // As the callee, acknowledge the answer with an OK
                sendOK(call);
            } else {
                // A caller receiving an ANSWER with no offer outstanding only reports an error,
                // and the call is not ended here.
                call.onError("FAILED", "Received ANSWER in wrong state", null);
            }
        }
    }

    /**
     * For an unknown call the error is only logged. For a known call the error-specific callback
     * is arranged first, and then endCall sends END and removes the call.
     */
    public void handleError(final String callId, final String errorType,
            final String reason) {

        Log.d(TAG, "handleError");

        Call call = getCallImplWithID(callId);

        if (call == null) {
            // A BUSY with exactly this reason is logged as an ordinary rejection, not as an error.
            if ( "BUSY".equals( errorType ) &&
                        "Call Terminated by Callee".equals( reason )) {
                Log.i(TAG, "Call rejected");
            } else {
                Log.e(TAG, "[Current call is null] The reason is, '" + reason + "'");
            }
        } else {
            handleErrorsInCall( call, errorType, reason );
            // generalCallError's callback fires 100 ms later, after the call has left the list.
            // The timer task holds the call object itself, so the callback still reaches it.
            endCall(call);
        }

    }

    /**
     * FAILED, NOMATCH and unknown types go through the 100 ms delayed generalCallError. BUSY,
     * TIMEOUT and NOTFOUND set ERROR and cancel any pending general error first. So a FAILED
     * followed by a BUSY within 100 ms produces only onBusy, and a general error arriving after
     * ERROR is set is skipped when it fires.
     */
    private void handleErrorsInCall( final Call call, final String errorType, final String reason ) {
        CallImpl callImpl = (CallImpl) call;
        if ("FAILED".equals(errorType)) {
            generalCallError( callImpl, "FAILED", "Failed error message retrieved.",
                    reason );
        } else if ("BUSY".equals(errorType)) {
            callImpl.setStatus(CallStatus.ERROR);
            clearErrorTimer();
            callImpl.onBusy();
        } else if ("TIMEOUT".equals(errorType)) {
            callImpl.setStatus(CallStatus.ERROR);
            clearErrorTimer();
            callImpl.onTimeout();
        } else if ("NOTFOUND".equals(errorType)) {
            callImpl.setStatus(CallStatus.ERROR);
            clearErrorTimer();
            callImpl.onNotFound();
        } else if ("MEDIA_UNAVAILABLE".equals(errorType)) {
            // Reported by PeerConnectionClient when the local stream has no track to send.
            clearErrorTimer();
            callImpl.onMediaUnavailable();
        } else if ("NOMATCH".equals(errorType)) {
            // With reason "x", the reported reason is "Invalid offer received by the server:
            // NOMATCH x".
            generalCallError( callImpl, "NOMATCH", "Call failed",
                    "Invalid offer received by the server: " + errorType + " " + reason );
        } else {
            generalCallError( callImpl, "FAILED", "The call failed with an unknown error type.",
                    reason );
        }
    }

    /**
     * RINGING only matters for an outgoing call that is still dialling. For any other call it is
     * ignored.
     */
    public void handleRinging(final String callId) {

        Log.d(TAG, "handleRinging");

        CallImpl call = getCallImplWithID(callId);

        if (call != null) {

            if (call.isDialling()) {
                call.setConnectedness(CallImpl.Connectedness.RINGING);
                call.updateStatusAndCallback();
            }
        }
    }

    /**
     * Marks the call connected. updateStatusAndCallback combines this with the stream state, so
     * the call goes in-call only once it has also been answered.
     */
    public void handleEstablished(final String callId) {

        Log.d(TAG, "handleEstablished");

        CallImpl call = getCallImplWithID(callId);

        if (call != null) {
            call.setConnectedness(CallImpl.Connectedness.CONNECTED);
            call.updateStatusAndCallback();
        }
    }

    /**
     * The server ended the call, so no END is sent back. ENDED is set before removal so that the
     * waiting loops and SendIceCandidateTimerTask, which read the status, see it.
     */
    public void handleEnd(final String callID) {
        Log.d(TAG, "handleEnd");
        CallImpl call = getCallImplWithID(callID);
        if (call != null) {
            call.setStatus(CallStatus.ENDED);
            doEndCall(call);
        }
    }


    /**
     * junit's Assert throws on a null call. The peer connection is closed before the call leaves
     * the list.
     */
    private void doEndCall( Call call ) {
        Assert.assertNotNull(call);
        ((CallImpl)call).getPeerConnectionClient().closePeerConnection();
        mCurrentCalls.remove(call);
        call = null;
        Log.i(TAG, "call ended");
    }

    /**
     * Incoming calls are created with no remote address and the server's call ID. In the standard
     * strategy createNewCall has already built the peer connection, so only the trickle strategy
     * builds one here.
     */
    private CallImpl getOrCreateCall(final String callId, final boolean hasVideo) {

        CallImpl call = getCallImplWithID(callId);

        if (call == null) {
            Log.w(TAG, "No current call exists, so let's create one now.");

            call = createNewCall(null, hasVideo);
            call.setID(callId);

            if (trickleIceStrategy) {
                call.getPeerConnectionClient().createPeerConnection(hasVideo, call, iceServers);
            }
        }

        return call;

    }

    /**
     * The name is set before the callback, so listeners read the new value.
     */
    protected void doHandleDisplayName(final CallImpl call, final String remoteName) {
        Assert.assertNotNull(call);
        call.setRemoteDisplayName(remoteName);
        call.onRemoteDisplayNameChanged();
    }

    /**
     * A name for a call that does not exist yet is kept in the single queue slot until the next
     * handleOffer.
     */
    public void handleDisplayName(final String callId, final String name) {

        Log.d(TAG, "handleDisplayName");

        CallImpl call = getCallImplWithID(callId);

        if (call != null) {
            doHandleDisplayName(call, name);
        } else {
            // Postpone this until we have a sane call.
            Log.w(TAG, "We don't have a call object yet, so schedule this name update for later");
            mQueuedRemoteNameChange = name;
        }

    }

    /**
     * Lets handleOffer supply the steps for a newly created incoming call. The strategy-specific
     * offer paths run them only when the call's status is UNINITIALIZED.
     */
    private interface SetupHandler {

        public void handleSetup(CallImpl call);

    }
        
    /**
     * A resume is sent as a full new offer.
     */
    private boolean sendResume(final CallImpl call) {

        Log.d(TAG, "sendResume");

        return createAndSendOffer(call);
    }

    /**
     * Once the peer connection reports the offer created, sendOffer sends the local description
     * with the imageattr line added. Creation and set failures are ignored, and the returned true
     * does not reflect the outcome.
     */
    private boolean createAndSendOffer(final CallImpl call) {

        Log.d(TAG, "createAndSendOffer ");

        call.getPeerConnectionClient().createOffer(new SdpObserver() {

            @Override
            public void onSetSuccess() {
            }

            @Override
            public void onSetFailure(final String errors) {
            }

            @Override
            public void onCreateSuccess(final SessionDescription sdp) {
                sendOffer(call);
            }

            @Override
            public void onCreateFailure(final String errors) {
            }
        });

        return true;

    }

    /**
     * The offer is sent before the hold state changes. NO_HOLD becomes LOCAL_HOLD_OFFERED and
     * REMOTE_HOLD becomes BOTH_HOLD_LOCAL_OFFERED. Any other state, such as one set by
     * handleOfferRequest just before, is kept.
     */
    private boolean createAndSendHoldOffer(final CallImpl call) {
        SdpObserver holdOfferObserver = new SdpObserver() {

            @Override
            public void onSetSuccess() {
            }

            @Override
            public void onSetFailure(final String errors) {
            }

            @Override
            public void onCreateSuccess(final SessionDescription sdp) {
                sendOffer(call);

                if (call.getHoldState() == CallImpl.HoldState.NO_HOLD) {
                    call.setHoldState(CallImpl.HoldState.LOCAL_HOLD_OFFERED);
                }
                else if (call.getHoldState() == CallImpl.HoldState.REMOTE_HOLD) {
                    call.setHoldState(CallImpl.HoldState.BOTH_HOLD_LOCAL_OFFERED);
                }
            }

            @Override
            public void onCreateFailure(final String errors) {
            }
        };

        call.getPeerConnectionClient().createHoldOffer(holdOfferObserver);
        
        return true;
    }

    /**
     * Needs some non-loopback local address, though the address itself is not put into the
     * message. With none, it returns without sending, without marking the stream OFFERED and
     * without setting the glare flag.
     */
    private void sendOffer(final CallImpl call) {

        Log.d(TAG, "sendOffer");

        final String ipAddress = getLocalIpAddress();

        if (TextUtils.isEmpty(ipAddress)) {
            return;
        }

        sendServerMessage(CallServerMessageBuilder.createOfferMessage(call.getCallId(),
                getSdpToSend(call)));

        // Marking OFFERED is what lets handleAnswer accept the reply.
        call.setStreamState(CallImpl.StreamState.OFFERED);

        if (call.getCallStatus() == CallStatus.SETUP) {
            // If we've only just set up the call then we weren't already active, so update the status.
            // If this is a re-INVITE then the stream is already up so there is nothing to update.
            call.updateStatusAndCallback();
        }

        // While this stays true, an incoming offer on an established call is treated as glare,
        // until an ANSWER or the glare handling clears it.
        mOutboundOfferPending = true;

    }

    /**
     * Sends the peer connection's current local description with one imageattr line appended.
     */
    private String getSdpToSend(final CallImpl call) {
        return addImageAttrToSdp(call.getPeerConnectionClient().getLocalDescription());
    }

    /**
     * Appends one line after the whole SDP, so it falls under the last media section. With 640x480
     * preferred and supported, the line is "a=imageattr:* send [x=640,y=480] recv
     * [x=640,y=480]\r\n". The send size is the closest supported one for the current camera; the
     * receive size is fixed.
     * Without a camera nothing is appended.
     */
    private String addImageAttrToSdp(final String sdp) {
        // We assume we're receiving VGA
        final String RcvSize = "x=640,y=480";

        // This is null when the current camera has no usable settings, for example on a device
        // without cameras.
        PhoneVideoCaptureResolution sendResolution = getClosestSupportedResolutionToPreferred();
        if (sendResolution == null) {
            // No camera resolution to offer, so the SDP goes as it is.
            return sdp;
        }

        StringBuilder imageattrBuilder = new StringBuilder();
        imageattrBuilder.append("a=imageattr:* send [");
        // Append the resolution we can send
        imageattrBuilder.append("x=");
        imageattrBuilder.append(sendResolution.getWidth());
        imageattrBuilder.append(",y=");
        imageattrBuilder.append(sendResolution.getHeight());
        // Append the resolution we can receive
        imageattrBuilder.append("] ");
        imageattrBuilder.append("recv [");
        imageattrBuilder.append(RcvSize);
        imageattrBuilder.append("]\r\n");

        return sdp + imageattrBuilder.toString();
    }

    /**
     * Does nothing for an ENDED call. A re-answer during a call leaves the stream and status
     * unchanged, since only an ALERTING call is marked answered.
     */
    private void sendAnswer(final CallImpl call, final String sdp) {
        Log.d(TAG, "sendAnswer");
        if (call.getCallStatus() == CallStatus.ENDED) {
            Log.w(TAG, "Call already ended");
        } else {
            sendServerMessage(CallServerMessageBuilder.createAnswerMessage(call.getCallId(), sdp));

            if (call.getCallStatus() == CallStatus.ALERTING) {
                // Marked as answered even when ICE has already connected while ringing: the call
                // goes in-call only once it is both answered and connected.
                call.setStreamState(CallImpl.StreamState.ANSWERED);
                call.updateStatusAndCallback();
            }
        }
    }

    /**
     * The answer text is the local description with the imageattr line appended.
     */
    private void sendAnswer(final CallImpl call) {
        sendAnswer(call, getSdpToSend(call));
    }

    /**
     * Moves an ALERTING call to MEDIA_PENDING once OK is sent. Other statuses are left unchanged.
     */
    private void sendOK(final CallImpl call) {

        Log.d(TAG, "sendOK");

        sendServerMessage(CallServerMessageBuilder.createOkMessage(call.getCallId()));

        if (call.getCallStatus() == CallStatus.ALERTING) {
            call.setStatus(CallStatus.MEDIA_PENDING);
        }

    }

    protected void sendRinging(final Call call) {
        Log.d(TAG, "sendRinging");
        sendServerMessage(CallServerMessageBuilder.createRingingMessage(call.getCallId()));
    }

    /**
     * The code is passed to the message builder as given, with no check here.
     */
    public void sendDTMFCode(final Call call, final String code) {
        Log.d(TAG, "sendDTMFCode");
        sendServerMessage( CallServerMessageBuilder.createDtmfMessage(call.getCallId(), code));
    }

    /**
     * Returns the first non-loopback address in enumeration order, whether IPv4 or IPv6. It
     * returns null when there is none or when the interface list cannot be read.
     */
    private static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                     enumIpAddr.hasMoreElements();) {

                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e(TAG, ex.toString());
        }
        return null;
    }

    /**
     * The error is reported 100 ms later on a new Timer. A second call overwrites the field, so
     * clearErrorTimer can only cancel the latest one. If the call has reached ERROR by the time
     * the task runs, the general error is dropped.
     */
    private void generalCallError( final CallImpl call,
                                  final String error,
                                  final String message,
                                  final String reason ) {
        Log.v(TAG, "generalCallError. " + error + ", " + message + ", " + reason );
        mGeneralErrorTimer = new Timer();
        mGeneralErrorTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.d(TAG, "[generalCallError] " + message + ":" + reason );
                mGeneralErrorTimer = null;
                if (call != null) {
                    if (call.getCallStatus() != CallStatus.ERROR) {
                        call.onError(error, message, reason);
                    } else {
                        Log.v(TAG, "Ignoring this error because we're already in the ERROR state");
                    }
                } else {
                    Log.w(TAG, "current call is null");
                }
            }
        }, 100);
    }

    /**
     * Cancels the pending general error so that only the specific callback that follows reaches
     * the call.
     */
    private void clearErrorTimer() {
        if ( mGeneralErrorTimer != null ) {
            mGeneralErrorTimer.cancel();
            mGeneralErrorTimer.purge();
            mGeneralErrorTimer = null;
        }
    }

    /**
     * The same listener is added only once.
     */
    @Override
    public void addListener(final PhoneListener listener) {
        if (mListeners != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    @Override
    public void removeListener(final PhoneListener listener) {
        if (mListeners != null) {
            mListeners.remove(listener);
        }
    }

    public List<Call> getCurrentCalls() {
        // Returns a copy, so callers may end calls while looping over it.
        return new ArrayList<Call>(mCurrentCalls);
    }

    /**
     * Same result as getCurrentCallImpl, without logging.
     */
    private CallImpl getActiveCall() {
        if (mCurrentCalls != null && mCurrentCalls.size() > 0) {
            return (CallImpl)mCurrentCalls.get(0);
        } else {
            return null;
        }
    }

    /**
     * Also applied through the shared LocalMediaManager, not per call.
     */
    public void setPreviewView(final VideoSurface previewView) {
        mPreviewView = previewView;
        LocalMediaManager.getInstance().setLocalVideoView(previewView);
    }

    /**
     * Stored and applied through the shared LocalMediaManager.
     */
    public void setVideoOrientation(final int orientation) {
        mOrientation = orientation;
        LocalMediaManager.getInstance().setVideoOrientation(orientation);
    }

    /**
     * Switches the first call's peer connection to this camera at once, if there is one. It
     * expects an index below the camera count, since the capture-setting and framerate lookups
     * index the per-camera lists with it.
     */
    public void setCamera(final int cameraId) {
        Log.d(TAG, "setCamera() called with cameraId: " + cameraId);
        CallImpl activeCall = getActiveCall();
        PeerConnectionClient peerConnection;
        if (activeCall != null
            && (peerConnection = activeCall.getPeerConnectionClient()) != null) {
            peerConnection.setCameraIndex(cameraId);
        }
        mCamera = cameraId;
    }

    /**
     * If there is a call in progress where the local audio/video configuration does not match the
     * proposed audio/video configuration, then a new call cannot be created using the proposed
     * audio/video configuration
     *
     * @param audio Whether audio is requested in the proposed audio/video configuration
     * @param video Whether video is requested in the proposed audio/video configuration
     * @return Whether a call using the proposed audio/video configuration can be created
     * with no conflicts / issues
     */
    private boolean isValidToCreateNewCall(final boolean audio,
                                           final boolean video) {
        // Only the first call is compared.
        if (!mCurrentCalls.isEmpty()) {
            Call aCurrentCall = mCurrentCalls.get(0);
            // Only the local audio and video configuration is compared
            return (aCurrentCall.hasLocalAudio() == audio &&
                    aCurrentCall.hasLocalVideo() == video);
        }
        return true;
    }

    /**
     * A new call cannot be created when the microphone it asks for is in use, or when it asks for
     * video on a device with no camera.
     */
    private void checkMediaAvailable(final boolean audio,
                                     final boolean video) throws CallCreationWithErrorException {
        if (audio && MicrophoneAnalyser.isMicrophoneInUse()) {
            throw new CallCreationWithErrorException(
                    "Cannot create new call with audio as the microphone is unavailable",
                    CallCreationError.MICROPHONE_UNAVAILABLE);
        }
        if (video && Camera.getNumberOfCameras() == 0) {
            throw new CallCreationWithErrorException(
                    "Cannot create new call with video as there is no camera",
                    CallCreationError.CAMERA_UNAVAILABLE);
        }
    }

    /**
     * Chooses the strategy again for this call and stores it in the shared field. The validity and
     * media checks run inside each variant, before anything is created.
     */
    public Call createCall(final String address,
                           final boolean audio,
                           final boolean video,
                           final CallListener listener) throws CallCreationWithErrorException {

        trickleIceStrategy = adoptTrickleIceStrategy();
        if (trickleIceStrategy) {
            Log.i(TAG, "Adopting Trickle ICE call strategy.");
            return createCallTrickleIce(address, audio, video, listener);
        } else {
            Log.i(TAG, "Adopting standard call strategy.");
            return createCallStandard(address, audio, video, listener);
        }
    }

    private boolean adoptTrickleIceStrategy() {
        //trickle ICE from Swift V2 and use this strategy by default
        return swiftVersion >= 2;
    }


    /**
     * Returns as soon as the call object exists. The "Connecting" thread then runs setup, marks
     * the call dialling, sends CONNECT, starts the offer and hands over to processCall, which
     * sends the OFFER once gathering completes, because the call is still in SETUP.
     */
    public Call createCallStandard(final String address,
                           final boolean audio,
                           final boolean video,
                           final CallListener listener) throws CallCreationWithErrorException {

        Log.d(TAG, "createCall standard");

        if (!isValidToCreateNewCall(audio, video)) {
            throw new CallCreationWithErrorException(
                            "Cannot create new call with audio: " + audio + " and video: "
                            + video + " as there is already an active call with " +
                            "different audio/video settings", CallCreationError.CALL_IN_PROGRESS);
        }
        checkMediaAvailable(audio, video);

         // Create our call object and set it up
        final CallImpl call = createNewCall(address, video);

        if (call == null) {
            return null;
        }

        // The listener is added before the thread starts, so it receives every callback from setup
        // onward.
        call.addListener(listener);

        Thread callPeerConnectionCreateThread = new Thread(new Runnable() {

                @Override
                public void run() {

                    if (call.setup(audio, video)) {

                        Log.d(TAG, "connectCall");

                        call.setConnectedness(CallImpl.Connectedness.DIALLING);

                        // In this strategy CONNECT is sent only if setup succeeds.
                        sendServerMessage(
                                CallServerMessageBuilder.createConnectMessage(call.getCallId(), address)
                        );

                        call.getPeerConnectionClient().createOffer();
                        // Cleared after createOffer, so processCall waits until the peer
                        // connection sets the flag true again.
                        call.getPeerConnectionClient().candidatesComplete=false;
                        processCall(call);
                    }
                }
            }, "Connecting");
        callPeerConnectionCreateThread.start();

        return call;
    }

    /**
     * CONNECT is sent on the calling thread before any waiting. Since receivedCallConfiguration
     * never goes back to false, calls after the first configuration skip the wait and reuse the
     * most recent iceServers.
     */
    public Call createCallTrickleIce(final String address,
                           final boolean audio,
                           final boolean video,
                           final CallListener listener) throws CallCreationWithErrorException {

        Log.d(TAG, "createCall Trickle ICE");

        if (!isValidToCreateNewCall(audio, video)) {
            throw new CallCreationWithErrorException(
                    "Cannot create new call with audio: " + audio + " and video: "
                            + video + " as there is already an active call with " +
                            "different audio/video settings", CallCreationError.CALL_IN_PROGRESS);
        }
        checkMediaAvailable(audio, video);

        // Create our call object and set it up
        final CallImpl call = createNewCall(address, video);

        if (call == null) {
            return null;
        }

        call.addListener(listener);

        Log.d(TAG, "connectCall");
        call.setConnectedness(CallImpl.Connectedness.DIALLING);
        sendServerMessage(
                CallServerMessageBuilder.createConnectMessage(call.getCallId(), address)
        );

        Thread callPeerConnectionCreateThread = new Thread(new Runnable() {

                @Override
                public void run() {

                    // Check if we have received call configuration and
                    // that the call has not yet ended (e.g. was cancelled or rejected).
                    while ((receivedCallConfiguration == false) &&
                           (call.getCallStatus() != CallStatus.ENDED)) {
                        Log.d(TAG, "Waiting for call configuration...");
                        try {
                            Thread.sleep(250);
                        } catch (InterruptedException ignored) {}
                    }
                    if (call.getCallStatus() == CallStatus.ENDED) {
                        Log.d(TAG, "Outgoing call has been cancelled whilst waiting for call configuration.");
                    } else {

                        // The peer connection is created only after configuration, so it gets the
                        // configured servers with the STUN servers appended.
                        call.getPeerConnectionClient().createPeerConnection(video, call, iceServers);

                        if (call.setup(audio, video)) {
                            call.getPeerConnectionClient().createOffer();
                            processCall(call);
                        }
                    }
                }
        }, "Connecting");
        callPeerConnectionCreateThread.start();

        return call;
    }

    /**
     * With one camera the stored list for index 0 is returned whatever mCamera holds. The list
     * itself is returned, not a copy.
     */
    public List<PhoneVideoCaptureSetting> getRecommendedCaptureSettings() {
        if (mSupportedCameraSettings.isEmpty()) {
            // No camera: nothing can be captured.
            return new ArrayList<PhoneVideoCaptureSetting>();
        } else if (mSupportedCameraSettings.size() == 1) {
            return mSupportedCameraSettings.get(0);
        } else {
            return mSupportedCameraSettings.get(mCamera);
        }
    }

    public List<PhoneVideoCaptureSetting> getRecommendedCaptureSettings(final int minimumFramerateRequired) {
        // Preview framerate ranges are reported per camera, not per size, so either every setting
        // of the current camera reaches the minimum or none does.
        List<PhoneVideoCaptureSetting> settings = new ArrayList<PhoneVideoCaptureSetting>();
        if (mSupportedCameraFramerates.isEmpty()) {
            return settings;
        }
        for (int[] framerateRange : mSupportedCameraFramerates.get(
                mSupportedCameraFramerates.size() == 1 ? 0 : mCamera)) {
            // Integer division truncates: a top of 29970 counts as 29 fps. With a range
            // [15000,30000] and a minimum of 25, 30 is at least 25, so all current settings are
            // returned.
            if (framerateRange[1] / ANDROID_FRAMERATE_MULTIPLIER >= minimumFramerateRequired) {
                settings.addAll(getRecommendedCaptureSettings());
                break;
            }
        }
        return settings;
    }

    public AudioDeviceManager getAudioDeviceManager() {
        return mAudioDeviceManager;
    }

    /**
     * Only affects the send size chosen for the SDP imageattr line.
     */
    public void setPreferredCaptureResolution(final PhoneVideoCaptureResolution resolution) {
        mPreferredCaptureResolution = resolution;
    }

    public void setPreferredCaptureFrameRate(final int frameRate) {
        mPreferredFramerate = frameRate;
    }

    public PhoneVideoCaptureResolution getPreferredCaptureResolution() {
        return mPreferredCaptureResolution;
    }

    public int getCamera() {
        return mCamera;
    }

    public int getPreferredCaptureFrameRate() {
        return mPreferredFramerate;
    }

    /**
     * Get the framerate supported by the phone that is closest to the framerate chosen
     * by the client.  First, we check if the client-chosen framerate is supported by
     * the phone.  If it isn't, we search for the closest framerate that is supported by
     * looking for the smallest difference between the client-chosen framerate and the
     * supported framerate range bounds.
     * @return The framerate to use.
     */
    private int getClosestSupportedFramerate(final int preferredFrameRate,
                                             final List<int[]> supportedFrameRateRanges) {
        // With a preference of 30, the target is 30000. A range containing it returns 30 at once.
        // For [7000,24000] and [40000,60000], the distances are 6000 and 10000, so the result is
        // 24. Ties keep the first range, and an empty list gives -1.
        int preferredFramerateMultiplied = preferredFrameRate * ANDROID_FRAMERATE_MULTIPLIER;
        int framerate = -1;
        int currentDistanceFromSuggested = -1;

        for (int[] framerateRange : supportedFrameRateRanges) {

            if (framerateRange[0] <= preferredFramerateMultiplied
                    && framerateRange[1] >= preferredFramerateMultiplied) {
                framerate = preferredFrameRate;
                break;
            } else {
                if (framerateRange[0] > preferredFramerateMultiplied) {
                    int thisDistance = framerateRange[0] - preferredFramerateMultiplied;
                    if (currentDistanceFromSuggested == -1
                            || thisDistance < currentDistanceFromSuggested) {
                        currentDistanceFromSuggested = thisDistance;
                        // Truncating division, so a bound of 7500 yields 7.
                        framerate = framerateRange[0] / ANDROID_FRAMERATE_MULTIPLIER; // Multiples of 1000
                    }
                } else {
                    int thisDistance = preferredFramerateMultiplied - framerateRange[1];
                    if (currentDistanceFromSuggested == -1
                            || thisDistance < currentDistanceFromSuggested) {
                        currentDistanceFromSuggested = thisDistance;
                        framerate = framerateRange[1] / ANDROID_FRAMERATE_MULTIPLIER; // Multiples of 1000
                    }
                }
            }
        }

        return framerate;
    }

    /**
     * An exact width and height match wins at once. Otherwise the smallest pixel-count difference
     * wins, with the first one kept on ties. With 640x480 preferred, 800x600 (off by 172800) beats
     * 352x288 (off by 205824). With no settings it returns null.
     */
    public PhoneVideoCaptureResolution getClosestSupportedResolutionToPreferred() {
        PhoneVideoCaptureResolution preferred = getPreferredCaptureResolution();
        long preferredMultiplied = preferred.getWidth() * preferred.getHeight();

        PhoneVideoCaptureResolution currentClosest = null;
        long distanceFromPreferred = -1;

        for (PhoneVideoCaptureSetting setting : getRecommendedCaptureSettings()) {
            int thisWidth = setting.getResolution().getWidth();
            int thisHeight = setting.getResolution().getHeight();
            if (thisWidth == preferred.getWidth() && thisHeight == preferred.getHeight()) {
                // This resolution matches the exact one requested
                currentClosest = setting.getResolution();
                break;
            } else {
                // This resolution isn't the one requested, therefore check the distance from
                // the preferred resolution by comparing the pixel counts.
                long thisDistanceFromPreferred = Math.abs((thisWidth * thisHeight) - preferredMultiplied);
                if (currentClosest == null
                        || distanceFromPreferred > thisDistanceFromPreferred) {
                    // Found one closer :-)
                    currentClosest = setting.getResolution();
                    distanceFromPreferred = thisDistanceFromPreferred;
                }
            }
        }
        return currentClosest;
    }

    /**
     * Indexes the framerate list with mCamera directly, even with a single camera, so it expects
     * at least one camera. Returns -1 when that camera reported no ranges.
     */
    public Integer getClosestSupportedFramerateToPreferred() {
        return getClosestSupportedFramerate(getPreferredCaptureFrameRate(),
                mSupportedCameraFramerates.get(mCamera));
    }

    /**
     * Counts entries in the kernel CPU directory whose whole name is "cpu" followed by digits.
     * cpu0 to cpu3 give 4, while cpufreq and cpuidle do not match. Any exception, including a null
     * listing, gives 1.
     */
    private int getNumCores() {
        try {
            //Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            // Filter to only list the devices we care about
            class CpuFilter implements FileFilter {
                @Override
                public boolean accept(File pathname) {
                    //Check if filename is "cpu", followed by a number
                    if(Pattern.matches("cpu[0-9]+", pathname.getName())) {
                        return true;
                    }
                    return false;
                }
            }
            // Get all devices under the create directory
            File[] files = dir.listFiles(new CpuFilter());
            //Return the number of cores (virtual CPU devices)
            return files.length;
        } catch(Exception e) {
            //Default to return 1 core
            return 1;
        }
    }

    /**
     * Applies through the shared LocalMediaManager, not to a single call.
     */
    @Override
    public void enableLocalAudio(final boolean enable) {
        LocalMediaManager.getInstance().enableLocalAudio(enable);
    }

    @Override
    public void enableLocalVideo(final boolean enable) {
        LocalMediaManager.getInstance().enableLocalVideo(enable);
    }

    /**
     * Listeners are notified only when the reference changes, so setting the same stream twice
     * notifies once. Once set, considerState can send offers and answers.
     */
    void setLocalMediaStream(final MediaStream stream) {
        if (mLocalMediaStream != stream) {
            mLocalMediaStream = stream;
            for (PhoneListener listener : mListeners) {
                if (listener != null) {
                    listener.onLocalMediaStream();
                }
            }
        }
    }

    MediaStream getLocalMediaStream() {
        return mLocalMediaStream;
    }

    /**
     * In the standard strategy nothing is sent here, and offers and answers wait for gathering
     * instead. In the trickle strategy each candidate gets its own task on the shared timer.
     */
    public void onIceCandidate(final CallImpl call, final IceCandidate candidate) {

        String callID = call.getCallId();

        Log.d(TAG, "onIceCandidate " + callID + " " + trickleIceStrategy + " " + candidate);

        if (trickleIceStrategy) {
            SendIceCandidateTimerTask sendIceCandidateTimerTask =
                    new SendIceCandidateTimerTask(call, candidate);
            // The first attempt comes after 500 ms, then every 250 ms at a fixed rate, until the
            // task sends the candidate or cancels itself.
            trickleIceTimer.scheduleAtFixedRate(sendIceCandidateTimerTask, 500, 250);
        }
    }

    public void handleIceCandidate(final String callID, final IceCandidate candidate) {

        Log.d(TAG, "handleIceCandidate " + callID + " " + trickleIceStrategy + " " + candidate);
        // In the standard strategy remote candidates are ignored here. Expects the call ID to
        // match a known call, and ignores the candidate otherwise.
        if (trickleIceStrategy) {
            CallImpl call = getCallImplWithID(callID);

            // The ordinal comparison relies on enum declaration order: any status declared after
            // IN_CALL counts as finished.
            if (call == null || call.getCallStatus().ordinal() > CallStatus.IN_CALL.ordinal()) {
                // The call is no longer in progress, so the remote candidate is not applied
                Log.d(TAG, "Call has been terminated so no need to set remote ICE candidate.");
            } else {
                call.getPeerConnectionClient().onRemoteIceCandidate(candidate);
            }
        }
    }

    /**
     * One task per local candidate. cancel() removes only this task, and the shared timer keeps
     * running for the others.
     */
    class SendIceCandidateTimerTask extends TimerTask {
        private CallImpl call;
        private IceCandidate candidate;
        SendIceCandidateTimerTask(final CallImpl call, final IceCandidate candidate){
            this.call = call;
            this.candidate = candidate;
        }
        @Override
        public void run() {
            Log.d(TAG, "SendIceCandidateTimerTask " + call.getCallStatus().ordinal());
            // A call whose status is declared after IN_CALL has ended, so the candidate is
            // dropped.
            if (call.getCallStatus().ordinal() > CallStatus.IN_CALL.ordinal()) {
                Log.d(TAG, "Call has been terminated so no need to send ICE candidate.");
                cancel();
            } else if (call.isConnected()) {
                Log.d(TAG, "SendIceCandidateTimerTask sending " + call.getCallId() + " " + candidate);
                sendServerMessage(
                        CallServerMessageBuilder.createIceCandidateMessage(call.getCallId(), candidate)
                );
                cancel();
            } else {
                Log.d(TAG, "SendIceCandidateTimerTask waiting for call establishment before sending ICE candidate " + call.getCallId() + " " + candidate);
            }
        }
    }

    /**
     * Appends the STUN servers to the caller's own list, and the latest configuration replaces any
     * earlier one for every later call. iceServers is assigned before the volatile flag, so a
     * thread that sees the flag true also sees the list. The call ID is only logged.
     */
    public void handleCallConfig(final String callID, final List<PeerConnection.IceServer> servers) {

        servers.addAll(stunServers);
        iceServers = servers;
        Log.d(TAG, "handleCallConfig " + callID + " " + servers);
        receivedCallConfiguration = true;
    }

    /**
     * The app's STUN servers (null for none) go to every peer connection, beside those of the
     * call configuration.
     */
    public void setStunServerUrls(final List<String> urls) {
        // Each call appends, and repeated URLs are kept.
        if (urls != null) {
            for (String url : urls) {
                stunServers.add(new PeerConnection.IceServer(url));
            }
        }
    }

    /**
     * Takes effect at the next createCall or incoming offer, when the strategy is chosen again.
     */
    public void setSwiftVersion(final int version) {

        swiftVersion = version;
    }
}
