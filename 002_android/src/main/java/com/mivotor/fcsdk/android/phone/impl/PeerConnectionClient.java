package com.mivotor.fcsdk.android.phone.impl;

import android.content.Context;
import android.util.Log;

import com.mivotor.fcsdk.android.phone.VideoSurface;
import com.mivotor.fcsdk.android.phone.VideoSurface.Endpoint;
import com.mivotor.fcsdk.android.phone.impl.CallImpl.StreamState;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaConstraints.KeyValuePair;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnection.IceConnectionState;
import org.webrtc.PeerConnection.IceGatheringState;
import org.webrtc.PeerConnection.IceServer;
import org.webrtc.PeerConnection.SignalingState;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoTrack;

/**
 * Talks to webrtc and does several things for making calls
 *
 * 1) handles media stream life cycle (add/remove) 2) handles adding/removing
 * renders to/from streams 3) creates offer/answers 4) listens and processes web
 * rtc events (RTCStats updates, state change)
 *
 */
class PeerConnectionClient implements PeerConnection.Observer
{
    private final static String TAG = "PeerConnectionClient";
    private final static String MEDIA_STREAM_LABEL_LOCAL = "local_media_stream";
    private final static String MEDIA_STREAM_LABEL_REMOTE = "remote_media_stream";

    private Context mContext;

    private PeerConnectionFactory mFactory;

    private PeerConnection mPeerConnection;

    public boolean candidatesComplete;
    private PhoneImpl mCallManager;

    private LocalMediaManager mLocalMediaManager;

    private Hashtable<String, MediaStream> mActiveStreams;

    private CallStatisticsMonitor mCallStatisticsMonitor;

    private CallImpl mCall;

    private VideoSurfaceImpl mRemoteVideoView;
    private VideoRenderer mRemoteRenderer;
    private int mCameraIndex;

    public PeerConnectionClient(Context context, PhoneImpl callManager)
    {
        // If the factory cannot be obtained, this returns early and leaves the stream table, local
        // media manager and context unset.
        Log.d(TAG, "Constructor");
        mActiveStreams = null;
        mCallManager = callManager;
        try
        {
            mFactory = PeerConnectionFactoryManager.getInstance()
                    .getFactory(context);
        } catch (RuntimeException re)
        {
            Log.e(TAG, "Failed to get PeerConnectionFactory. Error Details: "
                    + re);
            re.printStackTrace();
            return;
        }

        if (mFactory == null)
        {
            Log.e(TAG, "Failed to initialize PeerConnectionFactory");
            return;
        } else
        {
            Log.d(TAG, "PeerConnectionFactory creation success");
        }
        mLocalMediaManager = LocalMediaManager.getInstance();
        // Read once here; setCameraIndex changes it for the next createPeerConnection only.
        mCameraIndex = mCallManager.getCamera();
        mActiveStreams = new Hashtable<String, MediaStream>();
        mContext = context;
    }
    public static PeerConnectionClient create(Context context, PhoneImpl callManager){
        Log.d(TAG, "create");
        PeerConnectionClient peerConnectionClient = new PeerConnectionClient(context,callManager);
        return peerConnectionClient;
    }

    public void destroy(){
        Log.d(TAG, "destroy");
        closePeerConnection();
    }

    /**
     * register/de-register a remote video renderer
     * @param view
     */
    void setRemoteVideoView(VideoSurface view)
    {
        Log.d(TAG, "setRemoteVideoView " + mPeerConnection);
        mRemoteVideoView = (VideoSurfaceImpl)view;
        // The remote stream stays in the table after onAddStream, so a view set later can still
        // get a renderer.
        MediaStream stream = mActiveStreams.get(MEDIA_STREAM_LABEL_REMOTE);
        if (view != null)
        {
            // We should make sure the peer connection has been set before
            // setting remote video view
            if (mPeerConnection != null)
            {
                Log.d(TAG, "setRemoteVideoView stream " + stream);
                if (stream != null)
                {
                    addRemoteVideoRenderer(stream);
                }
            }
        } else
        {
            mRemoteVideoView = null;
            removeRemoteVideoRenderer(stream);
        }
    }

