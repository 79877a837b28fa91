package com.mivotor.fcsdk.android.phone.impl;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.mivotor.fcsdk.android.phone.Call;
import com.mivotor.fcsdk.android.phone.CallListener;
import com.mivotor.fcsdk.android.phone.CallStatus;
import com.mivotor.fcsdk.android.phone.CallStatusInfo;
import com.mivotor.fcsdk.android.phone.PhoneListener;
import com.mivotor.fcsdk.android.phone.VideoSurface;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;

import org.webrtc.MediaStream;
import org.webrtc.StatsReport;

/**
 * Represents a call in progress.
 *
 * Call implementation that also receives inbound statistics. The public CallStatus is derived from
 * the Connectedness and StreamState values that the call manager sets, and from direct status
 * changes.
 */
public class CallImpl implements Call, CallStatisticsListener {

    protected static final String TAG = "CallImpl";

    private CallStatus mStatus = CallStatus.UNINITIALIZED;

    /**
     * The ID assigned to this call.
     */
    private String mID;

    /**
     * The remote endpoint.
     */
    private String mRemoteAddress;

    private String mRemoteDisplayName;

    /**
     * Whether or not this call is ending.
     */
    private boolean mEnding = false;

    private final PhoneImpl mCallManager;

    /**
     * The listener to call back.
     * Holds a single listener. Every callback below is skipped while it is null.
     */
    private CallListener mListener;

    /**
     * Whether our local media stream includes audio.
     * Default local media is audio only until setup or answer overwrite it.
     */
    private boolean mAudio = true;

    /**
     * Whether our local media stream includes video.
     */
    private boolean mVideo = false;

    /**
     * This holds the duration, in milliseconds, of each DTMF tone that should be played locally
     * when a user of the SDK directs the endpoint to send one. The default length is 200ms.
     * Tone length in milliseconds. It is shorter than the task's 250 ms pause, so one digit's
     * local tone ends before the next starts.
     */
    protected static final int DTMF_TONE_DURATION = 200;

    private static final String REASON_NO_MEDIA_BROKERS_AVAILABLE = "No Media Brokers available";
    private static final String REASON_REQUEST_TERMINATED = "Request Terminated";
    private static final String REASON_TEMPORARILY_UNAVAILABLE = "Temporarily Unavailable";

    /**
     * Whether the remote endpoint includes audio.
     */
    private boolean mRemoteAudio = false;

    /**
     * Whether the remote endpoint includes video.
     */
    private boolean mRemoteVideo = false;

    /**
     * Whether we are the caller or the callee.
     * Set to true only by setup. Answered calls keep false, so remoteMediaChanged applies the
     * video-upgrade check only to outbound calls.
     */
    public boolean mIsCaller;

    private PeerConnectionClient mPeerConnClient;

    /**
     * Enum of the possible connectedness values.
     */
    public enum Connectedness {
        /**
         * Doesn't have a status.
         */
        UNKNOWN,

        /**
         * Have sent invite
         */
        DIALLING,

        /**
         * Have received "180 Ringing".
         */
        RINGING,

        /**
         * Have received "200 OK"
         */
        CONNECTED
    }

    /**
     * This variable is used to store the 'connectedness' (simply, whether known/ringing/connected)
     * of the call. This status is then used to drive the overall status of the call. The enum is
     * used, because only a valid value may be set.
     */
    private Connectedness mConnectednessState = Connectedness.UNKNOWN;

    /**
     * Enum of the possible session description protocol states.
     */
    public enum SDPState {
        /**
         * We haven't started yet.
         */
        NONE,

        /**
         * We have sent an invite or a resume and are awaiting the answer.
         */
        OFFERING,

        /**
         * We have received an invite or a resume from the remote endpoint and are awaiting our
         * answer.
         */
        OFFERED,

        /**
         * We have answered.
         */
        ANSWERED
    }

    private volatile SDPState mSDPState;

    private boolean mIceConnected = false;

    public enum StreamState {OPENED, OFFERED, ANSWERED}
    private StreamState mStreamState;

