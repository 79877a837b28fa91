/*
 * Callback for paired remote audio and video statistics reports; either may be null.
 */
package com.mivotor.fcsdk.android.phone.impl;

import org.webrtc.StatsReport;

public interface CallStatisticsListener
{
	void onCallStatisticsData(StatsReport[] audioStatisticsReport, StatsReport[] videoStatisticsReport);
}
