package com.mivotor.fcsdk.android.phone;

import com.mivotor.fcsdk.android.ListenerTarget;

/**
 * Represents call. Allows to configure video view,
 * answer call, end call, etc.
 */
public interface Call extends ListenerTarget<CallListener> {
    /**
     * Gets call identifier.
     * @return identifier of this call.
     */
    String getCallId();

    /**
     * Gets status of this call.
     * @return current status
     */
    CallStatus getCallStatus();

    /**
     * Gets remote party address.
     * @return remote party address; can be user or phone and depends on type
     * of the call.
     */
    String getRemoteAddress();

    /**
     * Gets remote display name.
     * @return display name of the remote party.
     */
    String getRemoteDisplayName();

    /**
     * Indicates whether this call has local video.
     */
    boolean hasLocalVideo();

    /**
     * Indicates whether this call has local audio.
     */
    boolean hasLocalAudio();

    /**
     * Indicates whether this call has remote video.
     */
    boolean hasRemoteVideo();

    /**
     * Indicates whether this call has remote audio.
     */
    boolean hasRemoteAudio();

    /**
     * VideoSurface's constructor is protected, so code outside this package gets a surface from
     * Phone.createVideoSurface or from a subclass.
     */
    void setVideoView(VideoSurface videoView);

    /**
     * Answers an incoming call. The two flags choose which local media is included, like the audio
     * and video flags of Phone.createCall.
     */
    void answer(boolean includeLocalAudio, boolean includeLocalVideo);

    /**
     * Plays the DTMF digits in code. includeRemote controls whether the tones also go to the
     * remote party.
     */
    void playDTMFCode(String code, boolean includeRemote);

    void end();
    /**
     * Puts this call on hold.
     */
    void hold();

    /**
     * Retrieves the call from hold. Note that
     * only call that was put on hold can be resumed.
     */
    void resume();


    /**
     * Gets the hold status of this call.
     * @return the hold status of this call;
     *         true if this call is on hold, false otherwise.
     */
    boolean isHeld();
}
