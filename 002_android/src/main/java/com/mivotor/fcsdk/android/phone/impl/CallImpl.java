package com.mivotor.fcsdk.android.phone.impl;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.text.TextUtils;
import android.util.Log;

import com.mivotor.fcsdk.android.phone.Call;
import com.mivotor.fcsdk.android.phone.CallListener;
import com.mivotor.fcsdk.android.phone.CallStatus;
import com.mivotor.fcsdk.android.phone.PhoneListener;
import com.mivotor.fcsdk.android.phone.VideoSurface;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;

import org.webrtc.MediaStream;
import org.webrtc.StatsReport;

/**
 * Call implementation that also receives inbound statistics. The public CallStatus is derived from
 * the Connectedness and StreamState values that the call manager sets, and from direct status
 * changes.
 */
public class CallImpl implements Call, CallStatisticsListener {

    protected static final String TAG = "CallImpl";

    /**
     * Default local media is audio only until setup or answer overwrite it.
     */
    protected CallStatus mStatus = CallStatus.UNINITIALIZED;
    private boolean mAudio = true;
    private boolean mVideo = false;
    private boolean mRemoteAudio = false;
    private boolean mRemoteVideo = false;
    private String mID;
    private String mRemoteAddress;
    private String mRemoteDisplayName;

    public enum Connectedness {UNKNOWN, DIALLING, RINGING, CONNECTED}
    private Connectedness mConnectednessState = Connectedness.UNKNOWN;

    public enum StreamState {OPENED, OFFERED, ANSWERED}
    private StreamState mStreamState;

    public enum HoldState {NO_HOLD, LOCAL_HOLD_OFFERED, LOCAL_HOLD, REMOTE_HOLD, BOTH_HOLD_LOCAL_OFFERED, BOTH_HOLD}
    private HoldState mHoldState = HoldState.NO_HOLD;

    /**
     * Set to true only by setup. Answered calls keep false, so remoteMediaChanged applies the
     * video-upgrade check only to outbound calls.
     */
    public boolean mIsCaller;

    private final PhoneImpl mCallManager;
    /**
     * Holds a single listener. Every callback below is skipped while it is null.
     */
    private CallListener mListener;
    private int mLastCallQuality;
    private PeerConnectionClient mPeerConnClient;

    /**
     * Tone length in milliseconds. It is shorter than the task's 250 ms pause, so one digit's
     * local tone ends before the next starts.
     */
    protected static final int DTMF_TONE_DURATION = 200;

    /**
     * Drains the shared static queue on the timer's thread, one digit at a time, then tears the
     * timer down.
     */
    private class DTMFTask extends TimerTask {

        /**
         * The period to pause between DTMF tones.
         */
        private static final long DTMF_PAUSE_DURATION = 250;

        private final ToneGenerator mToneGenerator;

        private final boolean mPlayback;

        /**
         * 100 is ToneGenerator's maximum volume.
         */
        public DTMFTask(final boolean localPlayback) {
            this.mPlayback = localPlayback;
            // 8 = Stream
            // 100 = Volume
            this.mToneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF,
                    100);
        }

