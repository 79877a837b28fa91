package com.mivotor.fcsdk.android.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.media.AudioRecord;

import com.mivotor.fcsdk.android.phone.impl.CallImpl;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.Callable;

/** Call jobs between two clients through uc.getPhone(), on the gateway and WebRTC stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CallTest extends CallTestSupport {

    /**
     * One recorder for each side of the call under test, shared by the helpers below.
     */
    private final Recorder aliceCall = new Recorder();
    private final Recorder bobCall = new Recorder();

    /**
     * Alice's call must report RINGING before bob's incoming call is taken from his phone
     * recorder. The media flags are read only after alice reports remote media, so they reflect
     * the negotiated media rather than an unfinished state.
     */
    private void placeAndAnswer(boolean audio, boolean video) throws Exception {
        Call outgoing = alice.createCall("bob", audio, video, aliceCall);
        aliceCall.await("status RINGING");
        Call incoming = bobPhone.awaitIncomingCall();
        // The incoming call names the caller by user name.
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
        // Cameras must be registered before a video call; without them createCall fails with
        // CAMERA_UNAVAILABLE, as a later test shows.
        addCameras();
        startUsers(1);
        placeAndAnswer(true, true);
    }

    @Test
    public void videoCallIsPlacedAndAnsweredWithTrickleIce() throws Exception {
        addCameras();
        // Swift version 2 is the trickle ICE case, so alice must have sent at least one
        // ICE_CANDIDATE to the gateway.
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
    public void callAnsweredAfterRingingAWhileReachesInCall() throws Exception {
        startUsers(1);
        alice.createCall("bob", true, false, aliceCall);
        Call incoming = bobPhone.awaitIncomingCall();
        incoming.addListener(bobCall);
        // Bob's call rings for a second before he answers; both sides must still reach IN_CALL.
        pause(1000);
        incoming.answer(true, false);
        aliceCall.await("status IN_CALL");
        bobCall.await("status IN_CALL");
    }

    @Test
    public void twoCallsPlacedTogetherBothRing() throws Exception {
        startUsers(1);
        Recorder carolPhone = new Recorder();
        // Carol gets her own session, and her phone listener is registered before anyone calls
        // her.
        startedUc("carol", new Events()).getPhone().addListener(carolPhone);
        alice.createCall("bob", true, false, aliceCall);
        // the second call starts waiting for its candidates while the first still waits
        waitFor(() -> count("alice", "CONNECT") == 1);
        pause(600);
        alice.createCall("carol", true, false, new Recorder());
        bobPhone.awaitIncomingCall();
        carolPhone.awaitIncomingCall();
    }

    @Test
    public void candidateForEndedCallIsIgnored() throws Exception {
        startUsers(2);
        Call[] calls = connectedCall(true, false, aliceCall, bobCall);
        calls[0].end();
        waitFor(() -> alice.getCurrentCalls().isEmpty());
        // The candidate names the call that has already ended.
        gateway.send("alice", new JSONObject().put("type", "ICE_CANDIDATE").put("callId", calls[0].getCallId())
                .put("candidate", "candidate:1 1 udp 1 127.0.0.1 9 typ host").put("sdpMLineIndex", "0").put("sdpMid", "0"));
        pause(300);
        // Handling the stray candidate must not throw; the check looks for any exception logged
        // under the WebSocketClient tag.
        assertTrue(ShadowLog.getLogsForTag("WebSocketClient").stream().noneMatch(log -> log.throwable != null));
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
    public void callToAbsentUserIsNotFound() throws Exception {
        startUsers(1);
        // No session is started for "nobody", so the gateway answers with NOT_FOUND.
        alice.createCall("nobody", true, false, aliceCall);
        aliceCall.await("dialFailed NOT_FOUND");
    }

    @Test
    public void callToUserInCallIsBusy() throws Exception {
        startUsers(1);
        connectedCall(true, false, aliceCall, bobCall);
        Recorder carolCall = new Recorder();
        // Bob is already in a call with alice, so carol's call fails as BUSY.
        startedUc("carol", new Events()).getPhone().createCall("bob", true, false, carolCall);
        carolCall.await("dialFailed BUSY");
    }

    @Test
    public void secondCallWithOtherMediaIsRefused() throws Exception {
        startUsers(1);
        connectedCall(true, false, aliceCall, bobCall);
        try {
            // The first call is audio only, so a second call that adds video is refused before it
            // reaches the gateway.
            alice.createCall("bob", true, true, new Recorder());
            fail("a second call with other media was created");
        } catch (CallCreationWithErrorException e) {
            assertEquals(CallCreationError.CALL_IN_PROGRESS, e.getCallCreationError());
        }
    }

    @Test
    public void callWithUnavailableCameraOrMicrophoneIsRefused() throws Exception {
        startUsers(1);
        try {
            // No cameras were added in this test, so a video call is refused.
            alice.createCall("bob", true, true, aliceCall);
            fail("a video call was created without a camera");
        } catch (CallCreationWithErrorException e) {
            assertEquals(CallCreationError.CAMERA_UNAVAILABLE, e.getCallCreationError());
        }
        // Every microphone read now fails with ERROR_INVALID_OPERATION, which the SDK must report
        // as MICROPHONE_UNAVAILABLE.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                return AudioRecord.ERROR_INVALID_OPERATION;
            }
        });
        try {
            alice.createCall("bob", true, false, aliceCall);
            fail("an audio call was created with the microphone in use");
        } catch (CallCreationWithErrorException e) {
            assertEquals(CallCreationError.MICROPHONE_UNAVAILABLE, e.getCallCreationError());
        }
        // After both refusals, no call is left behind and no CONNECT was ever sent.
        pause(300);
        assertTrue(alice.getCurrentCalls().isEmpty());
        assertEquals(0, count("alice", "CONNECT"));
    }

    @Test
    public void networkLossWhileRingingEndsCall() throws Exception {
        startUsers(1);
        alice.createCall("bob", true, false, aliceCall);
        aliceCall.await("status RINGING");
        // Losing the network while the call rings must end it locally.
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
        // A call ended because the gateway is gone must not be reported as a dial failure with
        // NOT_FOUND.
        assertFalse(aliceCall.has("dialFailed NOT_FOUND"));
    }

    @Test
    public void gatewayErrorsMapToStatuses() throws Exception {
        startUsers(1);
        // Each row holds the gateway errorType, its reasonPhrase, and the recorded callback it
        // must produce. A TIMEOUT becomes a dial failure; the other errors arrive as status info.
        String[][] cases = {
                {"TIMEOUT", "Request Timeout", "dialFailed TIMED_OUT"},
                {"FAILED", "No Media Brokers available", "statusInfo NO_MB_CAPACITY"},
                {"FAILED", "Request Terminated", "statusInfo REQUEST_TERMINATED"},
                {"FAILED", "Temporarily Unavailable", "statusInfo TEMPORARILY_UNAVAILABLE"},
                {"NOMATCH", "Bad SDP", "statusInfo ERROR"},
        };
        // Every case places a fresh call between the same users, so each case waits until alice
        // has no calls and bob's call has ended before the next one starts.
        for (String[] c : cases) {
            Recorder listener = new Recorder();
            Call call = alice.createCall("bob", true, false, listener);
            listener.await("status RINGING");
            gateway.send("alice", new JSONObject().put("type", "ERROR").put("callId", call.getCallId())
                    .put("errorType", c[0]).put("reasonPhrase", c[1]));
            listener.await(c[2]);
            waitFor(() -> alice.getCurrentCalls().isEmpty());
            // Taking bob's incoming call here removes it from the queue, so the next case's
            // awaitIncomingCall gets the next call.
            Call incoming = bobPhone.awaitIncomingCall();
            waitFor(() -> incoming.getCallStatus() == CallStatus.ENDED || bob.getCurrentCalls().isEmpty());
        }
    }

    @Test
    public void reOfferWhileInCallStaysInCall() throws Exception {
        startUsers(1);
        Call[] calls = connectedCall(true, false, aliceCall, bobCall);
        // OFFER_REQUEST makes alice send a new offer, which bob answers a second time.
        gateway.send("alice", new JSONObject().put("type", "OFFER_REQUEST")
                .put("callId", calls[0].getCallId()).put("remoteParty", "bob"));
        waitFor(() -> count("bob", "ANSWER") == 2);
        pause(300);
        assertEquals(CallStatus.IN_CALL, calls[0].getCallStatus());
        assertEquals(CallStatus.IN_CALL, calls[1].getCallStatus());
        // The re-offer must not report IN_CALL a second time.
        assertEquals(1, aliceCall.copy().stream().filter("status IN_CALL"::equals).count());
    }

    @Test
    public void holdOfferCrossingOurOwnOfferIsIgnored() throws Exception {
        startUsers(1);
        Call[] calls = connectedCall(true, false, aliceCall, bobCall);
        // Bob's answer SDP, with its direction lines changed to inactive, is used below as a hold
        // offer from him.
        String holdSdp = null;
        for (JSONObject message : gateway.received("bob")) {
            if ("ANSWER".equals(message.getString("type"))) {
                holdSdp = message.getString("sdp").replace("a=sendrecv", "a=inactive")
                        .replace("a=recvonly", "a=inactive");
            }
        }
        // bob is cut off (his client reconnects only when the main looper runs), so a re-offer
        // from alice stays unanswered while bob's hold offer comes in: glare
        gateway.dropConnection("bob");
        // Polls until sending to bob fails, which shows his connection is really gone.
        awaitWithoutLooper(() -> !gateway.send("bob", new JSONObject().put("type", "PING")));
        gateway.send("alice", new JSONObject().put("type", "OFFER_REQUEST")
                .put("callId", calls[0].getCallId()).put("remoteParty", "bob"));
        // Alice's second OFFER, the re-offer, is left unanswered because bob is cut off.
        awaitWithoutLooper(() -> count("alice", "OFFER") == 2);
        // The hold offer crosses alice's pending offer.
        gateway.send("alice", new JSONObject().put("type", "OFFER").put("callId", calls[0].getCallId())
                .put("sdp", holdSdp).put("remoteParty", "bob"));
        pause(300);
        // The crossing hold is ignored: alice stays unheld, sends no ANSWER, and the call stays
        // IN_CALL.
        assertEquals(CallImpl.HoldState.NO_HOLD, ((CallImpl) calls[0]).getHoldState());
        assertEquals(0, count("alice", "ANSWER"));
        assertEquals(CallStatus.IN_CALL, calls[0].getCallStatus());
    }

    /** Waits without running the main looper, so that nothing the SDK posts there runs. */
    private static void awaitWithoutLooper(Callable<Boolean> condition) throws Exception {
        // Gives up after ten seconds, polling every 10 ms with a plain sleep, which never runs the
        // main looper.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /**
     * Counts the messages of the given type that the gateway received from user.
     */
    private int count(String user, String type) throws Exception {
        int n = 0;
        for (JSONObject message : gateway.received(user)) {
            n += type.equals(message.getString("type")) ? 1 : 0;
        }
        return n;
    }
}