    public enum HoldState {NO_HOLD, LOCAL_HOLD_OFFERED, LOCAL_HOLD, REMOTE_HOLD, BOTH_HOLD_LOCAL_OFFERED, BOTH_HOLD}
    private HoldState mHoldState = HoldState.NO_HOLD;

    /*
     * Hold related flags
     */
    private boolean mRemoteHeld = false;
    private boolean mLocalHeld = false;
    /**
     * Starts at 0, so a first calculated quality of 0 is never reported to the listener.
     */
    private int mLastCallQuality;
    private final CallQualityCalculator callQualityCalculator;

    /**
     * Drains the shared static queue on the timer thread. When done it cancels and clears
     * mDTMFTimer, so the next playDTMFCode starts a fresh task.
     * Drains the shared static queue on the timer's thread, one digit at a time, then tears the
     * timer down.
     */
    private class DTMFTask extends TimerTask {

        private static final String NEXUS_7_ANDROID_OS_BUILD_DEVICE = "flo";

        /**
         * The period to pause between DTMF tones.
         * Spacing from one tone's start to the next: a 200 ms tone plus 50 ms of silence.
         */
        private final long DTMF_PAUSE_DURATION = 250;

        private final ToneGenerator mToneGenerator;
        private final boolean mPlayback;

        /**
         * 100 is ToneGenerator's maximum volume.
         * @param localPlayback play the sound locally
         */
        public DTMFTask(boolean localPlayback) {
            mPlayback = localPlayback;
            // 8 = Stream
            // 100 = Volume
            mToneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF,
                    ToneGenerator.MAX_VOLUME);
        }

