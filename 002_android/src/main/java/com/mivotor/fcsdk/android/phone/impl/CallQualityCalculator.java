package com.mivotor.fcsdk.android.phone.impl;

import android.util.Log;

import org.webrtc.StatsReport;

/**
 * Calculator for call quality based on RTC statistics
 */
class CallQualityCalculator {
    /**
     * Each instance handles one statistics sample. The previous-count fields are read once, while
     * still 0, so the "new" counts equal the reported totals.
     */
    protected static final String TAG = "CallQualityCalculator";
    private int previousAudioPacketsReceived;
    private int previousAudioPacketsLost;
    private int previousVideoPacketsReceived;
    private int previousVideoPacketsLost;
    private int inboundQuality;

    /**
     * Constructor for CallQualityCalculator
     *
     * @param remoteAudioStats
     * The StatsReport of remote audio session.
     * @param remoteVideoStats
     * The StatsReport of remote video session.
     */
    CallQualityCalculator(StatsReport[] remoteAudioStats, StatsReport[] remoteVideoStats) {
        int percentageAudioPacketsReceived = 0;
        int percentageVideoPacketsReceived = 0;
        int averagePercentage = 0;

        // If either percentage is zero, the sum equals the other one. For example, audio 90 and
        // video 70 give 80, while audio 90 and video 0 give 90. With no stats at all, the average
        // stays 0.
        if (remoteAudioStats != null && remoteVideoStats != null) {
            // both audio and video updates for call quality together
            percentageAudioPacketsReceived = calculatePercentageAudioPacketsReceived(remoteAudioStats);
            percentageVideoPacketsReceived = calculatePercentageVideoPacketsReceived(remoteVideoStats);

            if(percentageAudioPacketsReceived != 0 && percentageVideoPacketsReceived != 0) {
                // average the audio and video percentages unless either was zero
                averagePercentage = (percentageAudioPacketsReceived + percentageVideoPacketsReceived) / 2;
            } else {
                averagePercentage = percentageAudioPacketsReceived + percentageVideoPacketsReceived;
            }
        } else if (remoteAudioStats != null) {
            percentageAudioPacketsReceived = calculatePercentageAudioPacketsReceived(remoteAudioStats);
            averagePercentage = percentageAudioPacketsReceived;
        } else if (remoteVideoStats != null) {
            percentageVideoPacketsReceived = calculatePercentageVideoPacketsReceived(remoteVideoStats);
            averagePercentage = percentageVideoPacketsReceived;
        }

        // calculate the call quality as a percentage
        try {
            // Worked examples: an average of 100 gives a loss of 0 and a quality of 100. An
            // average of 90 gives a loss of 10, then 950 / 20 = 47, so a quality of 53. An average
            // of 0 gives 9500 / 110 = 86, so a quality of 14. Averages from 0 to 100 keep the
            // divisor at least 10.
            int packetLossPercentage = (100 - averagePercentage);
            inboundQuality = 100 - ((95 * packetLossPercentage) / (packetLossPercentage + 10));
        } catch (ArithmeticException e) {
            Log.d(TAG, "CallQualityCalculator quality calculation failed averagePercentage=" + averagePercentage
                    + " audio=" + remoteAudioStats + " video=" + remoteVideoStats);
            inboundQuality = -1;
        }

        Log.d(TAG, "CallQualityCalculator audio packets received=" + percentageAudioPacketsReceived
                + " video packets received=" + percentageVideoPacketsReceived + " quality=" + inboundQuality);
    }

    /**
     * @return
     * The inbound Quality for the call
     */
    public int getInboundQuality() {
    	return inboundQuality;
    }

    private int calculatePercentageAudioPacketsReceived(StatsReport[] statsReport) {
        int totalAudioPacketsReceived = getValueFromStatsReportId(statsReport, "ssrc", "packetsReceived");
        int totalAudioPacketsLost = getValueFromStatsReportId(statsReport, "ssrc", "packetsLost");

        int newAudioPacketsReceived = totalAudioPacketsReceived - previousAudioPacketsReceived;
        int newAudioPacketsLost = totalAudioPacketsLost - previousAudioPacketsLost;

        previousAudioPacketsReceived = totalAudioPacketsReceived;
        previousAudioPacketsLost = totalAudioPacketsLost;

        // No lost and no received packets yield 0, not 100.
        if (newAudioPacketsLost == 0) {
            return newAudioPacketsReceived == 0 ? 0 : 100 ;
        } else {
             // Integer division truncates, so 2 received and 1 lost give 66.
             return 100 * newAudioPacketsReceived / (newAudioPacketsReceived + newAudioPacketsLost);
        }
    }

    private int calculatePercentageVideoPacketsReceived(StatsReport[] statsReport) {
        int totalVideoPacketsReceived = getValueFromStatsReportId(statsReport, "ssrc", "packetsReceived");
        int totalVideoPacketsLost = getValueFromStatsReportId(statsReport, "ssrc", "packetsLost");

        int newVideoPacketsReceived = totalVideoPacketsReceived - previousVideoPacketsReceived;
        int newVideoPacketsLost = totalVideoPacketsLost - previousVideoPacketsLost;

        previousVideoPacketsReceived = totalVideoPacketsReceived;
        previousVideoPacketsLost = totalVideoPacketsLost;

        if (newVideoPacketsLost == 0) {
            return newVideoPacketsReceived == 0 ? 0 : 100 ;
        } else {
            return 100 * newVideoPacketsReceived / (newVideoPacketsReceived + newVideoPacketsLost);
        }
    }

    /**
     * Uses the first report whose id contains the given text and has a value named by the key,
     * ignoring case. Reports that lack the key are skipped. Returns 0 when nothing matches.
     * Integer.valueOf throws NumberFormatException for a non-integer value.
     */
    private int getValueFromStatsReportId(StatsReport[] statsReport, String statsReportId, String valueKey) {
        for (StatsReport s : statsReport) {
            if (s.id.contains(statsReportId)) {
                for (StatsReport.Value v : s.values) {
                    if (v.name.equalsIgnoreCase(valueKey)) {
                        return Integer.valueOf(v.value);
                    }
                }
            }
        }

        return 0;
    }
}
