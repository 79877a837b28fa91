// Stand-in for the WebRTC library (org.webrtc): a peer connection. It builds offers and answers
// from the streams added and the constraints given, gathers one host candidate on a UDP socket
// bound to 127.0.0.1, checks connectivity with the peer over that socket, then sends one numbered
// packet per 20 ms (audio) or per captured frame (video, with the frame size) for each enabled local
// track whose negotiated direction sends, and counts per remote track the packets it receives.
//
// Threads: SdpObserver callbacks come on the calling thread before createOffer/createAnswer/
// set*Description return; Observer and StatsObserver callbacks come on this connection's worker
// thread ("PeerConnection-<n>"); remote video frames are rendered on its receiving thread.
package org.webrtc;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class PeerConnection {

    /**
     * Its URI and credentials are never used, because the constructor takes no servers; only a
     * loopback host candidate is gathered, never the server-reflexive or relay candidates the
     * library gets from STUN and TURN servers.
     */
    public static class IceServer {
        final String uri;
        final String username;
        final String password;

        public IceServer(String uri) {
            this(uri, "", "");
        }

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }

        @Override
        public String toString() {
            return uri + "[" + username + ":" + password + "]";
        }
    }

    /**
     * Only two states exist here, and a connection whose checks go unanswered stays in CHECKING;
     * the library also has NEW, COMPLETED, FAILED, DISCONNECTED and CLOSED.
     */
    public enum IceConnectionState { CHECKING, CONNECTED }

    /**
     * The library also has NEW; here the first report is always GATHERING.
     */
    public enum IceGatheringState { GATHERING, COMPLETE }

    /**
     * The library also has the two PRANSWER states and CLOSED; dispose() here reports no signaling
     * change at all.
     */
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onAddStream(MediaStream stream);

        /**
         * This stub never calls onRemoveStream or onDataChannel; its remote stream and tracks stay
         * for the life of the connection even when later remote descriptions drop them.
         */
        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);
    }

    private static final String[] KINDS = {"audio", "video"};
    private static final byte CHECK = 1;
    private static final byte CHECK_RESPONSE = 2;
    private static final byte MEDIA = 3;
    private static final int MEDIA_PACKET_SIZE = 15;
    private static final int AUDIO_INTERVAL_MS = 20;
    private static final int CHECK_INTERVAL_MS = 50;
    // Gathering starts this long after createOffer/createAnswer has handed out the description:
    // callers reset their "gathering complete" flag right after the call returns.
    private static final int GATHERING_DELAY_MS = 250;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final AtomicInteger COUNT = new AtomicInteger();

    private final PeerConnectionFactory factory;
    private final Observer observer;
    private final String name = "PeerConnection-" + COUNT.incrementAndGet();
    private final ScheduledThreadPoolExecutor worker = PeerConnectionFactory.worker(name);
    private final String ufrag = hex(4);
    private final String password = hex(16);
    private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
    private int sessionVersion;

    private final List<MediaStream> localStreams = new CopyOnWriteArrayList<MediaStream>();
    private final Map<MediaStreamTrack, Integer> ssrcs = new ConcurrentHashMap<MediaStreamTrack, Integer>();
    private final Map<Integer, AtomicInteger> sent = new ConcurrentHashMap<Integer, AtomicInteger>();
    // per ssrc: {packets received, packets expected (highest number + 1)}
    private final Map<Integer, int[]> received = new ConcurrentHashMap<Integer, int[]>();
    private final List<InetSocketAddress> remoteAddresses = new CopyOnWriteArrayList<InetSocketAddress>();

    private SignalingState signalingState = SignalingState.STABLE;
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private volatile List<SdpText.Section> localSections = List.of();
    private volatile List<SdpText.Section> remoteSections = List.of();
    private volatile MediaStream remoteStream;
    private volatile boolean sendAudio;
    private volatile boolean sendVideo;

    private boolean gatheringStarted;
    private volatile DatagramSocket socket;
    private String candidate;
    private volatile ScheduledFuture<?> checks;
    private volatile InetSocketAddress peer;
    private volatile boolean disposed;

    PeerConnection(PeerConnectionFactory factory, Observer observer) {
        this.factory = factory;
        this.observer = observer;
    }

    public boolean addStream(MediaStream stream, MediaConstraints constraints) {
        synchronized (this) {
            if (disposed || stream.disposed || localStreams.contains(stream)) {
                return false;
            }
            return localStreams.add(stream);
        }
    }

    public void removeStream(MediaStream stream) {
        localStreams.remove(stream);
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        SessionDescription offer = null;
        synchronized (this) {
            if (!disposed && signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                offer = new SessionDescription(SessionDescription.Type.OFFER, offerText(constraints));
            }
        }
        created(sdpObserver, offer, "cannot create an offer in state " + signalingState);
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        SessionDescription answer = null;
        synchronized (this) {
            if (!disposed && signalingState == SignalingState.HAVE_REMOTE_OFFER) {
                answer = new SessionDescription(SessionDescription.Type.ANSWER, answerText());
            }
        }
        created(sdpObserver, answer, "cannot create an answer in state " + signalingState);
    }

    private void created(SdpObserver sdpObserver, SessionDescription sdp, String error) {
        if (sdp == null) {
            sdpObserver.onCreateFailure(disposed ? "PeerConnection is disposed" : error);
            return;
        }
        sdpObserver.onCreateSuccess(sdp);
        synchronized (this) {
            if (!gatheringStarted && !disposed) {
                gatheringStarted = true;
                // Gathering starts here, after createOffer or createAnswer, even if
                // setLocalDescription is never called; the library starts gathering only once a
                // local description has been set.
                worker.schedule(PeerConnectionFactory.guarded(this::gather), GATHERING_DELAY_MS,
                        TimeUnit.MILLISECONDS);
            }
        }
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        applied(sdpObserver, apply(sdp, true));
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        applied(sdpObserver, apply(sdp, false));
    }

    private void applied(SdpObserver sdpObserver, String error) {
        if (error == null) {
            sdpObserver.onSetSuccess();
            startChecks();
        } else {
            sdpObserver.onSetFailure(error);
        }
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    /** Takes a candidate of an m-section of the remote description (by mid or index). */
    public boolean addIceCandidate(IceCandidate iceCandidate) {
        synchronized (this) {
            if (disposed || remoteDescription == null) {
                return false;
            }
            boolean known = iceCandidate.sdpMLineIndex >= 0
                    && iceCandidate.sdpMLineIndex < remoteSections.size();
            for (SdpText.Section s : remoteSections) {
                known |= s.mid.equals(iceCandidate.sdpMid);
            }
            if (!known) {
                return false;
            }
            learn(iceCandidate.sdp);
            return true;
        }
    }

    /** Reports packetsReceived/packetsLost of a remote track, packetsSent of a local one (of every
     *  track if track is null), through observer on the worker thread. */
    public boolean getStats(StatsObserver statsObserver, MediaStreamTrack track) {
        if (disposed) {
            return false;
        }
        // The library's reports also carry byte counts, codec and connection data and reports not
        // tied to an ssrc; only these counters, with googTrackId and ssrc, are built here.
        List<StatsReport> reports = new ArrayList<StatsReport>();
        MediaStream remote = remoteStream;
        for (Map.Entry<MediaStreamTrack, Integer> e : ssrcs.entrySet()) {
            MediaStreamTrack t = e.getKey();
            int ssrc = e.getValue();
            if (track != null && t != track) {
                continue;
            }
            StatsReport.Value id = new StatsReport.Value("googTrackId", t.id());
            StatsReport.Value ssrcValue = new StatsReport.Value("ssrc", Integer.toString(ssrc));
            if (remote != null && remote.tracks(t.kind).contains(t)) {
                int[] counts = received.getOrDefault(ssrc, new int[2]);
                int got;
                int expected;
                synchronized (counts) {
                    got = counts[0];
                    expected = counts[1];
                }
                reports.add(new StatsReport("ssrc_" + ssrc + "_recv",
                        new StatsReport.Value[] {ssrcValue, id,
                                new StatsReport.Value("packetsReceived", Integer.toString(got)),
                                new StatsReport.Value("packetsLost",
                                        Integer.toString(Math.max(0, expected - got)))}));
            } else {
                AtomicInteger count = sent.get(ssrc);
                reports.add(new StatsReport("ssrc_" + ssrc + "_send",
                        new StatsReport.Value[] {ssrcValue, id, new StatsReport.Value("packetsSent",
                                Integer.toString(count == null ? 0 : count.get()))}));
            }
        }
        post(() -> statsObserver.onComplete(reports.toArray(new StatsReport[0])));
        return true;
    }

    /** Stops all traffic and callbacks, and disposes the streams still attached and the remote
     *  stream. Does not wait for the worker thread, so it may be called from a callback. */
    public void dispose() {
        // There is no separate close() here; dispose does the closing too and reports no CLOSED
        // state to the observer.
        synchronized (this) {
            if (disposed) {
                return;
            }
            disposed = true;
        }
        factory.removed(this);
        worker.shutdown();
        DatagramSocket s = socket;
        if (s != null) {
            s.close();
        }
        for (MediaStream stream : localStreams) {
            stream.dispose();
        }
        localStreams.clear();
        MediaStream remote = remoteStream;
        if (remote != null) {
            remote.dispose();
        }
    }

    // ---- session descriptions ----

    /** The m-sections negotiated so far (audio, video for a first offer), directions from the
     *  local tracks and the OfferToReceive<Kind> constraints. */
    private String offerText(MediaConstraints constraints) {
        List<SdpText.Section> sections = new ArrayList<SdpText.Section>();
        for (SdpText.Section s : localSections.isEmpty() ? remoteSections : localSections) {
            if (find(sections, s.kind) == null) {
                sections.add(new SdpText.Section(s.kind, s.mid));
            }
        }
        for (String kind : KINDS) {
            String wanted = constraints == null ? null : constraints.get("OfferToReceive"
                    + Character.toUpperCase(kind.charAt(0)) + kind.substring(1));
            boolean send = !localTracks(kind).isEmpty();
            SdpText.Section s = find(sections, kind);
            boolean receive = wanted != null ? Boolean.parseBoolean(wanted) : send || s != null;
            if (s == null && (send || receive)) {
                sections.add(s = new SdpText.Section(kind, kind));
            }
            if (s != null) {
                s.direction = direction(send, receive);
            }
        }
        return describe(sections);
    }

    /** The m-sections of the remote offer in its order, directions by RFC 3264 from the offered
     *  ones and the local tracks. */
    private String answerText() {
        List<SdpText.Section> sections = new ArrayList<SdpText.Section>();
        for (SdpText.Section offered : remoteSections) {
            SdpText.Section s = new SdpText.Section(offered.kind, offered.mid);
            s.direction = direction(offered.receives() && !localTracks(s.kind).isEmpty(),
                    offered.sends());
            sections.add(s);
        }
        return describe(sections);
    }

    /**
     * Unlike the library's SDP, no a=fingerprint, a=setup, a=rtcp-fb or a=ssrc cname lines are
     * written, though the m-line names UDP/TLS/RTP/SAVPF; DTLS and SRTP never run.
     */
    private String describe(List<SdpText.Section> sections) {
        StringBuilder b = new StringBuilder();
        line(b, "v=0");
        line(b, "o=- " + sessionId + " " + (++sessionVersion) + " IN IP4 " + SdpText.LOOPBACK);
        line(b, "s=-");
        line(b, "t=0 0");
        StringBuilder mids = new StringBuilder("a=group:BUNDLE");
        for (SdpText.Section s : sections) {
            mids.append(' ').append(s.mid);
        }
        line(b, mids.toString());
        StringBuilder labels = new StringBuilder("a=msid-semantic: WMS");
        for (MediaStream stream : localStreams) {
            labels.append(' ').append(stream.label);
        }
        line(b, labels.toString());
        for (SdpText.Section s : sections) {
            boolean audio = s.kind.equals("audio");
            line(b, "m=" + s.kind + " " + (candidate == null ? 9 : socket.getLocalPort())
                    + " UDP/TLS/RTP/SAVPF " + (audio ? 111 : 96));
            line(b, "c=IN IP4 " + (candidate == null ? "0.0.0.0" : SdpText.LOOPBACK));
            line(b, "a=mid:" + s.mid);
            line(b, "a=ice-ufrag:" + ufrag);
            line(b, "a=ice-pwd:" + password);
            line(b, "a=rtcp-mux");
            line(b, "a=rtpmap:" + (audio ? "111 opus/48000/2" : "96 VP8/90000"));
            line(b, "a=" + s.direction);
            for (MediaStream stream : localStreams) {
                for (MediaStreamTrack t : stream.tracks(s.kind)) {
                    line(b, "a=ssrc:" + ssrcOf(t) + " msid:" + stream.label + " " + t.id());
                }
            }
            if (candidate != null) {
                line(b, "a=" + candidate);
            }
        }
        return b.toString();
    }

    /** Applies a description; returns null, or why it was refused. */
    private synchronized String apply(SessionDescription sdp, boolean local) {
        if (disposed) {
            return "PeerConnection is disposed";
        }
        if (sdp == null || sdp.type == null) {
            return "no session description";
        }
        List<SdpText.Section> sections;
        try {
            sections = SdpText.parse(sdp.description);
        } catch (IllegalArgumentException e) {
            return "invalid SDP: " + e.getMessage();
        }
        SignalingState offered = local ? SignalingState.HAVE_LOCAL_OFFER
                : SignalingState.HAVE_REMOTE_OFFER;
        SignalingState next;
        if (sdp.type == SessionDescription.Type.OFFER) {
            next = signalingState == SignalingState.STABLE || signalingState == offered ? offered : null;
        } else {
            next = signalingState != offered && signalingState != SignalingState.STABLE
                    ? SignalingState.STABLE : null;
        }
        if (next == null) {
            return "cannot set " + (local ? "local " : "remote ") + sdp.type + " in state "
                    + signalingState;
        }
        if (next != signalingState) {
            signalingState = next;
            post(() -> observer.onSignalingChange(next));
        }
        if (local) {
            if (candidate != null && !sdp.description.contains("a=" + candidate)) {
                sdp = new SessionDescription(sdp.type,
                        SdpText.addCandidate(sdp.description, candidate, socket.getLocalPort()));
            }
            localDescription = sdp;
            localSections = sections;
        } else {
            remoteDescription = sdp;
            remoteSections = sections;
            for (SdpText.Section s : sections) {
                for (String c : s.candidates) {
                    learn(c);
                }
            }
            updateRemoteStream(sections);
        }
        sendAudio = sends("audio");
        sendVideo = sends("video");
        return null;
    }

    /** Makes the remote stream (onAddStream) on the first remote description; adds a track for
     *  each kind the peer sends, and keeps the tracks' ssrcs. */
    private void updateRemoteStream(List<SdpText.Section> sections) {
        // Only one remote stream is made, named after the first msid found, with at most one track
        // per kind; the library makes a remote stream for each msid the peer announces.
        String label = null;
        for (SdpText.Section s : sections) {
            label = label != null ? label : s.msidStream;
        }
        MediaStream stream = remoteStream;
        boolean added = stream == null;
        if (added) {
            stream = new MediaStream(label != null ? label : "default");
        }
        for (SdpText.Section s : sections) {
            if (!s.sends()) {
                continue;
            }
            List<MediaStreamTrack> tracks = stream.tracks(s.kind);
            MediaStreamTrack track = tracks.isEmpty() ? null : tracks.get(0);
            if (track == null) {
                String id = s.msidTrack != null ? s.msidTrack : stream.label + s.kind.charAt(0) + "0";
                if (s.kind.equals("audio")) {
                    stream.addTrack((AudioTrack) (track = new AudioTrack(id)));
                } else {
                    stream.addTrack((VideoTrack) (track = new VideoTrack(id, null)));
                }
            }
            if (s.ssrc != 0) {
                ssrcs.put(track, s.ssrc);
            }
        }
        remoteStream = stream;
        if (added) {
            MediaStream newStream = stream;
            post(() -> observer.onAddStream(newStream));
        }
    }

    /** Whether the applied descriptions let us send this kind: we send and the peer receives. */
    private boolean sends(String kind) {
        SdpText.Section local = find(localSections, kind);
        SdpText.Section remote = find(remoteSections, kind);
        return local != null && remote != null && local.sends() && remote.receives();
    }

    // ---- ICE ----

    /** Worker thread: one host candidate on a UDP socket bound to 127.0.0.1. */
    private void gather() {
        deliver(() -> observer.onIceGatheringChange(IceGatheringState.GATHERING));
        IceCandidate found = null;
        try {
            DatagramSocket s = new DatagramSocket(new InetSocketAddress(SdpText.LOOPBACK, 0));
            synchronized (this) {
                if (disposed) {
                    s.close();
                    return;
                }
                socket = s;
                candidate = "candidate:1 1 udp 2122260223 " + SdpText.LOOPBACK + " "
                        + s.getLocalPort() + " typ host";
                SessionDescription sdp = localDescription;
                if (sdp != null) {
                    localDescription = new SessionDescription(sdp.type,
                            SdpText.addCandidate(sdp.description, candidate, s.getLocalPort()));
                }
                found = new IceCandidate(localSections.isEmpty() ? KINDS[0] : localSections.get(0).mid,
                        0, candidate);
            }
            Thread receiver = new Thread(() -> receive(s), name + "-receive");
            receiver.setDaemon(true);
            receiver.start();
        } catch (SocketException e) {
            e.printStackTrace();
        }
        IceCandidate gathered = found;
        if (gathered != null) {
            deliver(() -> observer.onIceCandidate(gathered));
        }
        deliver(() -> observer.onIceGatheringChange(IceGatheringState.COMPLETE));
        startChecks();
    }

    /** Once gathered and both descriptions are set: CHECKING, then a check every 50 ms to each
     *  known peer address until one is answered. */
    private synchronized void startChecks() {
        if (disposed || checks != null || socket == null || localDescription == null
                || remoteDescription == null) {
            return;
        }
        post(() -> observer.onIceConnectionChange(IceConnectionState.CHECKING));
        checks = worker.scheduleWithFixedDelay(PeerConnectionFactory.guarded(this::check),
                CHECK_INTERVAL_MS, CHECK_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * Checks are plain-text datagrams holding the peer's ufrag and then ours, not STUN binding
     * requests with message integrity as in the library; with no remote address known none are
     * sent and the state never leaves CHECKING.
     */
    private void check() {
        if (peer != null) {
            checks.cancel(false);
            return;
        }
        SdpText.Section first = remoteSections.isEmpty() ? null : remoteSections.get(0);
        String remoteUfrag = first == null || first.ufrag == null ? "" : first.ufrag;
        for (InetSocketAddress address : remoteAddresses) {
            send(address, checkPacket(CHECK, remoteUfrag, ufrag));
        }
    }

    private void learn(String candidateValue) {
        InetSocketAddress address = SdpText.address(candidateValue);
        if (address != null && !remoteAddresses.contains(address)) {
            remoteAddresses.add(address);
        }
    }

    /** Receiving thread: answers checks (learning the sender's address), takes the first answer
     *  to our checks as the connection, and counts media packets. */
    private void receive(DatagramSocket s) {
        byte[] buffer = new byte[1500];
        while (!disposed) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                s.receive(packet);
            } catch (IOException e) {
                return;
            }
            if (packet.getLength() < 2) {
                continue;
            }
            if (buffer[0] == MEDIA && packet.getLength() >= MEDIA_PACKET_SIZE) {
                media(ByteBuffer.wrap(buffer, 1, MEDIA_PACKET_SIZE - 1));
                continue;
            }
            String[] ufrags = new String(buffer, 1, packet.getLength() - 1, StandardCharsets.UTF_8)
                    .split(" ");
            InetSocketAddress from = (InetSocketAddress) packet.getSocketAddress();
            if (ufrags.length != 2 || !ufrags[0].equals(ufrag)) {
                continue;
            }
            if (buffer[0] == CHECK) {
                if (!remoteAddresses.contains(from)) {
                    remoteAddresses.add(from);
                }
                send(from, checkPacket(CHECK_RESPONSE, ufrags[1], ufrag));
            } else if (buffer[0] == CHECK_RESPONSE) {
                connected(from);
            }
        }
    }

    /**
     * The first response wins and no nomination, consent refresh or timeout follows, so CONNECTED
     * is never followed by DISCONNECTED or FAILED as it can be in the library.
     */
    private void connected(InetSocketAddress from) {
        synchronized (this) {
            if (disposed || peer != null) {
                return;
            }
            peer = from;
            worker.scheduleAtFixedRate(PeerConnectionFactory.guarded(this::sendAudio), 0,
                    AUDIO_INTERVAL_MS, TimeUnit.MILLISECONDS);
        }
        post(() -> observer.onIceConnectionChange(IceConnectionState.CONNECTED));
    }

    private static byte[] checkPacket(byte type, String to, String from) {
        byte[] text = (to + " " + from).getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(1 + text.length).put(type).put(text).array();
    }

    // ---- media ----

    /** Worker thread, every 20 ms while connected. */
    private void sendAudio() {
        if (sendAudio) {
            for (MediaStream stream : localStreams) {
                for (MediaStreamTrack track : stream.tracks("audio")) {
                    sendMedia(track, 0, 0, 0);
                }
            }
        }
    }

    /** VideoSource clock thread: a frame of a local track was captured. */
    void sendVideo(VideoTrack track, int width, int height, int rotation) {
        if (!sendVideo) {
            return;
        }
        for (MediaStream stream : localStreams) {
            if (stream.tracks("video").contains(track)) {
                sendMedia(track, width, height, rotation);
                return;
            }
        }
    }

    /** Packet: MEDIA, kind (0 audio, 1 video), ssrc, number, width, height, rotation. */
    private void sendMedia(MediaStreamTrack track, int width, int height, int rotation) {
        InetSocketAddress to = peer;
        if (to == null || disposed || !track.enabled() || track.disposed) {
            return;
        }
        int ssrc = ssrcOf(track);
        int number = sent.computeIfAbsent(ssrc, k -> new AtomicInteger()).getAndIncrement();
        send(to, ByteBuffer.allocate(MEDIA_PACKET_SIZE).put(MEDIA)
                .put((byte) (track.kind.equals("audio") ? 0 : 1)).putInt(ssrc).putInt(number)
                .putShort((short) width).putShort((short) height).put((byte) (rotation / 90))
                .array());
    }

    /** Receiving thread: counts the packet; a video packet renders a frame of its size on the
     *  remote video track of its ssrc. */
    private void media(ByteBuffer in) {
        boolean video = in.get() == 1;
        int ssrc = in.getInt();
        int number = in.getInt();
        int[] counts = received.computeIfAbsent(ssrc, k -> new int[2]);
        synchronized (counts) {
            counts[0]++;
            counts[1] = Math.max(counts[1], number + 1);
        }
        MediaStream remote = remoteStream;
        if (video && remote != null) {
            int width = in.getShort();
            int height = in.getShort();
            int rotation = in.get() * 90;
            for (MediaStreamTrack track : remote.tracks("video")) {
                if (Integer.valueOf(ssrc).equals(ssrcs.get(track))) {
                    ((VideoTrack) track).render(width, height, rotation, number);
                }
            }
        }
    }

    private void send(InetSocketAddress to, byte[] data) {
        DatagramSocket s = socket;
        if (s == null || disposed) {
            return;
        }
        try {
            s.send(new DatagramPacket(data, data.length, to));
        } catch (IOException e) {
            // the socket was closed by dispose()
        }
    }

    // ---- helpers ----

    /** Runs callback on the worker thread unless disposed by then. */
    private void post(Runnable callback) {
        try {
            worker.execute(() -> deliver(callback));
        } catch (RejectedExecutionException e) {
            // disposed: no more callbacks
        }
    }

    private void deliver(Runnable callback) {
        if (!disposed) {
            PeerConnectionFactory.guarded(callback).run();
        }
    }

    private List<MediaStreamTrack> localTracks(String kind) {
        List<MediaStreamTrack> tracks = new ArrayList<MediaStreamTrack>();
        for (MediaStream stream : localStreams) {
            tracks.addAll(stream.tracks(kind));
        }
        return tracks;
    }

    private int ssrcOf(MediaStreamTrack track) {
        return ssrcs.computeIfAbsent(track, t -> 1 + RANDOM.nextInt(Integer.MAX_VALUE - 1));
    }

    private static SdpText.Section find(List<SdpText.Section> sections, String kind) {
        for (SdpText.Section s : sections) {
            if (s.kind.equals(kind)) {
                return s;
            }
        }
        return null;
    }

    private static String direction(boolean send, boolean receive) {
        return send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive");
    }

    private static void line(StringBuilder b, String line) {
        b.append(line).append(SdpText.CRLF);
    }

    private static String hex(int bytes) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            b.append(String.format("%02X", RANDOM.nextInt(256)));
        }
        return b.toString();
    }
}