    /**
     * register/de-register a local video renderer
     * @param view
     */
    void setLocalVideoView(VideoSurface view)
    {
        Log.d(TAG, "setLocalVideoView " + mPeerConnection);
        mLocalMediaManager.setLocalVideoView(view);
    }

    /**
     * Setup the real WebRTC peer connection
     */
    public boolean createPeerConnection(boolean isAudioVideoCall,
                                        CallImpl call, List<IceServer> iceServers)
    {
        Log.d(TAG, "createPeerConnection " + iceServers);
        // An existing connection is kept as is; the arguments of this call, including the call to
        // bind, are ignored.
        if (mPeerConnection != null)
        {
            Log.v(TAG, "A peer connection already exists");
            return true;
        }

        candidatesComplete = true;
        MediaStream stream;

        // A null list is replaced, and an empty one gets a single entry, so the factory never gets
        // an empty list. A caller's empty list is changed in place.
        if(iceServers == null){
            iceServers = new Vector<IceServer>();
        }
        if (iceServers.isEmpty())
        {
            IceServer s = new IceServer("");
            iceServers.add(s);
        }
        // constraints enabling DTLS-SRTP key agreement
        MediaConstraints c = new MediaConstraints();
        KeyValuePair dtlspair = new KeyValuePair("DtlsSrtpKeyAgreement", "true");
        c.optional.add(dtlspair);
        mPeerConnection = mFactory.createPeerConnection(iceServers, c, this);
        if (mPeerConnection != null)
        {
            MediaConstraints mediaConstraints = new MediaConstraints();
            if (isAudioVideoCall)
            {
                stream = mLocalMediaManager.getOrCreateLocalVideoStream(
                        mFactory, mCameraIndex, mCallManager);
            } else
            {
                stream = mLocalMediaManager.getOrCreateLocalAudioStream(mFactory);
            }

            // Only a successful addStream records the local stream and binds mCall. The method
            // still returns true, since it reports only whether the peer connection exists.
            if (mPeerConnection.addStream(stream, mediaConstraints))
            {
                mActiveStreams.put(MEDIA_STREAM_LABEL_LOCAL, stream);
                // With no call given, the manager's current call is the one that receives ICE
                // candidates and state updates.
                if (call == null)
                {
                    this.mCall = this.mCallManager.getCurrentCallImpl();
                }else{
                    this.mCall = call;
                }
                mCallManager.setLocalMediaStream(stream);
            } else
            {
                Log.e(TAG, "Adding local media stream to peer connection failed");
            }
        } else
        {
            Log.e(TAG, "createPeerConnection failed");
            return false;
        }

        return true;
    }

    private void removeRemoteVideoRenderer(MediaStream remoteStream)
    {
        // Only the first video track ever gets a renderer, so only that one is checked.
        if (remoteStream != null && !remoteStream.videoTracks.isEmpty())
        {
            VideoTrack videoTrack = remoteStream.videoTracks.get(0);
            if (videoTrack != null && mRemoteRenderer != null)
            {
                Log.d(TAG, "Removing renderer: " + mRemoteRenderer);
                videoTrack.removeRenderer(mRemoteRenderer);
                mRemoteRenderer = null;
            }
        }
    }

    private void addRemoteVideoRenderer(MediaStream remoteStream)
    {
        Log.d(TAG, "addRemoteVideoRenderer");
        if (mRemoteVideoView == null)
        {
            Log.d(TAG, "UI remote video view is null");
        } else if (remoteStream.videoTracks != null
                && remoteStream.videoTracks.size() > 0)
        {
            // Adding only one renderer
            Log.d(TAG, "Adding REMOTE video renderer "
                    + remoteStream.videoTracks.size());
            VideoTrack videoTrack = remoteStream.videoTracks.get(0);

            if(videoTrack != null){
                // The previous renderer is taken off first, so at most one remote renderer is
                // attached at a time.
                removeRemoteVideoRenderer(remoteStream);
                VideoSurfaceImpl.VideoRendererCallbacks callback = mRemoteVideoView
                        .createCallbacks(Endpoint.REMOTE);
                mRemoteRenderer = new VideoRenderer(callback);

                Log.d(TAG, "Adding REMOTE video renderer");
                videoTrack.addRenderer(mRemoteRenderer);
            }else{
                Log.w(TAG, "the video track is null");
            }
        }
    }

