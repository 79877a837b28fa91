package com.mivotor.fcsdk.android.phone.impl;

import android.content.Context;
import android.util.Log;

import com.mivotor.fcsdk.android.phone.VideoSurface;
import com.mivotor.fcsdk.android.phone.impl.CallImpl.StreamState;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoTrack;

/**
 * Encapsulates the WebRTC PeerConnection
 * Talks to webrtc and does several things for making calls
 *
 * 1) handles media stream life cycle (add/remove) 2) handles adding/removing
 * renders to/from streams 3) creates offer/answers 4) listens and processes web
 * rtc events (RTCStats updates, state change)
 *
 */
class PeerConnectionClient implements PeerConnection.Observer {
    private static final String TAG = PeerConnectionClient.class.getSimpleName();

    private static final String MEDIA_STREAM_LABEL_LOCAL = "local_media_stream";
    private static final String MEDIA_STREAM_LABEL_REMOTE = "remote_media_stream";
    /**
     * Error code passed to handleError when the local audio or video stream cannot be obtained.
     * Callers can match on it.
     */
    public static final String MESSAGE_ERROR_MEDIA_UNAVAILABLE = "MEDIA_UNAVAILABLE";

    //PeerConnectionFactory class creates PeerConnection and video/audio MediaStreams.
    private PeerConnectionFactory mFactory;
    private PeerConnection mPeerConnection;
    private PhoneImpl mCallManager;
    private LocalMediaManager mLocalMediaManager;
    private CallStatisticsMonitor mCallStatisticsMonitor;

    //An active stream is a local or remote stream in use.
    private Hashtable<String, MediaStream> mActiveStreams = null;

    //Call abstraction wrapper
    private CallImpl mCall;

    //VideoSurfaceImpl used to display the remote stream.
    private VideoSurfaceImpl mRemoteVideoView;

    //Set to true once ICE gathering is complete.
    public  boolean candidatesComplete;

    //Renderer attached to the remote video track.
    private VideoRenderer mRemoteRenderer;

    //Camera index used for video capture.
    private int mCameraIndex;

    private Context mContext;

    private VideoSurfaceImpl.VideoRendererCallbacks remoteCallbacks;

    /**
     * Creates peer connection client.
     * @param context context used to initialise the PeerConnectionFactory.
     * @param callManager phone that owns the calls.
     */
    public PeerConnectionClient(Context context,
                                PhoneImpl callManager) {
        // If the factory cannot be obtained, this returns early and leaves the stream table, local
        // media manager and context unset.
        Log.d(TAG, "Constructor");
        mCallManager = callManager;

        // If the factory lookup throws, the constructor returns early. The factory, stream table,
        // media manager and context are then left unset.
        try {
            // The library manages media devices. PeerConnectionFactory is the class to create PeerConnection and video/audio MediaStreams.
            mFactory = PeerConnectionFactoryManager.getInstance().getFactory(context);
        } catch (RuntimeException re) {
            Log.e(TAG, "Failed to get PeerConnectionFactory. Error Details: " + re);
            re.printStackTrace();
            return;
        }

        if (mFactory == null) {
            Log.e(TAG, "Failed to initialize PeerConnectionFactory");
        } else {
            Log.d(TAG, "PeerConnectionFactory creation success");

            mLocalMediaManager = LocalMediaManager.getInstance();

            // Read once here; setCameraIndex changes it for the next createPeerConnection only.
            // The camera index is read once here. setCameraIndex can still change it before
            // createPeerConnection builds the video stream.
            mCameraIndex = mCallManager.getCamera();

            mActiveStreams = new Hashtable<String, MediaStream>();
            mContext = context;
        }
    }

    public static PeerConnectionClient create(Context context,
                                              PhoneImpl callManager) {
        Log.d(TAG, "create");
        return new PeerConnectionClient(context,
                callManager);
    }

    public void destroy () {
        Log.d(TAG, "destroy");
        closePeerConnection();
    }

