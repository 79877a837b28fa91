package com.mivotor.fcsdk.android.phone;

/**
 * <p>
 * This interface is used to listen for changes in the
 * status of an individual Call object.
 * </p>
 *
 * <p>
 * Note that these listeners are entirely optional and don't need to be added
 * if not required by the implementation.
 * </p>
 *
 */
public interface CallListener {

    /**
     * Called when an outbound Call could not be created.
     *
     * @param call
     *            : The Call being updated.
     * @param message
     *            : A human-readable message describing the cause of
     *            the failure.
     * @param code
     *            : The failure code.
     */
    void onDialFailed(Call call, String message, CallStatus code);

    /**
     * Called when an existing call has encountered an error.
     * This could be a local or operational error.
     *
     * @param call
     *            : The call being updated
     * @param message
     *            : A human-readable description of the error condition.
     * @param code
     *            : A code identifying the error condition.
     */
    void onCallFailed(Call call, String message, CallStatus code);

    /**
     * Called for existing calls when the media changes. A media change is
     * normally a change in audio or video state.
     * The parameters of the event indicates if the remote party requires the audio
     * stream, video stream, or both of them to remain present in the Call.<br><br>
     *
     * @param call
     *            : The Call being updated
     * @param remoteHasAudio
     *            : remote audio
     * @param remoteHasVideo
     *            : remote video
     */
    void onMediaChangeRequested(Call call, boolean remoteHasAudio, boolean remoteHasVideo);

    /**
     * Called when an Call changes status. This could be as a result of a local event or a remote event.
     * For example:
     * CallStatus.IN_CALL signifies the call is in session.
     * CallStatus.ALERTING signifies an incoming call.
     * CallStatus.RINGING signifies that the remote party is being rung.
     * CallStatus.ERROR signifies that the call has encountered an error.
     * CallStatus.ENDED signifies the Call has ended
     *
     * @param call the call which updated.
     * @param status The current status of the Call.
     */
    void onStatusChanged(Call call, CallStatus status);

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
     * The remote display name has been updated.
     *
     * @param call : The Call whose remote display name has been updated
     * @param displayName : The remote display name
     */
    void onRemoteDisplayNameChanged(Call call, String displayName);

    /**
     * SDK has received a MediaStream from the WebRTC library and can be rendered to the appropriate Video Surface
     *
     * @param call : The Call who's media is ready.
     */
    void onRemoteMediaStream(Call call);

    /**
     * Called when an Call changes inbound quality.
     *
     * @param call the call which updated.
     * @param quality the inbound quality of the call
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