    /**
     *  close current PeerConnection
     */
    public void closePeerConnection()
    {
        Log.d(TAG, "closePeerConnection");
        if (mPeerConnection != null)
        {
            mRemoteRenderer = null;
            if (mCall != null)
            {
                mCall.setRemoteMediaStream(null);
            }
            // Read before the table is cleared; the other-call branch needs it for removeStream.
            MediaStream localStream = mActiveStreams.get(MEDIA_STREAM_LABEL_LOCAL);
            if (mActiveStreams != null)
            {
                mActiveStreams.clear();
            }
            mRemoteVideoView = null;
            // The closing call is still counted in getCurrentCalls, so more than one means another
            // call still shares the local stream.
            boolean hasActiveCall = ( mCallManager.getCurrentCalls().size() > 1);
            if (!hasActiveCall)
            {
                // there is no other call, dispose everything
                localStream = null;
                mCallManager.setLocalMediaStream(null);
                mPeerConnection.dispose();
                mPeerConnection = null;
                mLocalMediaManager.disposeVideoCapturer();
                // The client drops its local media manager here, so another peer connection needs
                // a new client.
                mLocalMediaManager = null;
            } else
            {
                Log.i(TAG, "There is still an ongoing call");
                // another call still uses the local stream, so only detach it
                // and dispose the current peer connection
                mPeerConnection.removeStream(localStream);
                mPeerConnection.dispose();
                mPeerConnection = null;
            }
            if (mCallStatisticsMonitor != null)
            {
                mCallStatisticsMonitor.stop();
                mCallStatisticsMonitor = null;
            }
        }
    }

    // implementations of Peer Connection Observer interfaces below

    /**
     * log signaling state changes
     */
    @Override
    public void onSignalingChange(SignalingState signalState)
    {
        Log.v(TAG, "onSignalingState: " + signalState.name());
    }

    /**
     *  change state and notify java layer
     */
    @Override
    public void onIceConnectionChange(IceConnectionState connectionState)
    {
        Log.v(TAG, "onIceConnectionChange: " + connectionState.name());
        // Only CONNECTED changes the call; every other state is only logged.
        if (connectionState == IceConnectionState.CONNECTED && mCall != null)
        {
            // now the call is established
            mCall.setStreamState(StreamState.OPENED);
            mCall.updateStatusAndCallback();
        }
    }

    /**
     * mark candidate gathering as complete
     */
    @Override
    public void onIceGatheringChange(IceGatheringState newState)
    {
        Log.d(TAG, "onIceGatheringChange: " + newState.name());
        if(newState==IceGatheringState.COMPLETE){
            this.candidatesComplete = true;
        }
    }

    /**
     * give a new ICE candidate now
     */
    @Override
    public void onIceCandidate(IceCandidate candidate)
    {
        Log.v(TAG, "onIceCandidate recieved "+candidate);
        if(candidate!=null){
            // Local candidates go to the call manager tagged with the bound call.
            this.mCallManager.onIceCandidate(mCall, candidate);
        }
    }

    public void onRemoteIceCandidate(IceCandidate candidate){
        if(candidate!=null){
            // Needs createPeerConnection to have succeeded first.
            this.mPeerConnection.addIceCandidate(candidate);
        }
    }

    /**
     * handle an error event
     */
    @Override
    public void onError()
    {
        Log.d(TAG, "onError");
        this.mCallManager.handleError(null, null,
                "PeerConnection error!");
    }

