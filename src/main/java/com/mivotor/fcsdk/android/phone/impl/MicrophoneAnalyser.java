package com.mivotor.fcsdk.android.phone.impl;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

/**
 * This class is used to isolate android microphone access code into a single utility. To reduce boilerplate
 * code we keep this code in a seperate isolated file.
 */
public final class MicrophoneAnalyser {
    private static final String TAG = MicrophoneAnalyser.class.getSimpleName();
    private static final int BYTE_BUFFER_SIZE = 20;


    /**
     * This class isn't instantiatable.
     */
    private MicrophoneAnalyser() {
    }

    /**
     * Checks if the Mic is being used. This is acheived by opening the microphone and reading audio.
     *
     * @return true if the Microphone may already be being used.
     */
    public static boolean isMicrophoneInUse() {
        // Any exception, including a recorder that cannot be built, counts as not in use.
        AudioRecord recorder = null;
        try {
            recorder = createAudioRecorderForMicrophone();
            recorder.startRecording();

            final byte[] buffer = new byte[BYTE_BUFFER_SIZE];
            // 20 bytes is 10 samples of 16-bit mono audio.
            final int returnVal = recorder.read(buffer, 0, BYTE_BUFFER_SIZE);
            if (returnVal == AudioRecord.ERROR_BAD_VALUE) {
                Log.d(TAG, "Got ERROR_BAD_VALUE whilst recording from the Mic - Microphone may be in use");
                return true;
            } else if (returnVal == AudioRecord.ERROR_INVALID_OPERATION) {
                Log.d(TAG,
                        "Got ERROR_INVALID_OPERATION whilst recording from the Mic - Microphone may be in use");
                return true;
            }
            // Skipped on the early returns; release in finally still runs on every path.
            recorder.stop();
        } catch (final Exception e) {
            Log.e(TAG, "Error whilst checking if the Mic is in use", e);
            return false;
        } finally {
            if (recorder != null) {
                recorder.release();
            }
        }
        return false;
    }

    /**
     * Returns an audio record for the Microphone.
     *
     * @return an audio record for the mic.
     */
    private static AudioRecord createAudioRecorderForMicrophone() {
        // Use audio settings for Narrow Band
        final int sampleRateInHz = 8000;
        final int channelConfig = AudioFormat.CHANNEL_IN_MONO;
        final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        // If no valid minimum buffer size exists for this setup, the constructor fails and the
        // caller reports false.
        final int bufferSize = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);

        final AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRateInHz, channelConfig,
                audioFormat, bufferSize);

        return audioRecord;
    }
}