    /**
     * A renderer is attached only when a peer connection exists and a remote stream is already
     * stored. Otherwise onAddStream attaches it once the stream arrives. Passing null detaches the
     * renderer from the stored remote stream.
     * register/de-register a remote video renderer
     */
    void setRemoteVideoView (VideoSurface remoteView) {
        Log.d(TAG, "setRemoteVideoView "+mPeerConnection);

        mRemoteVideoView = (VideoSurfaceImpl)remoteView;
        // The remote stream stays in the table after onAddStream, so a view set later can still
        // get a renderer.
        MediaStream stream = mActiveStreams.get(MEDIA_STREAM_LABEL_REMOTE);

        if(remoteView != null) {
            // We should make sure the peer connection has been set before
            // setting remote video view
            if (mPeerConnection != null) {
                Log.d(TAG, "setRemoteVideoView stream "+stream);
                if (stream != null) {
                    addRemoteVideoRenderer(stream);
                }
            }
        } else {
            mRemoteVideoView = null;
            removeRemoteVideoRenderer(stream);
        }
    }

    /**
     * register/de-register a local video renderer
     */
    void setLocalVideoView (VideoSurface localView) {
        Log.d(TAG, "setLocalVideoView "+mPeerConnection);
        mLocalMediaManager.setLocalVideoView(localView);
    }

    /**
     * Create a PeerConnection and add the local media stream to it.
     * Setup the real WebRTC peer connection
     * @param bVideoFlag true to add a local video stream, false for audio only.
     * @param call Wrapper object for PeerConnection
     * @param iceServers List of STUN/TURN candidates
     */
    public synchronized boolean createPeerConnection(boolean bVideoFlag, CallImpl call,
                                                     List<PeerConnection.IceServer> iceServers) {
        Log.d(TAG, "createPeerConnection "+iceServers);

        // Repeated calls return true without adding the local stream again or changing the call.
        // An existing connection is kept as is; the arguments of this call, including the call to
        // bind, are ignored.
        if (mPeerConnection != null) {
            Log.v(TAG, "A peer connection already exists");
            return true;
        }

        candidatesComplete = true;
        // A null list becomes a fresh Vector. A caller's empty list gets the placeholder entry
        // added in place.
        // A null list is replaced, and an empty one gets a single entry, so the factory never gets
        // an empty list. A caller's empty list is changed in place.
        if(iceServers == null) {
            iceServers = new Vector<>();
        }

        if (iceServers.isEmpty()) {
            // If no TURN server is received, create an un-configured PeerConnection.
            PeerConnection.IceServer ice = new PeerConnection.IceServer("");
            iceServers.add(ice);
        }

        // constraints enabling DTLS-SRTP key agreement
        MediaConstraints constraints = new MediaConstraints();
        // Optional constraint that asks the connection to use DTLS-SRTP key agreement.
        MediaConstraints.KeyValuePair dtlsAndSrtp =
                new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true");
        constraints.optional.add(dtlsAndSrtp);

        mPeerConnection = mFactory.createPeerConnection(iceServers, constraints,
                this);

        if (mPeerConnection == null) {
            Log.e(TAG, "createPeerConnection failed");
            return false;
        }

        MediaStream localMediaStream;
        // LocalMediaManager hands out a shared local stream, so concurrent calls reuse the same
        // media. This is why closing keeps that stream alive while other calls remain.
        if (bVideoFlag) {
            localMediaStream = mLocalMediaManager.
                    getOrCreateLocalVideoStream(mFactory, mCameraIndex, mCallManager);
            // Missing tracks are reported with the call id, or null when there is no call, and the
            // method returns false.
            if(localMediaStream == null ||
                    localMediaStream.videoTracks == null ||
                    localMediaStream.videoTracks.isEmpty()) {
                Log.e(TAG, "createPeerConnection create video stream failed");
                mCallManager.handleError(call != null ? call.getCallId() : null,
                        MESSAGE_ERROR_MEDIA_UNAVAILABLE, "Local video unavailable");
                // Ending the call may have closed the connection already.
                if (mPeerConnection != null) {
                    mPeerConnection.dispose();
                    mPeerConnection = null;
                }
                return false;
            }
        } else {
            localMediaStream = mLocalMediaManager.getOrCreateLocalAudioStream(mFactory);
            if(localMediaStream == null ||
                    localMediaStream.audioTracks == null ||
                    localMediaStream.audioTracks.isEmpty()) {
                Log.e(TAG, "createPeerConnection create audio stream failed");
                mCallManager.handleError(call != null ? call.getCallId() : null,
                        MESSAGE_ERROR_MEDIA_UNAVAILABLE, "Local audio unavailable");
                // Ending the call may have closed the connection already.
                if (mPeerConnection != null) {
                    mPeerConnection.dispose();
                    mPeerConnection = null;
                }
                return false;
            }
        }

        // The stream table, mCall and the phone's local stream are updated only when addStream
        // succeeds. A failure gives up the connection and returns false.
        if (mPeerConnection.addStream(localMediaStream, new MediaConstraints())) {
            mActiveStreams.put(MEDIA_STREAM_LABEL_LOCAL, localMediaStream);
            // We do not expect the call to be null or different to the one in PhoneImpl.
            // With no call given, the manager's current call is the one that receives ICE
            // candidates and state updates.
            if(call == null) {
                mCall = mCallManager.getCurrentCallImpl();
            }else{
                mCall = call;
            }
            mCallManager.setLocalMediaStream(localMediaStream);
        } else {
            Log.e(TAG, "Adding local media stream to peer connection failed");
            mPeerConnection.dispose();
            mPeerConnection = null;
            return false;
        }

        return true;
    }

