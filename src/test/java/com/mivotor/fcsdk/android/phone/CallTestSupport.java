/*
 * Shared set-up for the call tests. addCameras registers simulated cameras, startUsers brings up
 * the gateway and two sessions with phone recorders, and connectedCall brings one alice-to-bob
 * call to IN_CALL. Recorder implements both the phone and the call listener. It stores each
 * callback as a short string under its own lock, and it queues incoming calls so tests can take
 * them one at a time. Tests wait on exact strings through await, which builds on waitFor from
 * TestSupport.
 */
package com.mivotor.fcsdk.android.phone;

import android.hardware.Camera;

import com.mivotor.fcsdk.android.TestSupport;
import com.mivotor.fcsdk.android.uc.UC;

import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.List;

/** Two (or more) users with phones on one gateway, and recorders for their callbacks. */
public abstract class CallTestSupport extends TestSupport {

    /**
     * Set only by startUsers; a test that calls them before startUsers finds them null.
     */
    protected UC aliceUc;
    protected UC bobUc;
    protected Phone alice;
    protected Phone bob;
    /**
     * Phone-level recorders; bobPhone queues bob's incoming calls for awaitIncomingCall.
     */
    protected final Recorder alicePhone = new Recorder();
    protected final Recorder bobPhone = new Recorder();

    /** A back camera 0 with three preview sizes and a front camera 1 with two, as the simulated
     *  device's. */
    protected static void addCameras() {
        ShadowCamera.addCameraInfo(0, cameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK));
        ShadowCamera.addCameraInfo(1, cameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT));
        // The entries go with the camera ids: index 0 is the back camera with three sizes, index 1
        // the front camera with two.
        String[] sizes = {"176x144,352x288,640x480", "176x144,640x480"};
        for (int id = 0; id < 2; id++) {
            // Each camera is opened only to write its preview sizes, and then released so the SDK
            // can open it later.
            Camera camera = Camera.open(id);
            Camera.Parameters parameters = camera.getParameters();
            parameters.set("preview-size-values", sizes[id]);
            camera.setParameters(parameters);
            camera.release();
        }
    }

    /**
     * Only the facing direction is set; every other field keeps its default.
     */
    private static Camera.CameraInfo cameraInfo(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        return info;
    }

    /** Starts the gateway with the swift-version given, and alice's and bob's sessions and phones. */
    protected void startUsers(int swiftVersion) throws Exception {
        // The gateway is started and its swift version set before either user connects. A version
        // of 1 gives the full-SDP flow and 2 gives trickle ICE, as the CallTest cases show.
        startGateway();
        gateway.setSwiftVersion(swiftVersion);
        aliceUc = startedUc("alice", new Events());
        bobUc = startedUc("bob", new Events());
        alice = aliceUc.getPhone();
        bob = bobUc.getPhone();
        alice.addListener(alicePhone);
        bob.addListener(bobPhone);
    }

    /** Places a call from alice to bob and has bob answer; both reach IN_CALL. */
    protected Call[] connectedCall(boolean audio, boolean video, Recorder aliceCall, Recorder bobCall)
            throws Exception {
        // The call is returned in order: element 0 is alice's outgoing call and element 1 is bob's
        // incoming call.
        Call outgoing = alice.createCall("bob", audio, video, aliceCall);
        Call incoming = bobPhone.awaitIncomingCall();
        incoming.addListener(bobCall);
        incoming.answer(audio, video);
        aliceCall.await("status IN_CALL");
        bobCall.await("status IN_CALL");
        return new Call[] {outgoing, incoming};
    }

    /** Records phone and call callbacks as short strings, from any thread. */
    public static class Recorder implements PhoneListener, CallListener {
        /**
         * Callbacks are held in arrival order; add, has and copy go through the recorder's lock.
         */
        public final List<String> list = new ArrayList<>();
        /**
         * Incoming calls waiting to be taken by awaitIncomingCall, oldest first.
         */
        private final List<Call> incoming = new ArrayList<>();

        public synchronized void add(String s) { list.add(s); }
        public synchronized boolean has(String s) { return list.contains(s); }
        public synchronized List<String> copy() { return new ArrayList<>(list); }
        /**
         * On timeout, the failure message lists everything recorded, to show what did arrive.
         */
        public void await(String s) {
            try {
                waitFor(() -> has(s));
            } catch (AssertionError e) {
                throw new AssertionError("no '" + s + "' in " + copy(), e);
            }
        }

        public Call awaitIncomingCall() {
            // Waits for a queued call, then removes the oldest one under the lock, so each
            // incoming call is returned only once.
            waitFor(() -> { synchronized (this) { return !incoming.isEmpty(); } });
            synchronized (this) {
                return incoming.remove(0);
            }
        }

        /**
         * The call is queued and recorded under one lock, so a waiter that sees the string can
         * also take the call.
         */
        @Override public synchronized void onIncomingCall(Call call) { incoming.add(call); add("incoming " + call.getRemoteAddress()); }
        @Override public void onCaptureSettingChange(PhoneVideoCaptureSetting setting, int value) {
            add("capture " + setting.getResolution() + " " + setting.getFramerate());
        }
        @Override public void onLocalMediaStream() { add("localMedia"); }
        @Override public void onDialFailed(Call call, String message, CallStatus code) { add("dialFailed " + code); }
        @Override public void onCallFailed(Call call, String message, CallStatus code) { add("callFailed " + code); }
        @Override public void onMediaChangeRequested(Call call, boolean audio, boolean video) { add("mediaChange " + audio + " " + video); }
        @Override public void onStatusChanged(Call call, CallStatus status) { add("status " + status); }
        @Override public void onStatusChanged(Call call, CallStatusInfo info) { add("statusInfo " + info.getCallStatus()); }
        @Override public void onRemoteDisplayNameChanged(Call call, String name) { add("displayName " + name); }
        @Override public void onRemoteMediaStream(Call call) { add("remoteMedia"); }
        @Override public void onInboundQualityChanged(Call call, int quality) { add("quality " + quality); }
        @Override public void onRemoteHeld(Call call) { add("remoteHeld"); }
        @Override public void onRemoteUnheld(Call call) { add("remoteUnheld"); }
    }
}
