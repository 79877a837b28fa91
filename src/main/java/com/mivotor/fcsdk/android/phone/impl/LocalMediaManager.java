package com.mivotor.fcsdk.android.phone.impl;

import android.hardware.Camera;
import android.util.Log;

import com.mivotor.fcsdk.android.phone.PhoneListener;
import com.mivotor.fcsdk.android.phone.PhoneVideoCaptureResolution;
import com.mivotor.fcsdk.android.phone.PhoneVideoCaptureSetting;
import com.mivotor.fcsdk.android.phone.VideoSurface;

import java.util.HashMap;
import java.util.Map;

import org.webrtc.AudioTrack;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * Class that handles setting up and managing local video
 *
 * Process-wide holder for the one local media stream, its video capturer, source and renderer, and
 * the local view, shared by every caller through getInstance.
 */
public class LocalMediaManager {

    private static final String VIDEO_TRACK = "video_track_label";
    private static final String AUDIO_TRACK = "audio_track_label";
    private static final String MEDIA_STREAM_LABEL_LOCAL = "local_media_stream";
    private static final String TAG = "LocalMediaManager";

    /**
     * Process-wide holder of the local stream, capturer, source and renderer. This state persists
     * between calls until disposeVideoCapturer has run.
     */
    private VideoCapturer mVideoCapturer;
    private VideoSource mVideoSource;
    private VideoRenderer mLocalVideoRenderer;
    private VideoSurfaceImpl mLocalVideoSurface;
    private VideoSurfaceImpl.VideoRendererCallbacks localCallbacks;
    private int mOrientation = 0;
    // The camera facing id used when the capture device was created; reported
    // to listeners together with the capture settings
    private int mCameraIndex;
    private MediaStream mLocalStream;

    private static LocalMediaManager INSTANCE;

