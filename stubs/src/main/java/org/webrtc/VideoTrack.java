// Stand-in for the WebRTC library (org.webrtc): a video track. A local track gets the synthetic
// frames of its VideoSource, a remote one gets frames of the size its peer sends; both hand them to
// their renderers.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
    private final VideoSource source;
    private final List<VideoRenderer> renderers = new CopyOnWriteArrayList<VideoRenderer>();

    /** source is null for a remote track. */
    VideoTrack(String id, VideoSource source) {
        super(id, "video");
        this.source = source;
        if (source != null) {
            source.tracks.add(this);
        }
    }

    public void addRenderer(VideoRenderer renderer) {
        renderers.add(renderer);
    }

    public void removeRenderer(VideoRenderer renderer) {
        renderers.remove(renderer);
    }

    @Override
    public void dispose() {
        super.dispose();
        renderers.clear();
        if (source != null) {
            source.tracks.remove(this);
        }
    }

    /** Hands frame number n of the given size to the renderers, if the track is enabled. */
    void render(int width, int height, int rotation, int n) {
        if (!enabled() || disposed || renderers.isEmpty()) {
            return;
        }
        // Frames are made up here from the size, rotation and frame number, unlike WebRTC, where
        // renderers get frames captured locally or decoded from the peer's video.
        VideoRenderer.I420Frame frame = VideoRenderer.syntheticFrame(width, height, rotation, n);
        for (VideoRenderer renderer : renderers) {
            renderer.callbacks.renderFrame(frame);
        }
    }
}