    /**
     * a new remote stream has been added
     */
    @Override
    public void onAddStream(MediaStream stream)
    {
        Log.d(TAG, "onAddStream: " + stream.toString());
        // A track counts only if there is exactly one. A stream with two video tracks counts as
        // having no video.
        boolean hasAudio = stream.audioTracks.size() == 1;
        boolean hasVideo = stream.videoTracks.size() == 1;
        Log.d(TAG, "onAddStream 2: " + mCall);

        // Streams that arrive before a call is bound are dropped: not stored, not rendered, no
        // statistics.
        if (mCall != null)
        {
            // We only support one remote stream (i.e. one
            // incoming audio/video) for now.
            boolean bSetupRemote = true;

            // remoteMediaChanged is consulted only when the audio or video presence differs from
            // what the call already has. Its result decides whether video is rendered.
            if(hasAudio != mCall.hasRemoteAudio() ||
               hasVideo != mCall.hasRemoteVideo()){
                bSetupRemote = mCall.remoteMediaChanged(hasAudio,hasVideo);
            }


            // otherwise we setup remote video accordingly
            if (hasVideo && (bSetupRemote))
            {
                Log.v(TAG, "Got a new remote video stream.");

                addRemoteVideoRenderer(stream);

            }
            // Stored even when video is not set up, so setRemoteVideoView can attach a renderer
            // later.
            mActiveStreams.put(MEDIA_STREAM_LABEL_REMOTE, stream);
            mCall.setRemoteMediaStream(stream);

            // One monitor per peer connection. It shares the live stream table, so later entries
            // are visible to it.
            if (mCallStatisticsMonitor == null)
            {
                mCallStatisticsMonitor = new CallStatisticsMonitor(this.mPeerConnection,mActiveStreams,this.mCall,this.mContext);
                mCallStatisticsMonitor.start();
            }
            else{
                Log.i(TAG, "Using existing CallStatisticsMonitor after new remote stream added.");
            }
        }
    }

    /**
     * remove a stream 
     */
    @Override
    public void onRemoveStream(MediaStream stream)
    {
        Log.v(TAG, "onRemoveStream: " + stream.toString());
        // Only the first video track is disposed; audio tracks are left as they are.
        stream.videoTracks.get(0).dispose();
    }

    /**
     * DO NOT USE THIS IT DOES NOTHING
     */
    @Override
    public void onDataChannel(DataChannel arg0)
    {
        // does nothing right now
    }

    /**
     * public version for creating an offer without a SessionDescription observer
     */
    public void createOffer()
    {
        // With a null observer the wrapper still sets the local description; nobody hears the
        // outcome.
        createOffer(null);
    }

    /**
     * create an offer (just handle the sdp itself, ignore everything else)
     *  
     * @param observer
     */
    private void internalCreateOffer(SdpObserver observer){
        // Without a peer connection nothing happens and the observer is never called.
        if (mPeerConnection != null){
            MediaConstraints c = new MediaConstraints();
            // Receiving both audio and video is offered even for an audio-only call.
            c.mandatory.add(new KeyValuePair("OfferToReceiveAudio", "true"));
            c.mandatory.add(new KeyValuePair("OfferToReceiveVideo", "true"));
            mPeerConnection.createOffer(observer, c);
        }

    }
    /**
     * create an offer (just handle the sdp itself, ignore everything else)
     *  
     * @param observer
     */
    public void createOffer(SdpObserver observer)
    {
        Log.d(TAG, "createOffer");
        this.internalCreateOffer(new SdpObserverWrapper(observer));

    }

    /**
     * create hold offer
     * 
     * @param observer
     */
    public void createHoldOffer(SdpObserver observer)
    {
        Log.d(TAG, "createHoldOffer");
        this.internalCreateOffer(new SdpObserverWrapperForHold(observer));
    }

