// Stand-in for the WebRTC library (org.webrtc): makes peer connections, local streams, tracks and
// video sources, and passes each captured video frame on to the peer connections that may send it.
// No native code: all media goes over UDP on 127.0.0.1 (see PeerConnection).
package org.webrtc;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class PeerConnectionFactory {
    private static volatile boolean initialized;

    private final List<PeerConnection> peerConnections = new CopyOnWriteArrayList<PeerConnection>();
    private volatile boolean disposed;

    /** Must be called once before the first factory is made. */
    public static boolean initializeAndroidGlobals(Context context) {
        // The context is ignored in this stub and only a flag is set, while the library passes the
        // context on to its native Android setup.
        initialized = true;
        return true;
    }

    public PeerConnectionFactory() {
        if (!initialized) {
            throw new IllegalStateException("initializeAndroidGlobals() was not called");
        }
    }

    /** ICE servers are not used: the only candidates are host candidates on 127.0.0.1. */
    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers,
                                               MediaConstraints constraints,
                                               PeerConnection.Observer observer) {
        if (disposed) {
            return null;
        }
        // The constraints are ignored here as well, while the library applies them (for example
        // DTLS-SRTP key agreement) to the new connection.
        PeerConnection pc = new PeerConnection(this, observer);
        peerConnections.add(pc);
        return pc;
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public AudioTrack createAudioTrack(String id) {
        return new AudioTrack(id);
    }

    /** The source's size and rate come from the maxWidth, maxHeight and maxFrameRate constraints. */
    public VideoSource createVideoSource(VideoCapturer capturer, MediaConstraints constraints) {
        return new VideoSource(this, capturer, Integer.parseInt(constraints.get("maxWidth")),
                Integer.parseInt(constraints.get("maxHeight")), Integer.parseInt(constraints.get("maxFrameRate")));
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id, source);
    }

    /** Disposes the peer connections that are still open. */
    public void dispose() {
        disposed = true;
        for (PeerConnection pc : peerConnections) {
            pc.dispose();
        }
    }

    void removed(PeerConnection pc) {
        peerConnections.remove(pc);
    }

    /** A captured frame of a local track: each peer connection that sends the track sends it. */
    void sendVideo(VideoTrack track, int width, int height, int rotation) {
        for (PeerConnection pc : peerConnections) {
            pc.sendVideo(track, width, height, rotation);
        }
    }

    /** A single daemon thread; tasks still waiting when it is shut down do not run. */
    static ScheduledThreadPoolExecutor worker(String name) {
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, r -> {
            Thread thread = new Thread(r, name);
            thread.setDaemon(true);
            return thread;
        });
        executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        return executor;
    }

    /** Runs task, printing what it throws so that a failing callback neither vanishes nor stops
     *  a repeating task. */
    static Runnable guarded(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        };
    }
}