        @Override
        public void run() {
            // Captured before muting so each track's enabled state is put back afterwards, rather
            // than all tracks being turned on.
            Map<String, Boolean> states = LocalMediaManager.getInstance().getLocalAudioEnabledState();

            /*
             * Keep processing new code (that may have been added to the queue)
             * until the queue is empty.
             */
            // Digits queued by any call while this loop runs are also played in this run, using
            // this task's playback flag.
            while (!mDTMFQueue.isEmpty()) {
                // We need to mute our own microphone to stop ourselves from
                // hearing the dialtones as well as the other side
                //
                // N.B. this should mute all the uplinks. Since it's only used
                // for DTMF, that's not a problem.
                LocalMediaManager.getInstance().enableLocalAudio(false);

                String digit;
                // Digits queued while this loop runs are picked up by poll. The outer loop catches
                // any that arrive during the Nexus 7 wait.
                while ((digit = mDTMFQueue.poll()) != null) {
                    // The pause follows only a digit that was sent. Invalid characters are dropped
                    // without delay.
                    // Rejected characters get no pause, so they add no gap between tones.
                    if (playDTMFDigit(digit)) {
                        try {
                            Thread.sleep(DTMF_PAUSE_DURATION);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                /* On Nexus 7 devices, wait a short while for further digits to be queued
                * before ending the timer, rather than ending it instantly.
                */

                if (NEXUS_7_ANDROID_OS_BUILD_DEVICE.equals(Build.DEVICE)) {
                    // Polls every 10 ms (200 / 20) for up to 250 ms. It stops as soon as a digit
                    // is queued, which sends control back to the outer loop.
                    long timeout = System.currentTimeMillis() + DTMF_PAUSE_DURATION;
                    do {
                        try {
                            Thread.sleep(DTMF_TONE_DURATION / 20);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } while ((System.currentTimeMillis() < timeout) && mDTMFQueue.isEmpty());
                }
            }

            // Restore audio states for other tracks.
            LocalMediaManager.getInstance().restoreLocalAudioEnabledState(states);

            // Clean up after ourselves.
            mToneGenerator.release();
            // Clearing the static timer is what lets playDTMFCode schedule a new task for later
            // digits.
            // A cancelled Timer cannot be scheduled again, so the static field is cleared. The
            // next playDTMFCode then creates a new Timer.
            // Under the queue's lock, so a code queued after the loop found the queue empty
            // either sees no timer or is started here by a new task.
            synchronized (mDTMFQueue) {
                mDTMFTimer.cancel();
                mDTMFTimer.purge();
                mDTMFTimer = null;
                if (!mDTMFQueue.isEmpty()) {
                    mDTMFTimer = new Timer("DTMF timer");
                    mDTMFTimer.schedule(new DTMFTask(mPlayback), 0);
                }
            }
        }

        private boolean playDTMFDigit(final String digit) {
            // Accepts exactly one of 0-9, A-D, * or #; lowercase letters and longer strings fail.
            // The code is sent to the remote side whether or not it is played locally.
            // Accepts exactly one character out of 0-9, upper-case A-D, * or #. Lower-case a-d are
            // rejected.
            if (!digit.matches("[0-9A-D]|\\*|\\#")) {
                return false;
            }

            // Send the DTMF code to the remote peer.
            mCallManager.sendDTMFCode(CallImpl.this, digit);

            if (mPlayback) {
                // Also emit the local tone.
                // '0' has no case of its own. It leaves tone at ToneGenerator.TONE_DTMF_0.
                int tone = ToneGenerator.TONE_DTMF_0;
                switch (digit.charAt(0)) {
                    case '1':
                        tone = ToneGenerator.TONE_DTMF_1;
                        break;
                    case '2':
                        tone = ToneGenerator.TONE_DTMF_2;
                        break;
                    case '3':
                        tone = ToneGenerator.TONE_DTMF_3;
                        break;
                    case '4':
                        tone = ToneGenerator.TONE_DTMF_4;
                        break;
                    case '5':
                        tone = ToneGenerator.TONE_DTMF_5;
                        break;
                    case '6':
                        tone = ToneGenerator.TONE_DTMF_6;
                        break;
                    case '7':
                        tone = ToneGenerator.TONE_DTMF_7;
                        break;
                    case '8':
                        tone = ToneGenerator.TONE_DTMF_8;
                        break;
                    case '9':
                        tone = ToneGenerator.TONE_DTMF_9;
                        break;
                    case 'A':
                        tone = ToneGenerator.TONE_DTMF_A;
                        break;
                    case 'B':
                        tone = ToneGenerator.TONE_DTMF_B;
                        break;
                    case 'C':
                        tone = ToneGenerator.TONE_DTMF_C;
                        break;
                    case 'D':
                        tone = ToneGenerator.TONE_DTMF_D;
                        break;
                    case '#':
                        tone = ToneGenerator.TONE_DTMF_P;
                        break;
                    case '*':
                        tone = ToneGenerator.TONE_DTMF_S;
                        break;

                    default:
                }

                // startTone returns at once; the 250 ms sleep in run() spaces the tones.
                mToneGenerator.startTone(tone, DTMF_TONE_DURATION);
            }

            return true;
        }
    }

    /**
     * This queue is used to store DTMF digits to be played. It is shared by all calls so that no
     * DTMF codes are lost when several are requested: a single timed task runs until there are no
     * more codes in the queue to be sent.
     * Static and shared by every call. When 20 digits are pending, add throws
     * IllegalStateException.
     */
    protected static ArrayBlockingQueue<String> mDTMFQueue = new ArrayBlockingQueue<String>(20);

    /**
     * This timer is used to run the task that plays the queued DTMF tones.
     * Null means no drain task is scheduled.
     */
    protected static Timer mDTMFTimer = null;

    /**
     * Creates a new call.
     */
    public CallImpl(String callID, String remoteAddress, final PhoneImpl callManager,
                    PeerConnectionClient peerConnClient) {
        mRemoteAddress = remoteAddress;

        if (callID == null) {
            /**
             * Generates a random UUID v4 string as specified in RFC-4122.
             */
            // When no ID is given, one is built from 36 random hex characters (Math.random() *
            // 0x10 floors to 0..15) and shaped below into a UUID-style string with a "CL-" prefix.
            // Math.random() * 0x10 gives an index from 0 to 15, one hex digit per position.
            char[] uuid = new char[36];
            String uuidChars = "0123456789abcdef";

            int i = 0;
            for (i = 0; i < 36; i++) {
                uuid[i] = uuidChars.charAt((int) Math.floor(Math.random() * 0x10));
            }

            // Position 14 is fixed to '4'. At 19, the low two bits of the random char's code plus
            // 8 index '8', '9', 'a' or 'b'. For example, 'c' (0x63) gives 3 | 8 = 11, which is
            // 'b'.
            // Uses the low two bits of the character code, not its hex value. For example, 'a'
            // (97) gives 97 & 3 = 1, then 1 | 8 = 9, so the character is '9'. The result is always
            // 8, 9, a or b.
            uuid[14] = '4';
            uuid[19] = uuidChars.charAt((uuid[19] & 0x3) | 0x8);

            // Dashes at 8, 13, 18 and 23 give the 8-4-4-4-12 layout, e.g.
            // CL-3f2a9c1e-07bd-4e58-a6f0-1b2c3d4e5f60.
            // The dashes overwrite four random digits, giving an 8-4-4-4-12 layout. With the
            // prefix, the id is 39 characters long.
            uuid[23] = uuid[18] = uuid[13] = uuid[8] = '-';

            callID = "CL-" + new String(uuid);
        }

        mID = callID;
        mCallManager = callManager;

        // No listener is attached yet, and only ENDED triggers a callback, so nothing is notified
        // here.
        setStatus(CallStatus.UNINITIALIZED);
        setSDPState(SDPState.NONE);
        mPeerConnClient = peerConnClient;
        callQualityCalculator = new CallQualityCalculator();
    }

    /**
     * Changes the current status of this call and notifies the listener when it has ended.
     * Sets the call status.
     * While it might seem nicer to only neeed to get & set Connectedness,
     * in some cases such as onError the status needs to be set
     * directly, so we make it available here.
     *
     * @param status The new status of this call
     */
    void setStatus(final CallStatus status) {
        // Only ENDED notifies the listener from here. Other statuses are announced by the method
        // that sets them, and SETUP and MEDIA_PENDING are set with no callback at all.
        Log.d(TAG, "Call status changing from " + mStatus + " to " + status);

        mStatus = status;

        if (status == CallStatus.ENDED) {
            onEnded();
        }
    }

    /**
     * Sets our SDP state.
     *
     * @param SDPState The new SDP state.
     */
    void setSDPState(SDPState SDPState) {
        mSDPState = SDPState;
    }

    SDPState getSDPState() {
        return mSDPState;
    }

    /**
     * Sets whether ICE has connected properly.
     *
     * @param iceConnected New ICE status.
     */
    void setIceConnected(boolean iceConnected) {
        mIceConnected = iceConnected;
    }

    boolean isIceConnected() {
        return mIceConnected;
    }

    public void setStreamState(StreamState state) {
        mStreamState = state;
        // Bridged to the SDP and ICE flags that updateStatusAndCallback reads. OFFERED means we
        // sent an offer (OFFERING there); OPENED means ICE has connected.
        if (state == StreamState.OFFERED) {
            setSDPState(SDPState.OFFERING);
        } else if (state == StreamState.ANSWERED) {
            setSDPState(SDPState.ANSWERED);
        } else if (state == StreamState.OPENED) {
            setIceConnected(true);
        }
    }

    public StreamState getStreamState() {
        return mStreamState;
    }

    /**
     * Set the ID of this call.
     */
    public void setID(String callID) {
        mID = callID;
    }

    /**
     * Get the remote endpoint.
     *
     * @return The remote endpoint.
     */
    @Override
    public String getRemoteAddress() {
        return mRemoteAddress;
    }

    /**
     * Set the remote endpoint.
     */
    public void setRemoteAddress(String remoteAddress) {
        mRemoteAddress = remoteAddress;
    }

    public void setRemoteDisplayName(final String remoteDisplayName) {
        mRemoteDisplayName = remoteDisplayName;
    }

    public String getRemoteDisplayName() {
        return mRemoteDisplayName;
    }

    /**
     * Indicate this endpoint as the caller and declare our local media as
     * audio / video.
     * Returns false without changing the status when the address is empty or no local media stream
     * exists. Only the second case notifies the listener. The media flags are kept even on
     * failure. Success sets SETUP without a callback.
     *
     * @param audio Whether our local stream includes audio.
     * @param video Whether our local stream includes video.
     * @return Whether we successfully marked this endpoint as the caller.
     */
    public boolean setup(boolean audio, boolean video) {
        Log.d(TAG, "setup");

        mAudio = audio;
        mVideo = video;

        // mAudio and mVideo are kept even when setup fails.
        if (TextUtils.isEmpty(mRemoteAddress)) {
            Log.w(TAG, "remote address is null or empty");
            return false;
        }

        // Set before the media check, so the call stays marked as caller even if that check fails.
        // remoteMediaChanged reads this flag.
        mIsCaller = true;

        // Without a local stream the listener gets onCallFailed with ERROR, but mStatus is left
        // unchanged.
        if (mCallManager.getLocalMediaStream() == null) {
            String errorMsg = "Call setup failed: media has not been authorized yet";
            Log.e(TAG, errorMsg);
            if (mListener != null) {
                mListener.onCallFailed(this, errorMsg, CallStatus.ERROR);
            }
            return false;
        }

        setStatus(CallStatus.SETUP);

        return true;
    }

    /**
     * Answer this call.
     *
     * @param audio Whether to include audio in this call.
     * @param video Whether to include video in this call.
     */
    @Override
    public void answer(boolean audio, boolean video) {
        Log.d(TAG, "answer");

        mAudio = audio;
        mVideo = video;

        // The flags are stored first, so hasLocalAudio and hasLocalVideo reflect the answer
        // choice.
        mCallManager.processIncomingCall(this);
    }

    /**
     * Hang up this call.
     */
    @Override
    public void end() {
        Log.d(TAG, "end");

        // Set before endCall so isEnding() already reads true during it. setStatus(ENDED) then
        // notifies the listener.
        mEnding = true;

        mCallManager.endCall(this);

        setStatus(CallStatus.ENDED);
    }

    /**
     * Hang up this call after the media stream has been disconnected.
     */
    public void endOnDisconnect() {
        Log.d(TAG, "endOnDisconnect");

        // Same steps and order as end().
        mEnding = true;

        mCallManager.endCall(this);

        setStatus(CallStatus.ENDED);
    }

    /**
     * Send hold request.
     */
    @Override
    public void hold() {
        Log.d(TAG, "hold");

        mLocalHeld = true;

        mCallManager.holdCall(this);
    }

    /**
     * Send resume request.
     */
    @Override
    public void resume() {
        Log.d(TAG, "resume");

        mLocalHeld = false;

        mCallManager.resumeCall(this);
    }

    /**
     * Indicate that we've received a media change.
     * The remote flags are stored even when false is returned. False means the change was refused
     * and the listener was not told.
     *
     * @param audio Whether the remote endpoint now includes audio
     * @param video Whether the remote endpoint now includes video
     */
    boolean remoteMediaChanged(boolean audio, boolean video) {
        Log.d(TAG, "mediaChanged, audio(" + audio + "), video(" + video + ")");

        mRemoteAudio = audio;
        mRemoteVideo = video;

        // A caller that started without video refuses a remote change that adds video. The remote
        // flags are still updated, but the listener is not asked.
        if (mIsCaller && !mVideo && video) {
            // The caller has requested video off initially.
            // Upgrading to video requires the callers consent.
            return false;
        } else {
            if (mListener != null) {
                mListener.onMediaChangeRequested(this, mRemoteAudio, mRemoteVideo);
            }
        }

        return true;
    }

    public boolean isRinging() {
        return (mConnectednessState == Connectedness.RINGING);
    }

    public boolean isDialling() {
        return (mConnectednessState == Connectedness.DIALLING);
    }


    public boolean isConnected() {
        return (mConnectednessState == Connectedness.CONNECTED);
    }

    /**
     * Sets the Connectedness of a call.
     */
    public void setConnectedness(Connectedness newState) {
        mConnectednessState = newState;
    }

    /**
     * This method is called after ICE and SDP have been dealt with when our online state or our call
     * state changes. It's job is to update the call state accordingly and remember to notify the
     * call listeners.
     *
     * Only a change into RINGING or IN_CALL notifies the listener, and each notifies once.
     * MEDIA_PENDING is set silently. UNKNOWN and DIALLING, and the OFFERED stream state, leave the
     * status unchanged.
     */
    public void updateStatusAndCallback() {
        // The Connectedness and StreamState updates can arrive in either order,
        // so both are checked to work out the resulting call status.

        switch (mConnectednessState) {
            // UNKNOWN and DIALLING leave the status untouched.
            case UNKNOWN:
                break;
            case DIALLING:
                break;
            case RINGING:
                Log.d(TAG, "updateStatusAndCallback. mConnectednessState: RINGING");
                // The guard stops repeated calls from announcing RINGING again.
                if (getCallStatus() != CallStatus.RINGING) {
                    setStatus(CallStatus.RINGING);

                    Log.i(TAG, "Ringing: " + mRemoteAddress);

                    if (mListener != null) {
                        mListener.onStatusChanged(this, CallStatus.RINGING);
                    }
                }
                break;
            case CONNECTED:
                Log.d(TAG, "updateStatusAndCallback. mConnectednessState: CONNECTED");
                final boolean sdpAnswered = (getSDPState() == SDPState.ANSWERED);
                final boolean iceConnected = isIceConnected();
                final boolean inCall = (getCallStatus() == CallStatus.IN_CALL);

                Log.d(TAG, String.format("updateStatusAndCallback: isSdpAnswered:%b isIceConnected:%b isInCall:%b", sdpAnswered, iceConnected,
                        inCall));

                // IN_CALL needs both the SDP answer and ICE. With only the answer the call sits in
                // MEDIA_PENDING, which fires no callback. Once IN_CALL, further calls change
                // nothing.
                if (sdpAnswered && iceConnected && !inCall) {
                    onInCall();
                } else if (sdpAnswered && !iceConnected && !inCall) {
                    setStatus(CallStatus.MEDIA_PENDING);
                    Log.i(TAG, "Pending: " + mRemoteAddress);
                }

                break;
            default:
        }
    }

    /**
     * Inform the listeners that the call setup is in progress.
     * The call's own listener hears first, then every phone listener is told of the incoming call.
     */
    void onAlerting() {
        Log.d(TAG, "Alerting: " + mRemoteAddress);

        setStatus(CallStatus.ALERTING);

        if (mListener != null) {
            mListener.onStatusChanged(this, CallStatus.ALERTING);
        }

        // Besides the call's own listener, every phone listener is told about this call through
        // onIncomingCall.
        // Notify the phone listeners of the incoming call.
        if (mCallManager.mListeners != null) {
            for (PhoneListener listener : mCallManager.mListeners) {
                listener.onIncomingCall(this);
            }
        }
    }

    /**
     * mStatus always becomes ERROR; only the status passed to the listener is refined from text.
     * The builder takes reason as its message and text as its reason.
     */
    public void onError(String domain, String reason, String text) {
        CallStatusInfo.Builder b = new CallStatusInfo.Builder();
        b.isError(true).message(reason).reason(text);

        Log.e(TAG, domain + " - " + reason + " - " + text);

        setStatus(CallStatus.ERROR);

        if (mListener != null) {
            // A null text cannot be compared, so it maps straight to ERROR.
            if (text == null) {
                mListener.onStatusChanged(this, b.build(CallStatus.ERROR));
            } else if (text.equalsIgnoreCase(REASON_NO_MEDIA_BROKERS_AVAILABLE)) {
                mListener.onStatusChanged(this, b.build(CallStatus.NO_MB_CAPACITY));
            } else if (text.equalsIgnoreCase(REASON_REQUEST_TERMINATED)) {
                mListener.onStatusChanged(this, b.build(CallStatus.REQUEST_TERMINATED));
            } else if (text.equalsIgnoreCase(REASON_TEMPORARILY_UNAVAILABLE)) {
                mListener.onStatusChanged(this, b.build(CallStatus.TEMPORARILY_UNAVAILABLE));
            } else {
                mListener.onStatusChanged(this, b.build(CallStatus.ERROR));
            }
        }
    }

    /**
     * Inform the listeners that local media is unavailable.
     */
    void onMediaUnavailable() {
        Log.e(TAG, "Media unavailable");

        setStatus(CallStatus.MEDIA_UNAVAILABLE);

        if (mListener != null) {
            mListener.onStatusChanged(this, CallStatus.MEDIA_UNAVAILABLE);
        }
    }

    /**
     * Inform the listeners that we are connected.
     */
    private void onInCall() {
        Log.d(TAG, "In-call: " + mRemoteAddress);

        // Update call status
        setStatus(CallStatus.IN_CALL);

        if (mListener != null) {
            mListener.onStatusChanged(this, CallStatus.IN_CALL);
        }
    }

    /**
     * Inform the listeners that this call is ending.
     */
    private void onEnded() {
        Log.d(TAG, "Ended: " + mRemoteAddress);

        if (mListener != null) {
            mListener.onStatusChanged(this, CallStatus.ENDED);
        }
    }

    /**
     * Inform the listeners that the remote endpoint is busy.
     * Reports through onDialFailed and leaves mStatus unchanged, as onNotFound does.
     */
    void onBusy() {
        // Busy, not-found and timeout report through onDialFailed and leave mStatus unchanged.
        Log.d(TAG, "Busy: " + mRemoteAddress);

        if (mListener != null) {
            mListener.onDialFailed(this, "The callee (" + mRemoteAddress + ") is busy",
                    CallStatus.BUSY);
        }
    }

    /**
     * Inform the listeners that the remote endpoint was not found.
     */
    void onNotFound() {
        Log.d(TAG, "Unreachable: " + mRemoteAddress);

        if (mListener != null) {
            mListener.onDialFailed(this, "The callee (" + mRemoteAddress + ") is unreachable",
                    CallStatus.NOT_FOUND);
        }
    }

    public void onRemoteDisplayNameChanged() {
        Log.d(TAG, "Remote display name updated: " + mRemoteDisplayName);
        if (mListener != null) {
            mListener.onRemoteDisplayNameChanged(this, mRemoteDisplayName);
        }
    }

    public void onRemoteHeld() {
        Log.d(TAG, "Remote held: " + mRemoteAddress);

        mRemoteHeld = true;

        if (mListener != null) {
            mListener.onRemoteHeld(this);
        }
    }

    public void onRemoteUnheld() {
        Log.d(TAG, "Remote unheld: " + mRemoteAddress);

        mRemoteHeld = false;

        if (mListener != null) {
            mListener.onRemoteUnheld(this);
        }
    }

    /**
     * Inform the listeners that the remote endpoint has timed out.
     */
    void onTimeout() {
        Log.d(TAG, "Timeout: " + mRemoteAddress);

        if (mListener != null) {
            mListener.onDialFailed(this, "The call (" + mRemoteAddress + ") timed out",
                    CallStatus.TIMED_OUT);
        }
    }

    /**
     * Add a listener.
     */
    @Override
    public void addListener(CallListener listener) {
        // Replaces any earlier listener rather than adding to it.
        // Only one listener is kept: adding replaces the previous one, and removeListener clears
        // it whatever argument is passed.
        mListener = listener;
    }

    /**
     * Remove a listener.
     */
    @Override
    public void removeListener(CallListener listener) {
        // Clears the listener whatever argument is passed.
        mListener = null;
    }

    /**
     * Get the ID of this call.
     *
     * @return The ID of this call.
     */
    @Override
    public String getCallId() {
        return mID;
    }

    /**
     * Get the current status of this call.
     */
    @Override
    public CallStatus getCallStatus() {
        return mStatus;
    }

    /**
     * Check whether we have audio to send.
     *
     * @return Whether we have audio to send.
     */
    @Override
    public boolean hasLocalAudio() {
        return mAudio;
    }

    /**
     * Check whether we have video to send.
     *
     * @return Whether we have video to send.
     */
    @Override
    public boolean hasLocalVideo() {
        return mVideo;
    }

    public void setHasLocalVideo(boolean hasLocalVideo) {
        mVideo = hasLocalVideo;
    }

    /**
     * Check whether we have received audio.
     *
     * @return Whether we have received audio.
     */
    @Override
    public boolean hasRemoteAudio() {
        return mRemoteAudio;
    }

    /**
     * Check whether we have received video.
     *
     * @return Whether we have received video.
     */
    @Override
    public boolean hasRemoteVideo() {
        return mRemoteVideo;
    }

    /**
     * Set the VideoView to use for incoming video.
     *
     * @param videoView VideoView for incoming video.
     */
    @Override
    public void setVideoView(VideoSurface videoView) {
        mPeerConnClient.setRemoteVideoView(videoView);
    }

    /**
     * Each character is queued as its own entry in the static queue shared by all calls. If the
     * queue fills, that character and the rest of the code are dropped, while the earlier ones
     * stay queued. An empty code queues nothing but may still start a task, which then just
     * restores audio and stops.
     * Each character is queued as its own entry. If the queue fills partway through, the
     * characters already added stay queued and the rest of the code is dropped. An empty code
     * queues nothing but may still start a task that finds the queue empty.
     */
    @Override
    public void playDTMFCode(String code, final boolean localPlayback) {
        if (code == null) {
            Log.e(TAG, "The DTMF code is null");
            return;
        }

        if (code.isEmpty()) {
            Log.i(TAG, "No DTMF code specified");
        }

        // For each character to be played, go through and add it to the
        // ArrayBlockingQueue
        int len = code.length();
        for (int i = 0; i < len; ++i) {
            try {
                mDTMFQueue.add(code.substring(i, i + 1));
            } catch (IllegalStateException ise) {
                // The queue is full at this point. We can't add any more codes to the queue, so
                // wait for it to empty a bit

                Log.w(TAG,
                        "The DTMF queue is full, we can't add any more codes to the queue, so"
                                + "wait for it to empty a bit.");
                return;
            }
        }

        // The localPlayback value of the call that starts the task applies to every digit that
        // task drains, including digits queued later by other calls.
        // Start a timer task to drain the queue if none is running
        synchronized (mDTMFQueue) {
            if (mDTMFTimer == null) {
                Log.v(TAG, "Schedule a new TimerTask to play the DTMF tone(s)");
                mDTMFTimer = new Timer("DTMF timer");
                mDTMFTimer.schedule(new DTMFTask(localPlayback), 0);
            }
        }
    }

    /**
     * The stream itself is not kept. It is only used as a signal to the listener.
     */
    void setRemoteMediaStream(MediaStream stream) {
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

    public boolean isLocalHeld() {
        return mLocalHeld;
    }

    boolean isEnding() {
        return mEnding;
    }

    public PeerConnectionClient getPeerConnectionClient() {
        return mPeerConnClient;
    }

    /**
     * Post the calculated inbound call quality to the listener when it changes.
     */
    @Override
    public void onCallStatisticsData(StatsReport[] remoteAudioStats, StatsReport[] remoteVideoStats) {

        Log.i(TAG, "onCallStatisticsData " + remoteAudioStats + " - " + remoteVideoStats);

        final int callQuality = callQualityCalculator.calculateQuality(remoteAudioStats, remoteVideoStats);

        // Only a change is reported. A -1 from a failed calculation counts as a value like any
        // other.
        if (callQuality != mLastCallQuality) {
            mLastCallQuality = callQuality;
            if (mListener != null) {
                mListener.onInboundQualityChanged(this, callQuality);
            }
        } else {
            Log.i(TAG, "onCallStatisticsData call quality un-changed " + mLastCallQuality);
        }
    }

    /**
     * Reflects remote hold only; local hold is reported by isLocalHeld().
     */
    public boolean isHeld() {
        return mRemoteHeld;
    }
}