    /**
     * Created lazily on first call; every later call returns the same instance and its media
     * state.
     * The instance is created lazily, and all callers share the same local media state.
     */
    public static LocalMediaManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new LocalMediaManager();
        }
        return INSTANCE;
    }

    private LocalMediaManager() {

    }

    /**
     * Disposes of the local video source and capturer and clears the local stream and surface.
     * The source is released before the capturer it was built from. Clearing mLocalStream makes
     * the next getOrCreate call build a new stream, audio track included.
     */
    public void disposeVideoCapturer() {

        if (mLocalStream != null && mLocalVideoRenderer != null) {
            removeLocalVideoRenderer();
        }
        mLocalVideoRenderer = null;

        if (mVideoSource != null) {
            mVideoSource.dispose(); mVideoSource = null;
        }

        // The source is disposed before the capturer it was created from.
        if (mVideoCapturer != null) {
            mVideoCapturer.dispose();
        }

        mVideoCapturer = null;
        mLocalStream = null;
        mLocalVideoSurface = null;
    }

    public VideoCapturer getVideoCapturer() {
        return mVideoCapturer;
    }

    /**
     * The argument is compared with CAMERA_FACING_BACK, so it is a facing value, not a position in
     * the camera list. Once a capturer exists it is returned unchanged and the argument is
     * ignored.
     */
    private VideoCapturer getOrCreateVideoCapturer(int cameraIndex) {
        if (mVideoCapturer == null) {
            mCameraIndex = cameraIndex;
            Log.v(TAG, "Creating local video source. Camera ("
                    + (cameraIndex == Camera.CameraInfo.CAMERA_FACING_BACK ? "BACK" : "FRONT"));
            String devicename = getCameraDeviceName(cameraIndex);
            mVideoCapturer = VideoCapturer.create(devicename);
            if (mVideoCapturer == null) {
                // Second attempt with an empty name when no camera name matched or the first
                // create failed; null only if both attempts fail.
                mVideoCapturer = VideoCapturer.create("");
            }

            if (mVideoCapturer == null) {
                // No Camera found on device
                return null;
            }

            // This applies the orientation set earlier, because setVideoOrientation only reaches a
            // capturer that already exists.
            // Set original rotation
            mVideoCapturer.setRotation(mOrientation);
        }

        return mVideoCapturer;
    }

    public MediaStream getOrCreateLocalVideoStream(PeerConnectionFactory pcf, int cameraIndex, PhoneImpl phone) {
        // Once an audio-only stream exists, this returns it unchanged and adds no video track.
        if (mLocalStream == null) {
            // ensure audio is up also
            // Creates mLocalStream first, so setupLocalVideo finds a stream and adds the video
            // track to it.
            getOrCreateLocalAudioStream(pcf);
            mVideoCapturer = getOrCreateVideoCapturer(phone.getCamera());
            setupLocalVideo(pcf, phone);
        }
        return mLocalStream;
    }

    /**
     * Called to get or create a local audio stream.
     * Builds the stream with one audio track only once. If this runs first,
     * getOrCreateLocalVideoStream later returns the same audio-only stream without adding video.
     */
    public MediaStream getOrCreateLocalAudioStream(PeerConnectionFactory pcf) {
        if (mLocalStream == null) {

            // Create a local stream with an audio track
            // local stream to be added to peer connection
            mLocalStream = pcf.createLocalMediaStream(MEDIA_STREAM_LABEL_LOCAL);

            // local audio source
            AudioTrack audiotrack = pcf.createAudioTrack(AUDIO_TRACK);
            mLocalStream.addTrack(audiotrack);
        }

        return mLocalStream;
    }

    /**
     * For example, index 1 facing back with orientation 90 gives "Camera 1, Facing back,
     * Orientation 90".
     */
    private static String getCameraDeviceName(int cameraIndex, Camera.CameraInfo info) {
        return "Camera " + cameraIndex + ", Facing "
                + (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK ? "back" : "front") + ", Orientation " + info.orientation;
    }

    /**
     * Picks the first camera whose facing matches, e.g. "Camera 1, Facing front, Orientation 270";
     * returns "" when none matches.
     */
    private static String getCameraDeviceName(int cameraFacingID) {
        for (int i = 0; i < Camera.getNumberOfCameras();++i) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == cameraFacingID) return getCameraDeviceName(i,info);
        }
        return "";
    }

    /**
     * Initialise the local Video
     * The video source is created once and reused, but a new video track is created on every call.
     * Listeners receive mCameraIndex, the facing value the capturer was made with.
     */
    public void setupLocalVideo(PeerConnectionFactory pcf, PhoneImpl phone) {
        // Create video track
        Log.d(TAG, "setupLocalVideo " + mLocalStream);

        if (mVideoCapturer != null) {
            // An existing source is reused, but each call adds another video track to the stream.
            if (mVideoSource == null) {
                MediaConstraints constraints = getVideoSourceMediaConstraints(phone);
                mVideoSource = pcf.createVideoSource(mVideoCapturer,constraints);
            }

            VideoTrack videoTrack = pcf.createVideoTrack(VIDEO_TRACK, mVideoSource);

            // If not in call, bail now
            if (mLocalStream == null) {
                return;
            }
            // else add LOCAL stream created
            mLocalStream.addTrack(videoTrack);

            // add local renderer
            addLocalVideoRenderer();

            // Notify listeners of new video settings
            // Expects a second space-separated token shaped WxHxF. A second token of "640x480x30"
            // gives width 640, height 480 and 30 fps. Any other shape throws.
            PhoneVideoCaptureSetting videoCaptureSetting = convertVideoFormatToSetting(mVideoCapturer.getCaptureFormat());

            // Fire video capture event
            // Listeners receive the facing value that was recorded when the capturer was first
            // created.
            for (PhoneListener listener : phone.mListeners) {
                listener.onCaptureSettingChange(videoCaptureSetting, mCameraIndex);
            }
        } else {
            Log.e(TAG, "Failed to create video capture device");
        }
    }

    /**
     * Min and max are set equal, so the source is held to exactly one size and one frame rate,
     * e.g. 1280x720 at 30 fps gives minWidth = maxWidth = 1280.
     * Minimum and maximum are set to the same values to pin capture to one size and rate. For
     * example, 640x480 at 30 gives minWidth=maxWidth=640, minHeight=maxHeight=480 and
     * min/maxFrameRate=30.
     */
    private MediaConstraints getVideoSourceMediaConstraints(PhoneImpl phone) {
        MediaConstraints constraints = new MediaConstraints();
        final PhoneVideoCaptureResolution bestResolution = phone.getClosestSupportedResolutionToPreferred();
        constraints.mandatory.add(
                new MediaConstraints.KeyValuePair("minWidth", bestResolution.getWidth().toString()));
        constraints.mandatory.add(
                new MediaConstraints.KeyValuePair("maxWidth", bestResolution.getWidth().toString()));

        constraints.mandatory.add(
                new MediaConstraints.KeyValuePair("minHeight", bestResolution.getHeight().toString()));
        constraints.mandatory.add(
                new MediaConstraints.KeyValuePair("maxHeight", bestResolution.getHeight().toString()));

        constraints.mandatory.add(
                new MediaConstraints.KeyValuePair("minFrameRate", phone.getClosestSupportedFramerateToPreferred().toString()));
        constraints.mandatory.add(
                new MediaConstraints.KeyValuePair("maxFrameRate", phone.getClosestSupportedFramerateToPreferred().toString()));

        return constraints;
    }

    /**
     * Attaches a renderer only to the first video track, and only when a local surface has been
     * set. New callbacks are created on every call.
     */
    private void addLocalVideoRenderer() {
        Log.d(TAG, "addLocalVideoRenderer");
        // Without a surface no renderer is attached here; setLocalVideoView attaches one once a
        // surface is supplied.
        if (mLocalVideoSurface == null) {
            Log.d(TAG, "UI local video view is null");
            return;
        }

        if (mLocalStream.videoTracks == null || mLocalStream.videoTracks.size() <= 0) {
            return;
        }

        // Only the first video track is rendered locally.
        VideoTrack vt = mLocalStream.videoTracks.get(0);
        if (vt != null) {
            // The previous renderer is taken off first, so the track never holds two.
            if (mLocalVideoRenderer != null) {
                removeLocalVideoRenderer();
            }
            // Add LOCAL renderer
            Log.d(TAG, "Adding LOCAL video renderer " + mLocalStream.videoTracks.size());
            localCallbacks = mLocalVideoSurface.createCallbacks(VideoSurface.Endpoint.LOCAL);
            mLocalVideoRenderer = new VideoRenderer(localCallbacks);

            Log.d(TAG, "*** Adding LOCAL video renderer " + mLocalStream +
                    " lv " + mLocalVideoSurface + " cb " + localCallbacks + " r " + mLocalVideoRenderer + " vt " + vt);

            vt.addRenderer(mLocalVideoRenderer);

        } else {
            Log.w(TAG, "the video track is null");
        }
    }

    /**
     * mLocalStream must be non-null here. The callbacks are destroyed even when there is no track
     * to detach from.
     */
    private void removeLocalVideoRenderer() {
        Log.d(TAG, "removeLocalVideoRenderer");
        if (mLocalStream.videoTracks != null && mLocalStream.videoTracks.size() > 0) {

            VideoTrack vt = mLocalStream.videoTracks.get(0);
            if (vt != null) {
                vt.removeRenderer(mLocalVideoRenderer);
                Log.d(TAG, "*** Removed LOCAL video renderer " + mLocalVideoRenderer);
                mLocalVideoRenderer = null;
            } else {
                Log.w(TAG, "the video track is null");
            }
        }

        if (localCallbacks != null) {
            localCallbacks.destroy();
        }

    }

    /**
     * Expects the second space-separated token to be WIDTHxHEIGHTxFPS. For example, "...
     * 640x480x30" gives 640, 480 and 30. A format without that token throws
     * ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
     */
    private PhoneVideoCaptureSetting convertVideoFormatToSetting(String videoFormat) {
        String[] segments = videoFormat.split(" ");
        String wxhf = segments[1];
        segments = wxhf.split("x");
        int width = Integer.parseInt(segments[0]);
        int height = Integer.parseInt(segments[1]);
        int framerate = Integer.parseInt(segments[2]);

        PhoneVideoCaptureResolution resolution = PhoneVideoCaptureResolution.getFromDimensions(width, height);

        return new PhoneVideoCaptureSettingImpl(resolution, framerate);
    }


    /**
     * Any non-null view must be a VideoSurfaceImpl, or the cast throws. Without a stream, the view
     * is only stored, and setupLocalVideo attaches it later.
     */
    public void setLocalVideoView(VideoSurface lv) {
        Log.d(TAG, "setLocalVideoView stream " + mLocalStream);

        if (lv == null && mLocalVideoSurface != null) {
            // The old surface is destroyed before its reference is dropped.
            mLocalVideoSurface.destroy();
        }

        // The surface is kept even when no stream exists yet, so that setupLocalVideo can attach a
        // renderer to it later. Passing null removes the current renderer.
        mLocalVideoSurface = (VideoSurfaceImpl) lv;

        if (mLocalStream != null) {
            if (lv != null) {
                addLocalVideoRenderer();
            } else {
                removeLocalVideoRenderer();
            }
        }
    }

    /**
     * Stored so a capturer created later starts with this rotation.
     */
    public void setVideoOrientation(int orientation) {
        // The orientation is stored so that capturers created later start with it.
        mOrientation = orientation;
        if (mVideoCapturer != null) {
            mVideoCapturer.setRotation(orientation);
        }
    }

    /**
     * Method to enable/disable all audio tracks in mLocalStream
     * @param enable true to enable local audio, false to disable it
     */
    public void enableLocalAudio(boolean enable) {
        // Without a local stream this does nothing.
        if (mLocalStream != null) { // localstream can be null for receive only
            for (AudioTrack at : mLocalStream.audioTracks) {
                Log.i(TAG, "setting audio track " + at.id() + " as " + (enable ? "enabled" : "disabled"));
                at.setEnabled(enable);
            }
        }
    }

    /**
     * Method to enable/disable all video tracks in mLocalStream
     *
     * @param enable true to enable local video, false to disable it
     */
    public void enableLocalVideo(boolean enable) {
        if (mLocalStream != null) { // localstream can be null for receive only
            for (VideoTrack vt : mLocalStream.videoTracks) {
                Log.i(TAG, "setting video track " + vt.id() + " as " + (enable ? "enabled" : "disabled"));
                vt.setEnabled(enable);
            }
        }
    }

    /**
     * Snapshot keyed by track id; empty when there is no local stream.
     */
    public Map<String, Boolean> getLocalAudioEnabledState() {
        Map<String, Boolean> localAudioState = new HashMap<>();
        if (mLocalStream != null) { // localstream can be null for receive only
            for (AudioTrack at : mLocalStream.audioTracks) {
                Log.i(TAG, "getting audio track " + at.id() + " enabled state as " + at.enabled());
                localAudioState.put(at.id(), at.enabled() ? Boolean.TRUE : Boolean.FALSE);
            }
        }

        return localAudioState;
    }

    /**
     * Tracks whose id is not in the map keep their current state. The map must be non-null
     * whenever a stream exists.
     */
    public void restoreLocalAudioEnabledState(Map<String, Boolean> localAudioState) {
        if (mLocalStream != null) {
            for (AudioTrack at : mLocalStream.audioTracks) {
                if (localAudioState.containsKey(at.id())) {
                    Log.i(TAG, "setting audio track ");
                    at.setEnabled(localAudioState.get(at.id()));
                }
            }
        }
    }


}