    /**
     * Only the first video track is touched. This does nothing when no renderer is attached.
     */
    private void removeRemoteVideoRenderer(MediaStream stream) {
        // Only the first video track ever gets a renderer, so only that one is checked.
        if (stream != null && !stream.videoTracks.isEmpty()) {
                VideoTrack vt = stream.videoTracks.get(0);
                if(vt != null) {
                    if (mRemoteRenderer != null) {
                        Log.d(TAG, "Removing renderer: " + mRemoteRenderer);
                        vt.removeRenderer(mRemoteRenderer);
                        mRemoteRenderer = null;
                    }
                }
            }
    }

    /**
     * Add the renderer If any remote video stream is already available in the
     * PeerConnection for the peer.
     */
    private void addRemoteVideoRenderer(MediaStream stream) {
        Log.d(TAG, "addRemoteVideoRenderer");
        // With no view yet, setRemoteVideoView attaches the renderer later.
        if (mRemoteVideoView == null) {
            Log.d(TAG, "UI remote video view is null");
            return;
        }

        // If we have a remote stream then create a renderer.
        if (stream.videoTracks != null) {
            if(stream.videoTracks.size() > 0) {
                // Adding only one renderer
                Log.d(TAG, "Adding REMOTE video renderer " + stream.videoTracks.size());
                VideoTrack videoTrack = stream.videoTracks.get(0);
                if (videoTrack != null) {
                    // The previous renderer is removed first, so the track never holds two
                    // renderers from this client.
                    // The previous renderer is taken off first, so at most one remote renderer is
                    // attached at a time.
                    removeRemoteVideoRenderer(stream);
                    if (remoteCallbacks != null) {
                        remoteCallbacks.destroy();
                    }
                    // The callbacks are kept so closePeerConnection can destroy them.
                    remoteCallbacks = mRemoteVideoView.createCallbacks(VideoSurface.Endpoint.REMOTE);

                    mRemoteRenderer = new VideoRenderer(remoteCallbacks);
                    Log.d(TAG, "Adding REMOTE video renderer");

                    videoTrack.addRenderer(mRemoteRenderer);

                } else{
                    Log.w(TAG, "the video track is null");
                }
            }
        }
    }

    /**
     * Close the peerconnection connection.
     *  close current PeerConnection
     */
    public synchronized void closePeerConnection() {
        Log.d(TAG, "closePeerConnection");
        // Check video object before releasing the callbacks.
        if(remoteCallbacks!= null)
            remoteCallbacks.destroy();

        if(mRemoteVideoView != null)
            mRemoteVideoView.destroy();
        if (mPeerConnection != null) {

            mRemoteRenderer = null;
            if(mCall != null)
                mCall.setRemoteMediaStream(null);

            // The local stream is read before the table is cleared, because clearing drops this
            // entry.
            // Read before the table is cleared; the other-call branch needs it for removeStream.
            MediaStream localStream = mActiveStreams.get(MEDIA_STREAM_LABEL_LOCAL);

            if(mActiveStreams != null)
                mActiveStreams.clear();

            mRemoteVideoView = null;
            // More than one current call means another call still uses the shared local stream and
            // capturer.
            // The closing call is still counted in getCurrentCalls, so more than one means another
            // call still shares the local stream.
            boolean hasMultiCall = mCallManager.getCurrentCalls().size() > 1;

            // The statistics monitor holds this peer connection, so it is stopped before the
            // connection is disposed.
            if (mCallStatisticsMonitor != null) {
                mCallStatisticsMonitor.stop();
                mCallStatisticsMonitor = null;
            }

            // This is the last call, so the phone's local stream reference is cleared, the
            // connection disposed and the capturer released.
            if(!hasMultiCall) {
                // there is no other call, dispose everything

                localStream = null;
                mCallManager.setLocalMediaStream(null);
                mPeerConnection.dispose();
                mPeerConnection = null;
                //dispose of the video capturer if there is no more on-going call.
                mLocalMediaManager.disposeVideoCapturer();
                // The client drops its local media manager here, so another peer connection needs
                // a new client.
                mLocalMediaManager = null;

            } else {
                Log.i(TAG, "There is still an ongoing call");

                // keep the shared local stream alive by removing it from this peerconnection.
                // another call still uses the local stream, so only detach it
                // and dispose the current peer connection
                mPeerConnection.removeStream(localStream);

                mPeerConnection.dispose();
                mPeerConnection = null;
            }
        }
    }