        @Override
        public void run() {
            // Digits queued by any call while this loop runs are also played in this run, using
            // this task's playback flag.
            while (mDTMFQueue.peek() != null) {
                String dtmfCode = mDTMFQueue.remove();

                // The pause follows only a digit that was sent. Invalid characters are dropped
                // without delay.
                if (playDTMFDigit(dtmfCode)) {
                    try {
                        Thread.sleep(DTMF_PAUSE_DURATION);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Clean up after ourselves.
            mToneGenerator.release();
            // A cancelled Timer cannot be scheduled again, so the static field is cleared. The
            // next playDTMFCode then creates a new Timer.
            mDTMFTimer.cancel();
            mDTMFTimer.purge();
            mDTMFTimer = null;
        }

        private boolean playDTMFDigit(final String dtmfCode) {
            // Accepts exactly one character out of 0-9, upper-case A-D, * or #. Lower-case a-d are
            // rejected.
            if (dtmfCode.matches("[0-9A-D]|\\*|\\#")) {
                // Send the DTMF code to the remote peer.
                mCallManager.sendDTMFCode(CallImpl.this, dtmfCode);

                if (mPlayback) {
                    // Also emit the local tone.
                    int toneType = 0;

                    // Covers every character the pattern admits, so toneType never stays 0.
                    switch (dtmfCode.charAt(0)) {
                    case '1':
                        toneType = ToneGenerator.TONE_DTMF_1;
                        break;
                    case '2':
                        toneType = ToneGenerator.TONE_DTMF_2;
                        break;
                    case '3':
                        toneType = ToneGenerator.TONE_DTMF_3;
                        break;
                    case '4':
                        toneType = ToneGenerator.TONE_DTMF_4;
                        break;
                    case '5':
                        toneType = ToneGenerator.TONE_DTMF_5;
                        break;
                    case '6':
                        toneType = ToneGenerator.TONE_DTMF_6;
                        break;
                    case '7':
                        toneType = ToneGenerator.TONE_DTMF_7;
                        break;
                    case '8':
                        toneType = ToneGenerator.TONE_DTMF_8;
                        break;
                    case '9':
                        toneType = ToneGenerator.TONE_DTMF_9;
                        break;
                    case '0':
                        toneType = ToneGenerator.TONE_DTMF_0;
                        break;
                    case 'A':
                        toneType = ToneGenerator.TONE_DTMF_A;
                        break;
                    case 'B':
                        toneType = ToneGenerator.TONE_DTMF_B;
                        break;
                    case 'C':
                        toneType = ToneGenerator.TONE_DTMF_C;
                        break;
                    case 'D':
                        toneType = ToneGenerator.TONE_DTMF_D;
                        break;
                    case '*':
                        toneType = ToneGenerator.TONE_DTMF_S;
                        break;
                    case '#':
                        toneType = ToneGenerator.TONE_DTMF_P;
                        break;
                    }

                    mToneGenerator.startTone(toneType, DTMF_TONE_DURATION);
                }

                return true;
            }

            return false;
        }

    }

    /**
     * Static and shared by every call. When 20 digits are pending, add throws
     * IllegalStateException.
     */
    protected static ArrayBlockingQueue<String> mDTMFQueue = new ArrayBlockingQueue<String>(
            20);
    /**
     * Null means no drain task is scheduled.
     */
    protected static Timer mDTMFTimer = null;

    public CallImpl(final String cId,
                    final String remoteAddress,
                    final PhoneImpl callMgr,
                    PeerConnectionClient peerConnClient) {
        mRemoteAddress = remoteAddress;

        if(cId == null) {
            /**
             * Generates a random UUID v4 string as specified in RFC-4122.
             */
            char[] s = new char[36];
            // Math.random() * 0x10 gives an index from 0 to 15, one hex digit per position.
            char[] d = "0123456789abcdef".toCharArray();
            for (int i = 0; i < s.length; i++) {
                s[i] = d[(int) Math.floor(Math.random() * 0x10)];
            }
            s[14] = '4'; // bits 12-15 of the time_hi_and_version field to 0100
            // Uses the low two bits of the character code, not its hex value. For example, 'a'
            // (97) gives 97 & 3 = 1, then 1 | 8 = 9, so the character is '9'. The result is always
            // 8, 9, a or b.
            s[19] = d[(s[19] & 0x3) | 0x8]; // bits 6-7 of the clock_seq_hi_and_reserved to 10
            // The dashes overwrite four random digits, giving an 8-4-4-4-12 layout. With the
            // prefix, the id is 39 characters long.
            s[23] = s[18] = s[13] = s[8] = '-';
            String uuid = "CL-" + new String(s);

            mID = uuid;
        } else {
            mID = cId;
        }

        mCallManager = callMgr;

        // No listener is attached yet, and only ENDED triggers a callback, so nothing is notified
        // here.
        setStatus(CallStatus.UNINITIALIZED);
        mPeerConnClient = peerConnClient;
    }

    /**
     * Sets the call status.
     * While it might seem nicer to only neeed to get & set Connectedness,
     * in some cases such as onError the status needs to be set
     * directly, so we make it available here.
     */
    void setStatus(final CallStatus status) {
        this.mStatus = status;

        if (this.mStatus == CallStatus.ENDED) {
            onEnded();
        }
    }

    public void setStreamState(StreamState state) {
        mStreamState = state;
    }

    public StreamState getStreamState() {
        return mStreamState;
    }

    public void setID(String id) {
        mID = id;
    }

    @Override
    public String getRemoteAddress() {
        return mRemoteAddress;
    }

    public void setRemoteAddress(String address) {
        this.mRemoteAddress = address;
    }

    public void setRemoteDisplayName(String displayName) {
        this.mRemoteDisplayName = displayName;
    }

    public String getRemoteDisplayName() {
        return mRemoteDisplayName;
    }

    /**
     * Returns false without changing the status when the address is empty or no local media stream
     * exists. Only the second case notifies the listener. The media flags are kept even on
     * failure. Success sets SETUP without a callback.
     */
    public boolean setup(boolean audio, boolean video) {
        Log.d(TAG, "setup");

        mAudio = audio;
        mVideo = video;

        if (TextUtils.isEmpty(mRemoteAddress)) {
            Log.w(TAG, "remote address is null or empty");
            return false;
        }

        this.mIsCaller = true; // must be set before remoteMediaChanged

        if (mCallManager.getLocalMediaStream() == null) {

            String errorMsg = "Call setup failed: media has not been authorized yet";

            Log.e(TAG, errorMsg);
            if (mListener != null) {
                mListener.onCallFailed(this, errorMsg, CallStatus.ERROR);
            }
            return false;
        }

        this.mStatus = CallStatus.SETUP;

        return true;
    }

    @Override
    public void answer(boolean bAudio, boolean bVideo) {
        Log.d(TAG, "answer");
        mAudio = bAudio;
        mVideo = bVideo;
        // The flags are stored first, so hasLocalAudio and hasLocalVideo reflect the answer
        // choice.
        mCallManager.processCall(this);
    }

    @Override
    public void end() {
        Log.d(TAG, "end");
        // The status is assigned directly, not through setStatus, so no ENDED callback is raised
        // here.
        mCallManager.endCall(this);
        mStatus = CallStatus.ENDED;
    }

    @Override
    public void hold() {
        Log.d(TAG, "hold");
        mCallManager.holdCall(this);
    }

    @Override
    public void resume() {
        Log.d(TAG, "resume");
        mCallManager.resumeCall(this);
    }

    /**
     * The remote flags are stored even when false is returned. False means the change was refused
     * and the listener was not told.
     */
    boolean remoteMediaChanged(boolean newAudioState, boolean newVideoState) {
        Log.d(TAG, "mediaChanged, audio(" + newAudioState  + "), video(" + newVideoState + ")");

        mRemoteAudio = newAudioState;
        mRemoteVideo = newVideoState;

        if (mIsCaller) {
            if (!mVideo && newVideoState) {
                // The caller has requested video off initially.
                // Upgrading to video requires the callers consent.
                return false;
            }
        }

        if (mListener != null) {
            mListener.onMediaChangeRequested(
                this,
                mRemoteAudio,
                mRemoteVideo);
        }

        return true;
    }

    public boolean isRinging() {
        return mConnectednessState == Connectedness.RINGING;
    }

    public boolean isDialling() {
        return mConnectednessState == Connectedness.DIALLING;
    }

    public boolean isConnected() {
        return mConnectednessState == Connectedness.CONNECTED;
    }

    /**
     * Sets the Connectedness of a call.
     *
     * @param state
     */
    public void setConnectedness(Connectedness state) {
        mConnectednessState = state;
    }


    /**
     * Only a change into RINGING or IN_CALL notifies the listener, and each notifies once.
     * MEDIA_PENDING is set silently. UNKNOWN and DIALLING, and the OFFERED stream state, leave the
     * status unchanged.
     */
    public void updateStatusAndCallback() {
        // The Connectedness and StreamState updates can arrive in either order,
        // so both are checked to work out the resulting call status.
        switch (mConnectednessState) {
            case RINGING:
                Log.d(TAG, "updateStatusAndCallback. mConnectednessState: RINGING");
                if (mStatus != CallStatus.RINGING) {
                    mStatus = CallStatus.RINGING;
                    Log.i(TAG, "Ringing: " + mRemoteAddress);
                    if (mListener != null) {
                        mListener.onStatusChanged(this, CallStatus.RINGING);
                    }
                }
                break;
            case CONNECTED:
                Log.d(TAG, "updateStatusAndCallback. mConnectednessState: CONNECTED");

                if (mStreamState == StreamState.OPENED && mStatus != CallStatus.IN_CALL) {
                    mStatus = CallStatus.IN_CALL;
                    onInCall();
                } else if (mStreamState == StreamState.ANSWERED) {
                    if (mHoldState == HoldState.NO_HOLD) {
                        mStatus = CallStatus.MEDIA_PENDING;
                        Log.i(TAG, "Pending: " + mRemoteAddress);
                    } else {
                        // Answered while on hold: reset the stream state so that it can be picked up again
                        mStreamState = StreamState.OPENED;
                    }
                }
                break;
        }
    }

    /**
     * The call's own listener hears first, then every phone listener is told of the incoming call.
     */
    void onAlerting() {
        Log.d(TAG, "Alerting: " + mRemoteAddress);
        mStatus = CallStatus.ALERTING;
        if (mListener != null) {
            mListener.onStatusChanged(this, CallStatus.ALERTING);
        }

        // Notify the phone listeners of the incoming call.
        if (mCallManager.mListeners != null) {
            for (final PhoneListener listener : mCallManager.mListeners) {
                listener.onIncomingCall(this);
            }
        }
    }

    /**
     * Sets ERROR and reports it through onStatusChanged, not onCallFailed. The service, message
     * and code values are only logged.
     */
    public void onError(final String service, final String message, final String code) {
        Log.e(TAG, service + " - " + message + " - " + code);
        mStatus = CallStatus.ERROR;
        if (mListener != null) {
            mListener.onStatusChanged(this, CallStatus.ERROR);
        }
    }

    private void onInCall() {
        Log.d(TAG, "In-call: " + mRemoteAddress);
        mStatus = CallStatus.IN_CALL;
        if (mListener != null) {
            mListener.onStatusChanged(this, CallStatus.IN_CALL);
        }
    }

    private void onEnded() {
        Log.d(TAG, "Ended: " + mRemoteAddress);
        if (mListener != null) {
            mListener.onStatusChanged(this, CallStatus.ENDED);
        }
    }

    /**
     * Reports through onDialFailed and leaves mStatus unchanged, as onNotFound does.
     */
    void onBusy() {
        Log.d(TAG, "Busy: " + mRemoteAddress);
        if (mListener != null) {
            mListener.onDialFailed(this, "The callee (" + mRemoteAddress + ") is busy", CallStatus.BUSY);
        }
    }

    void onNotFound() {
        Log.d(TAG, "Unreachable: " + mRemoteAddress);
        if (mListener != null) {
            mListener.onDialFailed(this, "The callee (" + mRemoteAddress + ") is unreachable", CallStatus.NOT_FOUND);
        }
    }

    public void onRemoteDisplayNameChanged() {
        Log.d(TAG, "Remote display name updated: " + mRemoteDisplayName);
        if (mListener != null) {
            mListener.onRemoteDisplayNameChanged(this, mRemoteDisplayName);
        }
    }

    /**
     * Only logs. The status and listener are untouched.
     */
    void onTimeout() {
        Log.d(TAG, "Timeout: " + mRemoteAddress);
    }

    @Override
    public void addListener(CallListener listener) {
        // Replaces any earlier listener rather than adding to it.
        mListener = listener;
    }

    @Override
    public void removeListener(CallListener listener) {
        // Clears the listener whatever argument is passed.
        mListener = null;
    }

    @Override
    public String getCallId() {
        return mID;
    }

    @Override
    public CallStatus getCallStatus() {
        return mStatus;
    }

    @Override
    public boolean hasLocalAudio() {
        return mAudio;
    }

    @Override
    public boolean hasLocalVideo() {
        return mVideo;
    }

    @Override
    public boolean hasRemoteAudio() {
        return mRemoteAudio;
    }

    @Override
    public boolean hasRemoteVideo() {
        return mRemoteVideo;
    }

    @Override
    public void setVideoView(VideoSurface view) {
        mPeerConnClient.setRemoteVideoView(view);
    }

    /**
     * Each character is queued as its own entry. If the queue fills partway through, the
     * characters already added stay queued and the rest of the code is dropped. An empty code
     * queues nothing but may still start a task that finds the queue empty.
     */
    @Override
    public void playDTMFCode(final String dtmfCode, final boolean localPlayback) {
        if (dtmfCode == null) {
            Log.e(TAG, "The DTMF code is null");
            return;
        }

        final int codeLength = dtmfCode.length();

        for (int i = 0; i < codeLength; i++) {
            try {
                mDTMFQueue.add(dtmfCode.substring(i, i + 1));
            } catch (IllegalStateException ise) {
                Log.w(TAG,  "The DTMF queue is full, we can't add any more codes to the queue, so"
                        + "wait for it to empty a bit.");
                return;
            }
        }

        // The localPlayback value of the call that starts the task applies to every digit that
        // task drains, including digits queued later by other calls.
        if (mDTMFTimer == null) {
            Log.v(TAG, "Schedule a new TimerTask to play the DTMF tone(s)");

            mDTMFTimer = new Timer("DTMF timer");
            mDTMFTimer.schedule(new DTMFTask(localPlayback), 0);
        }
    }

    /**
     * The stream itself is not kept. It is only used as a signal to the listener.
     */
    void setRemoteMediaStream(MediaStream remoteMediaStream) {
        if (mListener != null) {
            mListener.onRemoteMediaStream(this);
        }
    }

    public void setHoldState(HoldState holdState) {
        this.mHoldState = holdState;
    }

    public HoldState getHoldState() {
        return mHoldState;
    }

    public PeerConnectionClient getPeerConnectionClient() {
        return mPeerConnClient;
    }

    /**
     * Post the calculated inbound call quality to the listener when it changes.
     */
    @Override
    public void onCallStatisticsData(
            StatsReport[] remoteAudioStats,
            StatsReport[] remoteVideoStats) {
        // A new calculator is built for every sample, so its packet counters start at zero. The
        // percentages therefore come from cumulative totals. mLastCallQuality starts at 0, so a
        // first quality of 0 is not reported.
        Log.i(TAG, "onCallStatisticsData " + remoteAudioStats + " - " + remoteVideoStats);
        CallQualityCalculator cqc = new CallQualityCalculator(remoteAudioStats, remoteVideoStats);

        int callQuality = cqc.getInboundQuality();
        if (callQuality != mLastCallQuality) {
            mLastCallQuality = callQuality;

            if (mListener != null) {
                mListener.onInboundQualityChanged(this, callQuality);
            }
        } else {
            Log.i(TAG, "onCallStatisticsData call quality un-changed " + mLastCallQuality);
        }
    }
}
