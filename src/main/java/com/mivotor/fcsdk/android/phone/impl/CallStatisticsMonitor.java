/*
 * Periodically samples WebRTC statistics for the first audio and video track of the remote media
 * stream and passes them to a listener. A Timer task posts a runnable to the main looper, which
 * requests stats asynchronously; the observers cache each result, and after a one-second sleep the
 * timer thread hands the listener whatever is cached, which may come from an earlier round. stop
 * clears the flag, the caches and the timer, and start builds a fresh Timer, so the two can
 * alternate.
 */
package com.mivotor.fcsdk.android.phone.impl;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import org.webrtc.AudioTrack;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.VideoTrack;

/**
 * Used to collect call statistics for the remote stream of a call
 *
 */
public class CallStatisticsMonitor 
{
	private static final String TAG = "CallStatisticsMonitor";
	
	private Hashtable<String,MediaStream> mActiveStreams;
	
	Context mContext; 
	
	private PeerConnection mPeerConnection;
	
	/**
	 * Volatile because the main-thread runnable and the stats observers read it without taking
	 * csmLock.
	 */
	private volatile boolean mRunning;
	
	private Timer mTimer;
	
	private TimerTask mTimerTask;
	
	private CallStatisticsListener mListener;
	
	private static final int FIVE_SECONDS = 5000;
	
	private static final long ONE_SECOND = 1000;
	
	/**
	 * Key looked up in the shared stream table; only the stream stored under this label is
	 * sampled.
	 */
	private static final String MEDIA_STREAM_LABEL_REMOTE = "remote_media_stream";
	
	/**
	 * Latest reports written by the stats observers and read by the timer task; null until a first
	 * report arrives and again after stop.
	 */
	private StatsReport[] mLastFiveSecondsRemoteAudioStats;
	
	private StatsReport[] mLastFiveSecondsRemoteVideoStats;

	// Locking mechanism for thread safety
	private Object csmLock = new Object();

	CallStatisticsMonitor(PeerConnection peerConnection, 
						  Hashtable<String, MediaStream> activeStreams,
						  CallStatisticsListener listener,
						  Context context)
	{
		if(peerConnection == null ||
		   activeStreams == null ||
		   listener == null ||
		   context == null)
		{
			throw new IllegalArgumentException("Constructor arguments cannot be null");			
		}

		synchronized(csmLock) {
			this.mPeerConnection = peerConnection;
			this.mActiveStreams = activeStreams;
			this.mListener = listener;
			this.mContext = context;

			this.mRunning = false;
		}
	}
	
	public void start()
	{
		synchronized(csmLock) {
			Log.i(TAG, "Starting CallStatisticsMonitor");

			mTimer = new Timer();
			mTimerTask = new GetStatisticsTimerTask();
			// First statistics run after 5000 ms, then one every 5000 ms at fixed rate.
			mTimer.scheduleAtFixedRate(mTimerTask, FIVE_SECONDS, FIVE_SECONDS);
			mRunning = true;

			Log.i(TAG, "Started CallStatisticsMonitor");
		}
	}
	
	public void stop()
	{
		synchronized(csmLock) {
			Log.i(TAG, "Stopping CallStatisticsMonitor");

			mRunning = false;

			mLastFiveSecondsRemoteAudioStats = null;
			mLastFiveSecondsRemoteVideoStats = null;

			if(mTimerTask != null) {
				mTimerTask.cancel();
				mTimerTask = null;
			}

			if(mTimer != null) {
				mTimer.cancel();
				mTimer.purge();
				mTimer = null;
			}

			Log.i(TAG, "Stopped CallStatisticsMonitor");
		}
	}
	
	private class GetStatisticsTimerTask extends TimerTask
	{

		@Override
		public void run() 
		{
			// Holds csmLock for the whole run including the one-second sleep, so stop called
			// meanwhile blocks until the listener call has finished or been skipped.
			synchronized(csmLock) {
				if(mRunning) {
					Handler h = new Handler(mContext.getMainLooper());
					h.post(new GetStatisticsRunnable());

					//wait for 1 second to give the posted runnable time to obtain the statistics
					try {
						Thread.sleep(ONE_SECOND);
					}
					catch (InterruptedException e) {
					}

					// Either array is passed as null when that track's report has not yet arrived,
					// e.g. always null for video on an audio-only stream.
					if (mRunning && mListener != null) {
						mListener.onCallStatisticsData(mLastFiveSecondsRemoteAudioStats, mLastFiveSecondsRemoteVideoStats);
					}
				}
			}
		}
	}
	
	private class GetStatisticsRunnable implements Runnable
	{

		@Override
		public void run() 
		{
			// Runs on the main thread after being queued, so stop may have happened in between;
			// the flag check avoids a stats request then.
			if( ! mRunning )
			{
				Log.i(TAG, "Not collecting remote stream call statistics");
				
				return;
			}

			Log.i(TAG, "Collecting remote stream call statistics");

			MediaStream remoteStreams = null;
			
			if(mActiveStreams != null)
			{
				remoteStreams = mActiveStreams.get(MEDIA_STREAM_LABEL_REMOTE);
			}
			else 
			{
				Log.i(TAG, "Not collecting remote stream call statistics as there " +
						"are no active streams");
				
				return;
			}
			
			if(remoteStreams == null)
			{
				Log.i(TAG, "Not collecting remote stream call statistics as there " +
						"are no remote streams");
				
				return;
			}

			// peekFirst returns null for an empty track list, so a stream without audio, or
			// without video below, just skips that request.
			AudioTrack remoteAudioTrack = remoteStreams.audioTracks.peekFirst();

			if(remoteAudioTrack != null)
			{	
				mPeerConnection.getStats(new StatsObserver() {
					
					@Override
					public void onComplete(StatsReport[] audioStatisticsReport) 
					{
						// These observers overwrite the cached reports without taking csmLock.
						// A report that arrives after stop is dropped.
						if (mRunning)
						{
							mLastFiveSecondsRemoteAudioStats = audioStatisticsReport;
						}
					}
				}, remoteAudioTrack);
			}
			
			
			VideoTrack remoteVideoTrack = remoteStreams.videoTracks.peekFirst();
			if(remoteVideoTrack != null)
			{
				mPeerConnection.getStats(new StatsObserver() {
					
					@Override
					public void onComplete(StatsReport[] videoStatisticsReport) 
					{
						if (mRunning)
						{
							mLastFiveSecondsRemoteVideoStats = videoStatisticsReport;
						}
					}
				}, remoteVideoTrack);
			}

			Log.i(TAG, "Collected remote stream call statistics " +
					"- audio= " + remoteAudioTrack + " video= " + remoteVideoTrack);
		}
		
	}
}
