// Stand-in for the WebRTC library (org.webrtc): a camera source. A clock thread makes synthetic I420
// frames at the width, height and frame rate of the constraints it was made with, hands them to the
// renderers of its enabled tracks and to the peer connections that send those tracks.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class VideoSource {
    private static final AtomicInteger COUNT = new AtomicInteger();

    final int width;
    final int height;
    final int frameRate;
    final List<VideoTrack> tracks = new CopyOnWriteArrayList<VideoTrack>();
    private final PeerConnectionFactory factory;
    private final VideoCapturer capturer;
    private final ScheduledThreadPoolExecutor clock;
    private int frames;

    VideoSource(PeerConnectionFactory factory, VideoCapturer capturer, int width, int height,
                int frameRate) {
        this.factory = factory;
        this.capturer = capturer;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        capturer.source = this;
        clock = PeerConnectionFactory.worker("VideoSource-" + COUNT.incrementAndGet());
        clock.scheduleAtFixedRate(PeerConnectionFactory.guarded(this::capture), 0,
                1000000 / Math.max(1, frameRate), TimeUnit.MICROSECONDS);
    }

    private void capture() {
        int n = frames++;
        int rotation = capturer.frameRotation();
        for (VideoTrack track : tracks) {
            track.render(width, height, rotation, n);
            factory.sendVideo(track, width, height, rotation);
        }
    }

    public void dispose() {
        clock.shutdown();
    }
}
