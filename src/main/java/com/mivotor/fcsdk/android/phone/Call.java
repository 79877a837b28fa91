package com.mivotor.fcsdk.android.phone;

import com.mivotor.fcsdk.android.ListenerTarget;

/**
 * Represents a phone call.
 */
public interface Call extends ListenerTarget<CallListener> {

    /**
     * Get the callID of the call.
     *
     * @return String callID
     */
    String getCallId();

    /**
     * The current status of the call.
     * @return current status
     */
    CallStatus getCallStatus();

    /**
     * Retrieves the remote address of this call.
     * @return remote party address; can be user or phone and depends on type
     * of the call.
     */
    String getRemoteAddress();

    /**
     * Retrieves the remote displayName of this call.
     * @return display name of the remote party.
     */
    String getRemoteDisplayName();

    /**
     * Check if you are sending local audio.
     *
     * @return a {@code boolean} indicating whether the call is sending
     *         local audio.
     */
    boolean hasLocalAudio();

    /**
     * Check if you are sending local video.
     *
     * @return a {@code boolean} indicating whether the call is sending
     *         local video.
     */
    boolean hasLocalVideo();

    /**
     * Check if you are receiving remote audio.
     *
     * @return a {@code boolean} indicating whether the call is receiving
     *         remote audio.
     */
    boolean hasRemoteAudio();

    /**
     * Check if you are receiving remote video.
     *
     * @return a {@code boolean} indicating whether the call is receiving
     * remote video.
     */
    boolean hasRemoteVideo();

    /**
     * Set the remote VideoSurface for this call.
     * VideoSurface's constructor is protected, so code outside this package gets a surface from
     * Phone.createVideoSurface or from a subclass.
     *
     * @param view
     *            the VideoSurface the remote video is rendered to.
     */
    void setVideoView(VideoSurface view);

    /**
     * Answer an incoming call with the requested media.
     *
     * @param bAudioEnabled
     *            Indicate whether this call is audio-enabled.
     * @param bVideoEnabled
     *            Indicate whether this call is video-enabled.
     */
    void answer(boolean bAudioEnabled, boolean bVideoEnabled);

    /**
     * Sends the specified DTMF code to the remote peer.
     *
     * @param dtmfCode
     *          The DTMF code to send to the remote peer.
     * @param localPlayback
     *          Whether the DTMF tone will also be played locally
     */
    void playDTMFCode(String dtmfCode, boolean localPlayback);

    /**
     * End the call.
     */
    void end();

    /**
     * Hold the call.
     */
    void hold();

    /**
     * Resume the call.
     */
    void resume();


    /**
     * Gets the hold status of this call.
     * @return the hold status of this call;
     *         true if this call is on hold, false otherwise.
     */
    boolean isHeld();
}