    // implementations of Peer Connection Observer interfaces below

    /*******************************
     * PeerConnection.Observer
     ******************************/
    /**
     * Called for each local ICE candidate gathered.
     * give a new ICE candidate now
     */
    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        Log.v(TAG, "onIceCandidate recieved "+iceCandidate);
        // Null candidates are ignored. Each gathered candidate is handed to the phone together
        // with this client's call.
        // Local candidates go to the call manager tagged with the bound call.
        if(iceCandidate != null) {
            mCallManager.onIceCandidate(mCall,iceCandidate);
        }
    }

    /**
     * DO NOT USE THIS IT DOES NOTHING
     */
    @Override
    public void onDataChannel(DataChannel dc) {
        // does nothing right now
    }

    /**
     * handle an error event
     * This is not an Observer callback. The error is reported without a call id or code.
     */
    public void onError() {
        Log.d(TAG, "onError");
        mCallManager.handleError(null, null, "PeerConnection error!");
    }

    /**
     *  change state and notify java layer
     */
    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
        Log.v(TAG, "onIceConnectionChange: "+newState.name());
        // Only CONNECTED is acted on, and only after createPeerConnection has set mCall. Other
        // states are just logged.
        // Only CONNECTED changes the call; every other state is only logged.
        if(newState == PeerConnection.IceConnectionState.CONNECTED && mCall != null) {
            // now the call is established
            mCall.setIceConnected(true);
            mCall.setStreamState(StreamState.OPENED);
            mCall.updateStatusAndCallback();
        }
    }

    /**
     * Sets candidatesComplete once the gathering state reaches COMPLETE.
     * mark candidate gathering as complete
     */
    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
        Log.d(TAG, "onIceGatheringChange: "+newState.name());
        // Only COMPLETE changes the flag. It is never set back to false here.
        if(newState == PeerConnection.IceGatheringState.COMPLETE) {
            candidatesComplete = true;
        }
    }

    /**
     * Adds an ICE candidate received from the remote peer.
     */
    public void onRemoteIceCandidate(IceCandidate candidate) {
        // Remote candidates are dropped when no peer connection exists, before creation or after
        // close.
        // Needs createPeerConnection to have succeeded first.
        if (candidate != null && mPeerConnection != null ) {
            mPeerConnection.addIceCandidate(candidate);
        }
    }

    /**
     * Called when a remote media stream is added.
     * a new remote stream has been added
     * @param stream the remote stream
     */
    @Override
    public void onAddStream(MediaStream stream) {
        Log.d(TAG, "onAddStream: "+stream.toString());

        // Exactly one track counts as present. A stream with 0 or 2 audio tracks gives remoteAudio
        // false.
        // A track counts only if there is exactly one. A stream with two video tracks counts as
        // having no video.
        boolean remoteAudio = stream.audioTracks.size() == 1;
        boolean remoteVideo = stream.videoTracks.size() == 1;

        Log.d(TAG, "onAddStream 2: "+mCall);
        // Without a call the stream is neither stored nor rendered.
        // Streams that arrive before a call is bound are dropped: not stored, not rendered, no
        // statistics.
        if (mCall != null) {
            // We only support one remote stream (i.e. one
            // incoming audio/video) for now.
            boolean bSetupRemoteVideo = true;
            // setVideoMode if the remote stream is different from expected.
            // remoteMediaChanged is consulted only when the audio or video presence differs from
            // what the call already has. Its result decides whether video is rendered.
            if(remoteAudio != mCall.hasRemoteAudio() ||
                    remoteVideo != mCall.hasRemoteVideo()) {
                // The call decides whether remote video should still be set up. When the media
                // matches expectations, the renderer is always set up.
                bSetupRemoteVideo = mCall.remoteMediaChanged(remoteAudio, remoteVideo);
            }

            // otherwise we setup remote video accordingly
            // Add remote video renderer if it is a video call
            if(remoteVideo) {
                if(bSetupRemoteVideo) {
                    Log.v(TAG, "Got a new remote video stream.");
                    addRemoteVideoRenderer(stream);
                }
            }

            // The stream is stored even when no renderer was attached, so a later
            // setRemoteVideoView can attach one. The statistics monitor reads the same table.
            // Stored even when video is not set up, so setRemoteVideoView can attach a renderer
            // later.
            mActiveStreams.put(MEDIA_STREAM_LABEL_REMOTE, stream);
            mCall.setRemoteMediaStream(stream);
            // There is one monitor per peer connection. A later remote stream reuses it.
            // One monitor per peer connection. It shares the live stream table, so later entries
            // are visible to it.
            if (mCallStatisticsMonitor == null) {
                mCallStatisticsMonitor =
                        new CallStatisticsMonitor(mPeerConnection, mActiveStreams, mCall, mContext);
                mCallStatisticsMonitor.start();
            } else {
                Log.i(TAG, "Using existing CallStatisticsMonitor after new remote stream added.");
            }
        }
    }

    /**
     * Called when a remote media stream is removed.
     * remove a stream 
     * @param stream the removed stream
     */
    @Override
    public void onRemoveStream(MediaStream stream) {
        Log.v(TAG, "onRemoveStream: " + stream.toString());
        // Only the first video track is disposed; audio tracks are left as they are.
        if (!stream.videoTracks.isEmpty())
            stream.videoTracks.get(0).dispose();
    }

    /** Called on signaling state chages. */
    @Override
    public void onSignalingChange(PeerConnection.SignalingState newState) {
        Log.v(TAG, "onSignalingState: "+newState.name());
    }

    /**
     * Creates an offer without an external observer.
     * public version for creating an offer without a SessionDescription observer
     */
    public void createOffer() {
        // Even without an observer, the wrapper still applies the created offer as the local
        // description.
        // With a null observer the wrapper still sets the local description; nobody hears the
        // outcome.
        createOffer(null /* observer */);
    }

    /**
     * create an offer (just handle the sdp itself, ignore everything else)
     *  
     * @param observer
     */
    private synchronized void internalCreateOffer(SdpObserver observer) {
        // Without a peer connection no offer is created and the observer is never called.
        // Without a peer connection nothing happens and the observer is never called.
        if (mPeerConnection != null) {
            MediaConstraints constraints = new MediaConstraints();
            // Mandatory constraints make the offer ask to receive audio and video even when only a
            // local audio stream was added.
            // Receiving both audio and video is offered even for an audio-only call.
            MediaConstraints.KeyValuePair oaReceiveAudio =
                    new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true");
            constraints.mandatory.add(oaReceiveAudio);
            MediaConstraints.KeyValuePair oaReceiveVideo =
                    new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true");
            constraints.mandatory.add(oaReceiveVideo);

            mPeerConnection.createOffer(observer, constraints);
        }
    }

    /**
     * Creates the offer sdp. The created SDP is set as local description
     * and then passed on to the given observer.
     * create an offer (just handle the sdp itself, ignore everything else)
     *  
     * @param observer
     */
    public void createOffer(SdpObserver observer) {
        Log.d(TAG, "createOffer");
        internalCreateOffer(new SdpObserverWrapper(observer));
    }

    /**
     * create hold offer
     * 
     * @param observer
     */
    public void createHoldOffer(SdpObserver observer) {
        Log.d(TAG, "createHoldOffer");
        internalCreateOffer(new SdpObserverWrapperForHold(observer));
    }

    public String getLocalDescription() {
        String desc = null;

        if (mPeerConnection != null) {
            SessionDescription sd = mPeerConnection.getLocalDescription();
            if (sd != null) {
                desc = sd.description;
            }
        }

        return desc;
    }

    public String getRemoteDescription() {
        String desc = null;

        if (mPeerConnection != null) {
            SessionDescription sd = mPeerConnection.getRemoteDescription();
            if (sd != null) {
                desc = sd.description;
            }
        }

        return desc;
    }

    /**
     * It will set the Remote SDP to the peerConnection.
     *  mainly trigger session description parsing events
     * @param sdpType type of SDP received from the peer (Offer/Answer).
     * @param description value of the SDP sent from the peer.
     */
    public void setRemoteDescription(String sdpType,
                                     String description) {
        Log.d(TAG, "setRemoteDescription");
        if (mPeerConnection == null) {
            Log.w(TAG, "Cannot set the remote description on a null PeerConnection");
            return;
        }

        // without a type a null description is passed on
        SessionDescription sdpObj = null;
        if(sdpType != null) {
            // The type string is the lowercase canonical form, for example "offer" or "answer".
            // The type is the canonical SDP type name, such as "offer" or "answer".
            SessionDescription.Type type = SessionDescription.Type.fromCanonicalForm(sdpType);
            sdpObj = new SessionDescription(type, description);
        }
        // No outer observer is given, so set failures are only logged.
        // The result is not reported to any caller.
        mPeerConnection.setRemoteDescription(new SdpObserverWrapper(null),
                sdpObj);
    }

    public void createAnswer(SdpObserver observer) {
        Log.d(TAG, "createAnswer");
        MediaConstraints constraints = new MediaConstraints();
        // Needs a peer connection and a remote offer already set.
        mPeerConnection.createAnswer(new SdpObserverWrapper(observer), constraints);
    }

    public void createForcedHoldAnswer(SdpObserver observer) {
        Log.d(TAG, "createForcedHoldAnswer");
        MediaConstraints constraints = new MediaConstraints();
        // Same as createAnswer, but the answer is made inactive before it is set locally.
        mPeerConnection.createAnswer(new SdpObserverWrapperForHold(observer), constraints);
    }

    /**
     * Forwards every SDP result to an optional observer. On create success it first applies the
     * SDP as local description, using itself as observer so the set result also reaches the outer
     * observer.
     */
    class SdpObserverWrapper implements SdpObserver {

        protected SdpObserver observer;

        public SdpObserverWrapper(SdpObserver observer) {
            this.observer = observer;
        }

        /**
         * Call on error from observer.
         */
        @Override
        public void onCreateFailure(String errorMessage) {
            Log.w(TAG, "Failed to create SDP: " + errorMessage);
            if (observer != null) {
                observer.onCreateFailure(errorMessage);
            }
        }

        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            // The local description is set before the observer is notified of creation.
            // Passing this wrapper as the set observer sends the set result to the same observer.
            // The set is started before the observer hears of the created SDP.
            mPeerConnection.setLocalDescription(this, sdp);
            if (observer != null) {
                observer.onCreateSuccess(sdp);
            }
        }

        /**
         * Failure call back.
         * @param errorMessage error description.
         */
        @Override
        public void onSetFailure(String errorMessage) {
            Log.w(TAG, "Failed to set SDP: " + errorMessage);
            if (observer != null) {
                observer.onSetFailure(errorMessage);
            }

        }

        /**
         * Success call back. Called when the SDP set is successful.
         */
        @Override
        public void onSetSuccess() {
            if (observer != null) {
                observer.onSetSuccess();
            }
        }
    }

    class SdpObserverWrapperForHold  extends SdpObserverWrapper {
        public SdpObserverWrapperForHold (SdpObserver observer) {
            super(observer);
        }

        /**
         * override hold sdp creation 
         */
        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            // modify the SDP and set the local description in the peer
            // connection object
            // Every direction attribute becomes inactive. For example "a=sendrecv" and
            // "a=recvonly" both become "a=inactive".
            // Every direction attribute becomes inactive, e.g. "a=sendrecv" turns into
            // "a=inactive". Plain text replace, so these words change wherever they appear in the
            // SDP.
            String description = sdp.description;

            String holdSDP = description.replace("sendrecv", "inactive");
            holdSDP = holdSDP.replace("sendonly", "inactive");
            holdSDP = holdSDP.replace("recvonly", "inactive");

            mPeerConnection.setLocalDescription(this, new SessionDescription(sdp.type, holdSDP));

            // The observer receives the unmodified SDP. Only the local description, as returned by
            // getLocalDescription, carries the inactive version.
            // The observer gets the SDP as created, not the inactive one; getLocalDescription
            // returns the rewritten text once the set succeeds.
            if (observer != null) {
                observer.onCreateSuccess(sdp);
            }
        }
    }

    public void setLocalDescription() {
        // This only logs. Local descriptions are set by the SDP observer wrappers.
        // Only logs; it sets no description.
        Log.d(TAG, "setLocalDescription being called !!!");
    }

    public void setCameraIndex(int camera) {
        this.mCameraIndex = camera;
    }
}
