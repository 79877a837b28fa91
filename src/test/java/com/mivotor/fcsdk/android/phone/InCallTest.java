package com.mivotor.fcsdk.android.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.AudioManager;

import com.mivotor.fcsdk.android.phone.AudioDeviceManager.AudioDevice;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** In-call jobs through the public Phone and Call calls, on the gateway and WebRTC stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class InCallTest extends CallTestSupport {

    private final Recorder aliceCall = new Recorder();
    private final Recorder bobCall = new Recorder();

    @Test
    public void holdAndResumeReachTheOtherSideAndStopMedia() throws Exception {
        addCameras();
        startUsers(1);
        Call[] calls = connectedCall(true, true, aliceCall, bobCall);
        // Alice holds the call; bob's side must report remoteHeld and say it is held.
        calls[0].hold();
        bobCall.await("remoteHeld");
        assertTrue(calls[1].isHeld());
        VideoSurface view = assertNoFramesReach(calls[1]);
        calls[0].resume();
        bobCall.await("remoteUnheld");
        assertFalse(calls[1].isHeld());
        // After resume, the same view that got no frames during the hold must start rendering.
        surfaces.await("started " + System.identityHashCode(view));
    }

    @Test
    public void disabledLocalVideoSendsNothing() throws Exception {
        addCameras();
        startUsers(1);
        Call[] calls = connectedCall(true, true, aliceCall, bobCall);
        alice.enableLocalVideo(false);
        VideoSurface view = assertNoFramesReach(calls[1]);
        alice.enableLocalVideo(true);
        surfaces.await("started " + System.identityHashCode(view));
    }

    /**
     * Shared by assertNoFramesReach and the tests that call it.
     */
    private final Surfaces surfaces = new Surfaces();

    /** A new remote view on the call gets no frame (once those already sent are in). */
    private VideoSurface assertNoFramesReach(Call call) {
        // The first pause lets frames already in flight arrive. A fresh view then shows whether
        // any new frame still gets through within 500 ms.
        pause(300);
        // The view is made on bob's phone, so the helper is only used with bob's call.
        VideoSurface view = bob.createVideoSurface(context(), new Point(640, 480), surfaces);
        call.setVideoView(view);
        pause(500);
        assertFalse(surfaces.list.contains("started " + System.identityHashCode(view)));
        return view;
    }

    @Test
    public void bothSidesHoldAtOnce() throws Exception {
        addCameras();
        startUsers(1);
        Call[] calls = connectedCall(true, true, aliceCall, bobCall);
        calls[0].hold();
        bobCall.await("remoteHeld");
        calls[1].hold();
        aliceCall.await("remoteHeld");

        // With both sides holding, alice's resume clears only bob's remote hold; alice stays held
        // until bob resumes too.
        calls[0].resume();
        bobCall.await("remoteUnheld");
        assertFalse(calls[1].isHeld());
        assertTrue(calls[0].isHeld());
        calls[1].resume();
        aliceCall.await("remoteUnheld");
        assertFalse(calls[0].isHeld());
    }

    @Test
    public void dtmfDigitsAreSentInOrderAndInvalidOnesDropped() throws Exception {
        startUsers(1);
        Call[] calls = connectedCall(true, false, aliceCall, bobCall);
        // The "x" is not a DTMF digit, so it is dropped and only three messages go out.
        calls[0].playDTMFCode("1x2#", false);
        waitFor(() -> dtmf("alice").size() == 3);
        // The pause makes sure no extra digit arrives after the first three, before the order is
        // checked.
        pause(600);
        assertEquals(List.of("1", "2", "#"), dtmf("alice"));
    }

    private List<String> dtmf(String user) throws Exception {
        List<String> codes = new ArrayList<>();
        for (JSONObject message : gateway.received(user)) {
            if ("DTMF".equals(message.getString("type"))) {
                codes.add(message.getString("code"));
            }
        }
        return codes;
    }

    @Test
    public void qualityDropsWhenTheOtherSideMutes() throws Exception {
        startUsers(1);
        connectedCall(true, false, aliceCall, bobCall);
        // Quality reads 100 first. Muting alice must lower it, and unmuting must bring a second
        // "quality 100" later in the list than the first.
        bobCall.await("quality 100");
        alice.enableLocalAudio(false);
        waitFor(() -> bobCall.list.stream().anyMatch(e -> e.startsWith("quality ") && !e.equals("quality 100")));
        alice.enableLocalAudio(true);
        waitFor(() -> bobCall.list.lastIndexOf("quality 100") > bobCall.list.indexOf("quality 100"));
    }

    @Test
    public void videoViewsReportFramesAtTheCaptureSize() throws Exception {
        addCameras();
        startUsers(1);
        Surfaces surfaces = new Surfaces();
        // The views ask for 1280x720, but the frames they report are 640x480, the capture size
        // chosen when there is no preference.
        VideoSurface preview = alice.createVideoSurface(context(), new Point(1280, 720), surfaces);
        VideoSurface remote = bob.createVideoSurface(context(), new Point(1280, 720), surfaces);
        alice.setPreviewView(preview);
        Call[] calls = connectedCall(true, true, aliceCall, bobCall);
        calls[1].setVideoView(remote);
        surfaces.await("started " + System.identityHashCode(preview));
        surfaces.await("size 640x480 LOCAL " + System.identityHashCode(preview));
        surfaces.await("size 640x480 REMOTE " + System.identityHashCode(remote));
        // the preview follows the orientation until another takes its place or it is taken away
        String upright = "size 640x480 LOCAL " + System.identityHashCode(preview);
        // A quarter turn swaps width and height on the preview.
        alice.setVideoOrientation(90);
        surfaces.await("size 480x640 LOCAL " + System.identityHashCode(preview));
        VideoSurface second = alice.createVideoSurface(context(), new Point(1280, 720), surfaces);
        // A second preview takes the first one's place, so it is now the one that gets the
        // orientation.
        alice.setPreviewView(second);
        alice.setVideoOrientation(0);
        surfaces.await("size 640x480 LOCAL " + System.identityHashCode(second));
        // With no preview, the last turn reaches neither view. The first view's upright size is
        // seen only once, and the second never reports 480x640.
        alice.setPreviewView(null);
        alice.setVideoOrientation(90);
        pause(500);
        assertEquals(1, surfaces.list.stream().filter(upright::equals).count());
        assertFalse(surfaces.list.contains("size 480x640 LOCAL " + System.identityHashCode(second)));
    }

    /** Records video surface callbacks. */
    static class Surfaces implements VideoSurfaceListener {
        final List<String> list = new ArrayList<>();

        synchronized void add(String s) { list.add(s); }
        void await(String s) { waitFor(() -> { synchronized (this) { return list.contains(s); } }); }

        @Override public void onFrameSizeChanged(int w, int h, VideoSurface.Endpoint endpoint, VideoSurface view) {
            add("size " + w + "x" + h + " " + endpoint + " " + System.identityHashCode(view));
        }
        @Override public void onSurfaceRenderingStarted(VideoSurface view) { add("started " + System.identityHashCode(view)); }
    }

    @Test
    public void captureSettingsFollowTheCameraAndPreferences() throws Exception {
        addCameras();
        startUsers(1);
        // Camera 0 is selected at first and offers three sizes; camera 1 offers two, each at 30
        // fps.
        assertEquals(3, alice.getRecommendedCaptureSettings().size());
        alice.setCamera(1);
        assertEquals(1, alice.getCamera());
        List<String> settings = new ArrayList<>();
        for (PhoneVideoCaptureSetting setting : alice.getRecommendedCaptureSettings()) {
            settings.add(setting.getResolution() + " " + setting.getFramerate());
        }
        assertEquals(List.of("176x144 30", "640x480 30"), settings);
        assertEquals(2, alice.getRecommendedCaptureSettings(30).size());
        // Settings are filtered by frame rate: 30 keeps both of camera 1's, and 31 keeps none.
        assertTrue(alice.getRecommendedCaptureSettings(31).isEmpty());

        // the closest supported resolution by pixel count, and the closest supported frame rate
        // (the camera's ranges are 15-15 and 10-30 fps); with no preference: 640x480 and 30
        alice.setPreferredCaptureResolution(PhoneVideoCaptureResolution.RESOLUTION_352x288);
        alice.setPreferredCaptureFrameRate(5);
        connectedCall(true, true, aliceCall, bobCall);
        alicePhone.await("capture 176x144 10");
    }

    @Test
    public void cameraThatFailsToOpenLeavesTheOtherUsable() throws Exception {
        addCameras();
        // reading camera 0 fails, as it does for a camera held by another app
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        // A size list that cannot be read makes camera 0 fail to open.
        parameters.set("preview-size-values", "busyx0");
        camera.setParameters(parameters);
        camera.release();
        startUsers(1);
        alice.setCamera(1);
        connectedCall(true, true, aliceCall, bobCall);
        // Camera 1 still works and uses the default capture, 640x480 at 30 fps.
        alicePhone.await("capture 640x480 30");
    }

    @Test
    public void audioDevicesAreListedAndRouted() throws Exception {
        startUsers(1);
        AudioDeviceManager devices = alice.getAudioDeviceManager();
        AudioManager audioManager = (AudioManager) context().getSystemService(Context.AUDIO_SERVICE);
        List<String> changes = new ArrayList<>();
        // Each change is recorded as whether a wired headset is available, followed by the
        // selected device.
        devices.addListener((available, selected) -> changes.add(available.contains(AudioDevice.WIRED_HEADSET) + " " + selected));
        assertEquals(AudioDevice.NONE, devices.getSelectedAudioDevice());

        // Starting the manager puts the audio system into communication mode.
        assertTrue(devices.start());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        Set<AudioDevice> available = devices.getAudioDevices();
        assertTrue(available.contains(AudioDevice.SPEAKER_PHONE));

        devices.setAudioDevice(AudioDevice.SPEAKER_PHONE);
        assertTrue(audioManager.isSpeakerphoneOn());
        assertEquals(AudioDevice.SPEAKER_PHONE, devices.getSelectedAudioDevice());

        audioManager.setWiredHeadsetOn(true);
        // The plug broadcast is what makes the manager notice the headset. It then selects the
        // headset and turns the speaker off.
        context().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        waitFor(() -> devices.getAudioDevices().contains(AudioDevice.WIRED_HEADSET));
        assertEquals(AudioDevice.WIRED_HEADSET, devices.getSelectedAudioDevice());
        assertFalse(audioManager.isSpeakerphoneOn());
        assertTrue(changes.contains("true WIRED_HEADSET"));

        // A connected SCO state adds Bluetooth, which is then selected ahead of the wired headset.
        context().sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
        waitFor(() -> devices.getAudioDevices().contains(AudioDevice.BLUETOOTH));
        assertEquals(AudioDevice.BLUETOOTH, devices.getSelectedAudioDevice());
        assertTrue(audioManager.isBluetoothScoOn());

        // Stopping the manager puts the audio mode back to normal.
        assertTrue(devices.stop());
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
    }
}