    public String getLocalDescription()
    {
        if (mPeerConnection != null)
        {
            SessionDescription sd = mPeerConnection.getLocalDescription();
            if (sd != null)
            {
                return sd.description;
            }
        }
        return null;
    }

    public String getRemoteDescription()
    {
        if (mPeerConnection != null)
        {
            SessionDescription sd = mPeerConnection.getRemoteDescription();
            if (sd != null)
            {
                return sd.description;
            }
        }
        return null;
    }

    /**
     *  mainly trigger session description parsing events
     * 
     * @param type
     * @param sdp
     */
    public void setRemoteDescription(String type,String sdp)
    {
        Log.d(TAG, "setRemoteDescription");
        if (mPeerConnection == null)
        {
            Log.w(TAG, "Cannot set the remote description on a null PeerConnection");
            return;
        }
        // without a type a null description is passed on
        SessionDescription remoteDesc = null;
        if(type!=null){
            // The type is the canonical SDP type name, such as "offer" or "answer".
            remoteDesc = new SessionDescription(SessionDescription.Type.fromCanonicalForm(type), sdp);
        }
        // The result is not reported to any caller.
        mPeerConnection.setRemoteDescription(new SdpObserverWrapper(null), remoteDesc);
    }

    public void createAnswer(SdpObserver observer)
    {
        Log.d(TAG,"createAnswer");
        // Needs a peer connection and a remote offer already set.
        mPeerConnection.createAnswer(new SdpObserverWrapper(observer), new MediaConstraints());
    }

    public void createForcedHoldAnswer(SdpObserver observer)
    {
        Log.d(TAG,"createForcedHoldAnswer");
        // Same as createAnswer, but the answer is made inactive before it is set locally.
        mPeerConnection.createAnswer(new SdpObserverWrapperForHold(observer), new MediaConstraints());
    }


    public void setCameraIndex(int index)
    {
        mCameraIndex = index;
    }

    class SdpObserverWrapper implements SdpObserver
    {

        protected SdpObserver observer;
        public SdpObserverWrapper(SdpObserver obs){
            observer = obs;
        }
        @Override
        public void onCreateFailure(String arg0)
        {
            if(observer!=null){
                observer.onCreateFailure(arg0);
            }

        }

        @Override
        public void onCreateSuccess(SessionDescription sdp)
        {

            // Passing this wrapper as the set observer sends the set result to the same observer.
            // The set is started before the observer hears of the created SDP.
            mPeerConnection.setLocalDescription(this, sdp);
            if(observer!=null){
                observer.onCreateSuccess(sdp);
            }

        }

        @Override
        public void onSetFailure(String arg0)
        {
            if(observer!=null){
                observer.onSetFailure(arg0);
            }
        }

        @Override
        public void onSetSuccess()
        {
            if(observer!=null){
                observer.onSetSuccess();
            }
        }

    }

    class SdpObserverWrapperForHold extends SdpObserverWrapper
    {

        public SdpObserverWrapperForHold(SdpObserver obs)
        {
            super(obs);
        }

        /**
         * override hold sdp creation 
         */
        @Override
        public void onCreateSuccess(SessionDescription sdp)
        {
            // modify the SDP and set the local description in the peer
            // connection object
            String description = sdp.description;
            // Every direction attribute becomes inactive, e.g. "a=sendrecv" turns into
            // "a=inactive". Plain text replace, so these words change wherever they appear in the
            // SDP.
            String c1 = description.replace("sendrecv", "inactive");
            String c2 = c1.replace("sendonly", "inactive");
            String newSDP = c2.replace("recvonly", "inactive");
            mPeerConnection.setLocalDescription(this, new SessionDescription(
                    sdp.type, newSDP));
            // The observer gets the SDP as created, not the inactive one; getLocalDescription
            // returns the rewritten text once the set succeeds.
            if(observer!=null){
                observer.onCreateSuccess(sdp);
            }
        }
    }

    public void setLocalDescription() {
        // Only logs; it sets no description.
        Log.d(TAG,"setLocalDescription being called !!!");
    }
}
