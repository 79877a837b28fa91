package com.mivotor.fcsdk.android.phone;

/**
 * Provides methods to listen to call related events.
 */
public interface CallListener {
    /**
     * Event indicating that dial operation failed.
     * @param call the call for which dialling failed
     * @param reason the reason of failure
     * @param status the call status at the moment of error
     */
    void onDialFailed(Call call, String reason, CallStatus status);

    /**
     * Event indicating that an already connected call failed.
     * @param call the call that has failed
     * @param reason the reason of failure
     * @param status the call status at the moment of error
     */
    void onCallFailed(Call call, String reason, CallStatus status);

    /**
     * Event indicating that the remote party requests the recipient
     * to modify the current media streams.
     * <br><br>
     * The parameters of the event indicates if the remote party requires the audio
     * stream, video stream, or both of them to remain present in the Call.<br><br>
     * Parameter 'includeAudio' reports the audio stream intent (true/false)<br>
     * Parameter 'includeVideo' reports the video stream intent. (true/false)<br>
     *
     * @param call The call associated to the media stream modification request.
     * @param includeAudio Indicates whether the remote party consider the
     *                     audio stream to be required or not.
     * @param includeVideo Indicates whether the remote party consider the
     *                     video stream to be required or not.
     */
    void onMediaChangeRequested(Call call, boolean includeAudio,
                                boolean includeVideo);

    /**
     * Event indicating that status of a call has changed.
     *
     * <br><br>
     * Use method {@link #onCallFailed} to receive any failed called state.<br><br>
     *
     * @param call the call associated to the status change.
     * @param newStatus the new status for the call.
     */
    void onStatusChanged(Call call, CallStatus newStatus);

    /**
     * Event indicating changes in the status of a call.
     * <br><br>
     * The parameter callStatusInfo carries the CallStatus and also other optional parameters like
     * error flag, message, reason and error code.
     *
     * @param call the call associated to the status change.
     * @param callStatusInfo the information for the callStatus.
     */
    void onStatusChanged(Call call, CallStatusInfo callStatusInfo);


    /**
     * Event indicating the change of the remote display name.
     * @param call the call associated to the status change.
     * @param newDisplayName the new display name.
     */
    void onRemoteDisplayNameChanged(Call call, String newDisplayName);

    /**
     * Event indicating the call has a new media (audio or video) stream.
     * @param call the call the has new remote stream.
     */
    void onRemoteMediaStream(Call call);

    /**
     * Indicates call inbound quality change.
     * @param call The call associated with this notification.
     * @param quality the new inbound quality value.
     */
    void onInboundQualityChanged(Call call, int quality);

    /**
     * Event indicating that remote party put that call on hold.
     * @param call the call placed on hold by remote party
     */
    void onRemoteHeld(Call call);

    /**
     * Event indicating that remote party retrieve the held call.
     * @param call the resumed call.
     */
    void onRemoteUnheld(Call call);
}
