package com.mivotor.fcsdk.android.phone.impl;

import android.content.Context;
import android.util.Log;

import com.mivotor.fcsdk.android.phone.VideoSurface;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.acbrtc.DataChannel;
import org.acbrtc.IceCandidate;
import org.acbrtc.MediaConstraints;
import org.acbrtc.MediaStream;
import org.acbrtc.PeerConnection;
import org.acbrtc.PeerConnectionFactory;
import org.acbrtc.SdpObserver;
import org.acbrtc.SessionDescription;
import org.acbrtc.VideoRenderer;
import org.acbrtc.VideoTrack;

/**
 * Encapsulates the WebRTC PeerConnection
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
     */
    void setRemoteVideoView (VideoSurface remoteView) {
        Log.d(TAG, "setRemoteVideoView "+mPeerConnection);

        mRemoteVideoView = (VideoSurfaceImpl)remoteView;
        MediaStream stream = mActiveStreams.get(MEDIA_STREAM_LABEL_REMOTE);

        if(remoteView != null) {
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

    void setLocalVideoView (VideoSurface localView) {
        Log.d(TAG, "setLocalVideoView "+mPeerConnection);
        mLocalMediaManager.setLocalVideoView(localView);
    }

    /**
     * Create a PeerConnection and add the local media stream to it.
     * @param bVideoFlag true to add a local video stream, false for audio only.
     * @param call Wrapper object for PeerConnection
     * @param iceServers List of STUN/TURN candidates
     */
    public synchronized boolean createPeerConnection(boolean bVideoFlag, CallImpl call,
                                                     List<PeerConnection.IceServer> iceServers) {
        Log.d(TAG, "createPeerConnection "+iceServers);

        // Repeated calls return true without adding the local stream again or changing the call.
        if (mPeerConnection != null) {
            Log.v(TAG, "A peer connection already exists");
            return true;
        }

        candidatesComplete = true;
        // A null list becomes a fresh Vector. A caller's empty list gets the placeholder entry
        // added in place.
        if(iceServers == null) {
            iceServers = new Vector<>();
        }

        if (iceServers.isEmpty()) {
            // If no TURN server is received, create an un-configured PeerConnection.
            PeerConnection.IceServer ice = new PeerConnection.IceServer("");
            iceServers.add(ice);
        }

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
                return false;
            }
        }

        // The stream table, mCall and the phone's local stream are updated only when addStream
        // succeeds. A failure is only logged.
        if (mPeerConnection.addStream(localMediaStream, new MediaConstraints())) {
            mActiveStreams.put(MEDIA_STREAM_LABEL_LOCAL, localMediaStream);
            // We do not expect the call to be null or different to the one in PhoneImpl.
            if(call == null) {
                mCall = mCallManager.getCurrentCallImpl();
            }else{
                mCall = call;
            }
            mCallManager.setLocalMediaStream(localMediaStream);
        } else {
            Log.e(TAG, "Adding local media stream to peer connection failed");
        }

        return true;
    }

    /**
     * Only the first video track is touched. This does nothing when no renderer is attached.
     */
    private void removeRemoteVideoRenderer(MediaStream stream) {
        if (stream != null) {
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
                Log.d(TAG, "Adding REMOTE video renderer " + stream.videoTracks.size());
                VideoTrack videoTrack = stream.videoTracks.get(0);
                if (videoTrack != null) {
                    // The previous renderer is removed first, so the track never holds two
                    // renderers from this client.
                    removeRemoteVideoRenderer(stream);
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
            MediaStream localStream = mActiveStreams.get(MEDIA_STREAM_LABEL_LOCAL);

            if(mActiveStreams != null)
                mActiveStreams.clear();

            mRemoteVideoView = null;
            // More than one current call means another call still uses the shared local stream and
            // capturer.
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

                localStream = null;
                mCallManager.setLocalMediaStream(null);
                mPeerConnection.dispose();
                mPeerConnection = null;
                //dispose of the video capturer if there is no more on-going call.
                mLocalMediaManager.disposeVideoCapturer();
                mLocalMediaManager = null;

            } else {
                Log.i(TAG, "There is still an ongoing call");

                // keep the shared local stream alive by removing it from this peerconnection.
                mPeerConnection.removeStream(localStream);

                mPeerConnection.dispose();
                mPeerConnection = null;
            }
        }
    }

    /*******************************
     * PeerConnection.Observer
     ******************************/
    /**
     * Called for each local ICE candidate gathered.
     */
    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        Log.v(TAG, "onIceCandidate recieved "+iceCandidate);
        // Null candidates are ignored. Each gathered candidate is handed to the phone together
        // with this client's call.
        if(iceCandidate != null) {
            mCallManager.onIceCandidate(mCall,iceCandidate);
        }
    }

    @Override
    public void onDataChannel(DataChannel dc) {
    }

    /**
     * This is not an Observer callback. The error is reported without a call id or code.
     */
    public void onError() {
        Log.d(TAG, "onError");
        mCallManager.handleError(null, null, "PeerConnection error!");
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
        Log.v(TAG, "onIceConnectionChange: "+newState.name());
        // Only CONNECTED is acted on, and only after createPeerConnection has set mCall. Other
        // states are just logged.
        if(newState == PeerConnection.IceConnectionState.CONNECTED && mCall != null) {
            mCall.setIceConnected(true);
            mCall.updateStatusAndCallback();
        }
    }

    /**
     * Sets candidatesComplete once the gathering state reaches COMPLETE.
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
        if (candidate != null && mPeerConnection != null ) {
            mPeerConnection.addIceCandidate(candidate);
        }
    }

    /**
     * Called when a remote media stream is added.
     * @param stream the remote stream
     */
    @Override
    public void onAddStream(MediaStream stream) {
        Log.d(TAG, "onAddStream: "+stream.toString());

        // Exactly one track counts as present. A stream with 0 or 2 audio tracks gives remoteAudio
        // false.
        boolean remoteAudio = stream.audioTracks.size() == 1;
        boolean remoteVideo = stream.videoTracks.size() == 1;

        Log.d(TAG, "onAddStream 2: "+mCall);
        // Without a call the stream is neither stored nor rendered.
        if (mCall != null) {
            boolean bSetupRemoteVideo = true;
            // setVideoMode if the remote stream is different from expected.
            if(remoteAudio != mCall.hasRemoteAudio() ||
                    remoteVideo != mCall.hasRemoteVideo()) {
                // The call decides whether remote video should still be set up. When the media
                // matches expectations, the renderer is always set up.
                bSetupRemoteVideo = mCall.remoteMediaChanged(remoteAudio, remoteVideo);
            }

            // Add remote video renderer if it is a video call
            if(remoteVideo) {
                if(bSetupRemoteVideo) {
                    Log.v(TAG, "Got a new remote video stream.");
                    addRemoteVideoRenderer(stream);
                }
            }

            // The stream is stored even when no renderer was attached, so a later
            // setRemoteVideoView can attach one. The statistics monitor reads the same table.
            mActiveStreams.put(MEDIA_STREAM_LABEL_REMOTE, stream);
            mCall.setRemoteMediaStream(stream);
            // There is one monitor per peer connection. A later remote stream reuses it.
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
     * @param stream the removed stream
     */
    @Override
    public void onRemoveStream(MediaStream stream) {
        Log.v(TAG, "onRemoveStream: " + stream.toString());
        stream.videoTracks.get(0).dispose();
    }

    /** Called on signaling state chages. */
    @Override
    public void onSignalingChange(PeerConnection.SignalingState newState) {
        Log.v(TAG, "onSignalingState: "+newState.name());
    }

    /**
     * Creates an offer without an external observer.
     */
    public void createOffer() {
        // Even without an observer, the wrapper still applies the created offer as the local
        // description.
        createOffer((SdpObserver) null /* observer */);
    }

    private synchronized void internalCreateOffer(SdpObserver observer) {
        // Without a peer connection no offer is created and the observer is never called.
        if (mPeerConnection != null) {
            MediaConstraints constraints = new MediaConstraints();
            // Mandatory constraints make the offer ask to receive audio and video even when only a
            // local audio stream was added.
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
     */
    public void createOffer(SdpObserver observer) {
        Log.d(TAG, "createOffer");
        internalCreateOffer(new SdpObserverWrapper(observer));
    }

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

        SessionDescription sdpObj = null;
        if(sdpType != null) {
            // The type string is the lowercase canonical form, for example "offer" or "answer".
            SessionDescription.Type type = SessionDescription.Type.fromCanonicalForm(sdpType);
            sdpObj = new SessionDescription(type, description);
        }
        // No outer observer is given, so set failures are only logged.
        mPeerConnection.setRemoteDescription(new SdpObserverWrapper(null),
                sdpObj);
    }

    public void createAnswer(SdpObserver observer) {
        Log.d(TAG, "createAnswer");
        MediaConstraints constraints = new MediaConstraints();
        mPeerConnection.createAnswer(new SdpObserverWrapper(observer), constraints);
    }

    public void createForcedHoldAnswer(SdpObserver observer) {
        Log.d(TAG, "createForcedHoldAnswer");
        MediaConstraints constraints = new MediaConstraints();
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

        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            // Every direction attribute becomes inactive. For example "a=sendrecv" and
            // "a=recvonly" both become "a=inactive".
            String description = sdp.description;

            String holdSDP = description.replace("sendrecv", "inactive");
            holdSDP = holdSDP.replace("sendonly", "inactive");
            holdSDP = holdSDP.replace("recvonly", "inactive");

            mPeerConnection.setLocalDescription(this, new SessionDescription(sdp.type, holdSDP));

            // The observer receives the unmodified SDP. Only the local description, as returned by
            // getLocalDescription, carries the inactive version.
            if (observer != null) {
                observer.onCreateSuccess(sdp);
            }
        }
    }

    public void setLocalDescription() {
        // This only logs. Local descriptions are set by the SDP observer wrappers.
        Log.d(TAG, "setLocalDescription being called !!!");
    }

    public void setCameraIndex(int camera) {
        this.mCameraIndex = camera;
    }
}
