// Stand-in for the WebRTC library (org.webrtc): a labelled set of audio and video tracks, local
// (made by the factory) or remote (made by a peer connection from the peer's SDP).
package org.webrtc;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MediaStream {
    public final LinkedList<AudioTrack> audioTracks = new LinkedList<AudioTrack>();
    public final LinkedList<VideoTrack> videoTracks = new LinkedList<VideoTrack>();
    final String label;
    volatile boolean disposed;

    MediaStream(String label) {
        this.label = label;
    }

    public boolean addTrack(AudioTrack track) {
        return add(audioTracks, track);
    }

    public boolean addTrack(VideoTrack track) {
        return add(videoTracks, track);
    }

    /**
     * There is no removeTrack here, unlike the library's MediaStream.
     */
    private synchronized <T extends MediaStreamTrack> boolean add(List<T> tracks, T track) {
        return !disposed && tracks.add(track);
    }

    /** A copy of the tracks of one kind ("audio" or "video"). */
    synchronized List<MediaStreamTrack> tracks(String kind) {
        return new ArrayList<MediaStreamTrack>("audio".equals(kind) ? audioTracks : videoTracks);
    }

    /** Disposes the stream and its tracks (done by PeerConnection.dispose()). */
    synchronized void dispose() {
        disposed = true;
        for (MediaStreamTrack track : tracks("audio")) {
            track.dispose();
        }
        for (MediaStreamTrack track : tracks("video")) {
            track.dispose();
        }
    }

    @Override
    public synchronized String toString() {
        return "[" + label + ":A=" + audioTracks.size() + ":V=" + videoTracks.size() + "]";
    }
}
