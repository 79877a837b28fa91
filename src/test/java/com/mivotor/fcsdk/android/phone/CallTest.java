package com.mivotor.fcsdk.android.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Call jobs between two clients through uc.getPhone(), on the gateway and WebRTC stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CallTest extends CallTestSupport {

    private final Recorder aliceCall = new Recorder();
    private final Recorder bobCall = new Recorder();

    private void placeAndAnswer(boolean audio, boolean video) throws Exception {
        Call outgoing = alice.createCall("bob", audio, video, aliceCall);
        aliceCall.await("status RINGING");
        Call incoming = bobPhone.awaitIncomingCall();
        assertEquals("alice", incoming.getRemoteAddress());
        incoming.addListener(bobCall);
        incoming.answer(audio, video);
        aliceCall.await("status IN_CALL");
        bobCall.await("status IN_CALL");
        aliceCall.await("remoteMedia");

        assertEquals(audio, outgoing.hasRemoteAudio());
        assertEquals(video, outgoing.hasRemoteVideo());
        assertEquals(audio, incoming.hasRemoteAudio());
        assertEquals(video, incoming.hasRemoteVideo());
    }

    @Test
    public void videoCallIsPlacedAndAnsweredWithFullSdp() throws Exception {
        addCameras();
        startUsers(1);
        placeAndAnswer(true, true);
    }

    @Test
    public void videoCallIsPlacedAndAnsweredWithTrickleIce() throws Exception {
        addCameras();
        startUsers(2);
        placeAndAnswer(true, true);
        assertTrue(gateway.received("alice").stream().anyMatch(m -> "ICE_CANDIDATE".equals(m.optString("type"))));
    }

    @Test
    public void audioCallWorksWithoutCamera() throws Exception {
        startUsers(1);
        placeAndAnswer(true, false);
    }

    @Test
    public void callerEndsCall() throws Exception {
        addCameras();
        startUsers(1);
        Call[] calls = connectedCall(true, true, aliceCall, bobCall);
        calls[0].end();
        aliceCall.await("status ENDED");
        bobCall.await("status ENDED");
        waitFor(() -> alice.getCurrentCalls().isEmpty() && bob.getCurrentCalls().isEmpty());
    }

    @Test
    public void calleeEndsCall() throws Exception {
        addCameras();
        startUsers(1);
        Call[] calls = connectedCall(true, true, aliceCall, bobCall);
        calls[1].end();
        bobCall.await("status ENDED");
        aliceCall.await("status ENDED");
        waitFor(() -> alice.getCurrentCalls().isEmpty() && bob.getCurrentCalls().isEmpty());
    }

    @Test
    public void callToAbsentUserIsNotFound() throws Exception {
        startUsers(1);
        alice.createCall("nobody", true, false, aliceCall);
        aliceCall.await("dialFailed NOT_FOUND");
    }

    @Test
    public void callToUserInCallIsBusy() throws Exception {
        startUsers(1);
        connectedCall(true, false, aliceCall, bobCall);
        Recorder carolCall = new Recorder();
        startedUc("carol", new Events()).getPhone().createCall("bob", true, false, carolCall);
        carolCall.await("dialFailed BUSY");
    }

    @Test
    public void secondCallWithOtherMediaIsRefused() throws Exception {
        startUsers(1);
        connectedCall(true, false, aliceCall, bobCall);
        try {
            alice.createCall("bob", true, true, new Recorder());
            fail("a second call with other media was created");
        } catch (CallCreationWithErrorException e) {
            assertEquals(CallCreationError.CALL_IN_PROGRESS, e.getCallCreationError());
        }
    }

    @Test
    public void networkLossWhileRingingEndsCall() throws Exception {
        startUsers(1);
        alice.createCall("bob", true, false, aliceCall);
        aliceCall.await("status RINGING");
        aliceUc.setNetworkReachable(false);
        aliceCall.await("status ENDED");
        assertTrue(alice.getCurrentCalls().isEmpty());
    }

    @Test
    public void gatewayGoneEndsCall() throws Exception {
        startUsers(1);
        connectedCall(true, false, aliceCall, bobCall);
        gateway.stop();
        waitFor(() -> aliceCall.has("status ENDED") && bobCall.has("status ENDED"), 250);
        assertTrue(alice.getCurrentCalls().isEmpty());
        assertFalse(aliceCall.has("dialFailed NOT_FOUND"));
    }
}
