package com.mivotor.fcsdk.android.phone.impl;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mivotor.fcsdk.android.phone.PhoneListener;
import com.mivotor.fcsdk.android.phone.PhoneVideoCaptureResolution;
import com.mivotor.fcsdk.android.phone.PhoneVideoCaptureSetting;
import com.mivotor.fcsdk.android.phone.VideoSurface;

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
 */
public class LocalMediaManager
{
    /**
     * Process-wide holder of the local stream, capturer, source and renderer. This state persists
     * between calls until disposeVideoCapturer has run.
     */
    private static final String VIDEO_TRACK = "video_track_label";

    private static final String AUDIO_TRACK = "audio_track_label";

    private static final String MEDIA_STREAM_LABEL_LOCAL = "local_media_stream";

    private static final String TAG = "LocalVideoManager";

    private static LocalMediaManager INSTANCE;

    private MediaStream mLocalStream;

    private VideoCapturer mVideoCapturer;

    // The camera facing id used when the capture device was created; reported
    // to listeners together with the capture settings
    private int mCameraIndex;

    private VideoSource mVideoSource;

    private VideoRenderer mLocalVideoRenderer;

    private VideoSurfaceImpl mLocalVideoSurface;

    private int mOrientation = 0;

    private LocalMediaManager() {

    }

    /**
     * The instance is created lazily, and all callers share the same local media state.
     */
    public static LocalMediaManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new LocalMediaManager();
        }

        return INSTANCE;
    }

    /**
     * Disposes of the local video source and capturer and clears the local stream and surface.
     * This is posted to the main thread.
     */
    public void disposeVideoCapturer()
    {
        // Disposal runs later on the main thread, so every field stays set until the posted
        // runnable executes.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                mLocalVideoRenderer = null;

                if (mVideoSource != null) {
                    mVideoSource.dispose();

                    mVideoSource = null;
                }

                // The source is disposed before the capturer it was created from.
                if (mVideoCapturer != null) {

                    mVideoCapturer.dispose();
                }

                mVideoCapturer = null;
                mLocalStream = null;
                mLocalVideoSurface = null;
            }
        });
    }

    public VideoCapturer getVideoCapturer() {
        return mVideoCapturer;
    }

    /**
     * camera is a Camera.CameraInfo facing value, not a device index. Only the value from the
     * first creation is kept, and later calls return the existing capturer.
     */
    private VideoCapturer getOrCreateVideoCapturer(int camera) {
        if (mVideoCapturer == null) {
            mCameraIndex = camera;
            Log.v(TAG, "Creating local video source. Camera (" +
                    ((camera == Camera.CameraInfo.CAMERA_FACING_BACK) ? "BACK" : "FRONT"));

            String cameraName = getCameraDeviceName(camera);

            mVideoCapturer = VideoCapturer.create(cameraName);

            if (mVideoCapturer == null) {
                mVideoCapturer = VideoCapturer.create("");
            }

            // This applies the orientation set earlier, because setVideoOrientation only reaches a
            // capturer that already exists.
            mVideoCapturer.setRotation(mOrientation);
        }
        return mVideoCapturer;
    }

    public MediaStream getOrCreateLocalVideoStream(
        PeerConnectionFactory mPeerConnectionFactory, int camera, PhoneImpl callManager)
    {
        // Once an audio-only stream exists, this returns it unchanged and adds no video track.
        if (mLocalStream == null) {

            // ensure audio is up also
            getOrCreateLocalAudioStream(mPeerConnectionFactory);

            mVideoCapturer = getOrCreateVideoCapturer(callManager.getCamera());

            setupLocalVideo(mPeerConnectionFactory, callManager);
        }

        return mLocalStream;
    }

    /**
     * Called to get or create a local audio stream.
     */
    public MediaStream getOrCreateLocalAudioStream(
        PeerConnectionFactory mPeerConnectionFactory)
    {
        if (mLocalStream == null) {
            // Create a local stream with an audio track
            mLocalStream = mPeerConnectionFactory.createLocalMediaStream(
                    MEDIA_STREAM_LABEL_LOCAL);

            AudioTrack audioTrack = mPeerConnectionFactory.createAudioTrack(
                    AUDIO_TRACK);

            mLocalStream.addTrack(audioTrack);
        }

        return mLocalStream;
    }

    /**
     * For example, index 1 facing back with orientation 90 gives "Camera 1, Facing back,
     * Orientation 90".
     */
    private static String getCameraDeviceName(int index, Camera.CameraInfo info) {
        String facing = "front";
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            facing = "back";
        }

        StringBuilder name = new StringBuilder();
        name.append("Camera ").append(index);
        name.append(", Facing ").append(facing);
        name.append(", Orientation ").append(info.orientation);

        return name.toString();
    }

    /**
     * Returns the name of the first camera whose facing matches cameraid, or an empty string if
     * none does.
     */
    private static String getCameraDeviceName(int cameraid) {
        for (int i=0; i < Camera.getNumberOfCameras(); i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == cameraid) {
                return getCameraDeviceName(i, info);
            }
        }
        return "";
    }

    /**
     * Initialise the local Video
     */
    public void setupLocalVideo(PeerConnectionFactory factory, PhoneImpl callManager)
    {

        Log.d(TAG, "setupLocalVideo " + mLocalStream);

        if ( mVideoCapturer != null )
        {
            // An existing source is reused, but each call adds another video track to the stream.
            if (mVideoSource == null ) {
                mVideoSource = factory.createVideoSource(
                        mVideoCapturer, getVideoSourceMediaConstraints(callManager));
            }

            VideoTrack videoTrack = factory.createVideoTrack(VIDEO_TRACK, mVideoSource);
            mLocalStream.addTrack(videoTrack);

            addLocalVideoRenderer();

            // Notify listeners of new video settings
            PhoneVideoCaptureSetting setting = convertVideoFormatToSetting(mVideoCapturer.getCaptureFormat());
            // Listeners receive the facing value that was recorded when the capturer was first
            // created.
            for (PhoneListener mListener : callManager.mListeners) {
                mListener.onCaptureSettingChange(setting, mCameraIndex);
            }
        }
        else
        {
            Log.e(TAG, "Failed to create video capture device");
        }
    }

    /**
     * Minimum and maximum are set to the same values to pin capture to one size and rate. For
     * example, 640x480 at 30 gives minWidth=maxWidth=640, minHeight=maxHeight=480 and
     * min/maxFrameRate=30.
     */
    private MediaConstraints getVideoSourceMediaConstraints(PhoneImpl callManager) {

        MediaConstraints videoConstraints = new MediaConstraints();
        PhoneVideoCaptureResolution preferredResolution = callManager.getClosestSupportedResolutionToPreferred();

        videoConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("minWidth", preferredResolution.getWidth().toString()));
        videoConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("maxWidth", preferredResolution.getWidth().toString()));
        videoConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("minHeight", preferredResolution.getHeight().toString()));
        videoConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("maxHeight", preferredResolution.getHeight().toString()));
        videoConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("minFrameRate", callManager.getClosestSupportedFramerateToPreferred().toString()));
        videoConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("maxFrameRate", callManager.getClosestSupportedFramerateToPreferred().toString()));

        return videoConstraints;
    }

    private void addLocalVideoRenderer()
    {
        Log.d(TAG, "addLocalVideoRenderer");

        // Without a surface no renderer is attached here; setLocalVideoView attaches one once a
        // surface is supplied.
        if ( mLocalVideoSurface == null )
        {
            Log.d(TAG, "UI local video view is null");
        }
        else if ( mLocalStream.videoTracks != null
                && mLocalStream.videoTracks.size() > 0 )
        {

            // Only the first video track is rendered locally.
            VideoTrack vt = mLocalStream.videoTracks.get(0);
            if  (vt != null) {
                // Add LOCAL renderer
                Log.d(TAG, "Adding LOCAL video renderer "
                        + mLocalStream.videoTracks.size());

                VideoSurfaceImpl.VideoRendererCallbacks cb = mLocalVideoSurface.createCallbacks(VideoSurface.Endpoint.LOCAL);
                mLocalVideoRenderer = new VideoRenderer(cb);

                Log.d(TAG, "*** Adding LOCAL video renderer " + mLocalStream
                        + " lv " + mLocalVideoSurface + " cb " + cb + " r "
                        + mLocalVideoRenderer + " vt " + vt);

                vt.addRenderer(mLocalVideoRenderer);
            } else {
                Log.w(TAG, "the video track is null");
            }
        }
    }

    private void removeLocalVideoRenderer() {
        Log.d(TAG, "removeLocalVideoRenderer");

        if ( mLocalStream.videoTracks != null
                && mLocalStream.videoTracks.size() > 0 )
        {

            VideoTrack vt = mLocalStream.videoTracks.get(0);
            if (vt != null) {
                vt.removeRenderer(mLocalVideoRenderer);

                Log.d(TAG, "*** Removed LOCAL video renderer "
                        + mLocalVideoRenderer);

                mLocalVideoRenderer = null;
            } else {
                Log.w(TAG, "the video track is null");
            }
        }
    }

    /**
     * Expects the second space-separated token to be WIDTHxHEIGHTxFPS. For example, "...
     * 640x480x30" gives 640, 480 and 30. A format without that token throws
     * ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
     */
    private PhoneVideoCaptureSetting convertVideoFormatToSetting(String captureFormat) {
        String info = captureFormat.split(" ")[1];
        String[] dimension = info.split("x");

        int width = Integer.parseInt(dimension[0]);
        int height = Integer.parseInt(dimension[1]);
        int framerate = Integer.parseInt(dimension[2]);

        PhoneVideoCaptureResolution resolution = PhoneVideoCaptureResolution.getFromDimensions(width, height);
        return new PhoneVideoCaptureSettingImpl(resolution, framerate);
    }

    public void setLocalVideoView(VideoSurface localSurface) {

        Log.d(TAG, "setLocalVideoView stream " + mLocalStream);

        // The surface is kept even when no stream exists yet, so that setupLocalVideo can attach a
        // renderer to it later. Passing null removes the current renderer.
        mLocalVideoSurface = (VideoSurfaceImpl) localSurface;

        if ( mLocalStream != null ) {
            if ( localSurface != null) {
                addLocalVideoRenderer();
            }
            else {
                removeLocalVideoRenderer();
            }
        }
    }

    public void setVideoOrientation(int orientation) {
        // The orientation is stored so that capturers created later start with it.
        mOrientation = orientation;

        if ( mVideoCapturer != null ) {
            mVideoCapturer.setRotation(orientation);
        }
    }

    /**
     * Method to enable/disable all audio tracks in mLocalStream
     * @param enable true to enable local audio, false to disable it
     */
    public void enableLocalAudio(boolean enable)
    {
        // Without a local stream this does nothing.
        if ( mLocalStream != null )
        {
            for ( AudioTrack at : mLocalStream.audioTracks)
            {
                Log.i(TAG, "setting audio track "
                        + at.id() + " as "
                        + (enable ? "enabled" : "disabled"));

                at.setEnabled(enable);
            }
        }
    }

    /**
     * Method to enable/disable all video tracks in mLocalStream
     *
     * @param enable true to enable local video, false to disable it
     */
    public void enableLocalVideo(boolean enable)
    {
        if ( mLocalStream != null )
        {
            for ( VideoTrack vt : mLocalStream.videoTracks)
            {
                Log.i(TAG, "setting video track "
                        + vt.id() + " as "
                        + (enable ? "enabled" : "disabled"));

                vt.setEnabled(enable);
            }
        }
    }
}
