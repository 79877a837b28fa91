/*
 * Turns WebRTC statistics reports into an inbound quality score for one call. calculateQuality
 * picks audio, video or both. Each percentage helper reads the cumulative packetsReceived and
 * packetsLost counters from a report whose id contains "ssrc". It subtracts the totals saved from
 * the previous sample, saves the new totals, and turns the difference into a percentage of packets
 * received. calculateQuality then combines the percentages and maps them non-linearly to the
 * score. The four stored counters are shared state between calls, and a medium's counters change
 * only when its report array is non-null.
 */
package com.mivotor.fcsdk.android.phone.impl;

import android.util.Log;

import org.webrtc.StatsReport;

/**
 * Calculator for call quality based on RTC statistics
 * Stateful: it keeps the last cumulative counters and scores only the packets since the previous
 * call. Call it once per statistics sample.
 */
class CallQualityCalculator {

    protected static final String TAG = "CallQualityCalculator";
    
    /**
     * Cumulative totals from the last sample, starting at 0, so the first sample scores every
     * packet counted up to that point.
     */
    private int previousAudioPacketsReceived;
    private int previousAudioPacketsLost;
    private int previousVideoPacketsReceived;
    private int previousVideoPacketsLost;
    /**
     * Holds the last score returned. Each calculateQuality call overwrites it, including with -1.
     */
    private int inboundQuality;

    public CallQualityCalculator() {
    }

    public int calculateQuality(StatsReport[] audioReport, StatsReport[] videoReport) {

        // When both arrays are null, every percentage stays 0 and the score still comes out as 14,
        // not an error value.
        int percentageAudioPacketsReceived = 0;
        int percentageVideoPacketsReceived = 0;
        int averagePercentage = 0;

        if (audioReport != null && videoReport != null) {
            // both audio and video updates for call quality together
            percentageAudioPacketsReceived = calculatePercentageAudioPacketsReceived(audioReport);
            percentageVideoPacketsReceived = calculatePercentageVideoPacketsReceived(videoReport);

            // A zero percentage drops out rather than halving the other: audio 0 and video 80 give
            // 80, while 60 and 80 give 70.
            if (percentageAudioPacketsReceived == 0 || percentageVideoPacketsReceived == 0) {
                averagePercentage = (percentageAudioPacketsReceived + percentageVideoPacketsReceived);
            } else {
                // average the audio and video percentages unless either was zero
                averagePercentage = ((percentageAudioPacketsReceived + percentageVideoPacketsReceived)) / 2;
            }

        } else if (audioReport != null) {
            percentageAudioPacketsReceived = calculatePercentageAudioPacketsReceived(audioReport);
            averagePercentage = percentageAudioPacketsReceived;

        } else if (videoReport != null) {
            percentageVideoPacketsReceived = calculatePercentageVideoPacketsReceived(videoReport);
            averagePercentage = percentageVideoPacketsReceived;
        }

        // Worked values: 100% received gives 100, 90% gives 100 - 950/20 = 53, and 0% gives 100 -
        // 9500/110 = 14. The divisor is zero only for an averagePercentage of 110, the sole case
        // that yields -1.
        // calculate the call quality as a percentage
        try {
            // Non-linear mapping from the packet loss percentage to call quality
            inboundQuality = 100 - (95 * (100 - averagePercentage)) / ((100 - averagePercentage) + 10);
        } catch (ArithmeticException e) {
            Log.d(TAG, "CallQualityCalculator quality calculation failed " + "averagePercentage=" + averagePercentage + " audio=" + audioReport + " video=" + videoReport);
            inboundQuality = -1;
        }

        Log.d(TAG, "CallQualityCalculator audio packets received=" + percentageAudioPacketsReceived + " video packets received=" + percentageVideoPacketsReceived + " quality=" + inboundQuality);
        
        return inboundQuality;
    }

    private int calculatePercentageAudioPacketsReceived(StatsReport[] report) {

        int totalAudioPacketsReceived = getValueFromStatsReportId(report, "ssrc", "packetsReceived");
        int totalAudioPacketsLost = getValueFromStatsReportId(report, "ssrc", "packetsLost");

        // The audio path has no reset check. A total below the stored one gives a negative
        // difference, which calculatePacketReceivedPercentage reports as 0, and that smaller total
        // becomes the next baseline.
        int newAudioPacketsReceived = totalAudioPacketsReceived - previousAudioPacketsReceived;
        int newAudioPacketsLost = totalAudioPacketsLost - previousAudioPacketsLost;

        Log.d(TAG, "CQ stats - previous audio packets=" + previousAudioPacketsReceived + ", previous audio packets lost=" + previousAudioPacketsLost);

        // Saved before the percentage is worked out, so the next sample measures from these
        // totals.
        previousAudioPacketsReceived = totalAudioPacketsReceived;
        previousAudioPacketsLost = totalAudioPacketsLost;

        Log.d(TAG, "CQ stats - total audio packets=" + totalAudioPacketsReceived + ", total audio packets lost=" + totalAudioPacketsLost);
        Log.d(TAG, "CQ stats - new audio packets=" + newAudioPacketsReceived + ", new audio packets lost=" + newAudioPacketsLost);

        return calculatePacketReceivedPercentage(newAudioPacketsReceived, newAudioPacketsLost);
    }

    private int calculatePercentageVideoPacketsReceived(StatsReport[] report) {
        int totalVideoPacketsReceived = getValueFromStatsReportId(report, "ssrc", "packetsReceived");
        int totalVideoPacketsLost = getValueFromStatsReportId(report, "ssrc", "packetsLost");

        Log.d(TAG, "CQ stats - previous video packets=" + previousVideoPacketsReceived + ", previous video packets lost=" + previousVideoPacketsLost);

        // A falling total is treated as a restarted counter. For example, with 500 stored and 120
        // reported, the baseline becomes 0 and all 120 count as new packets.
        if (packetsReceivedHasBeenReset(totalVideoPacketsReceived, previousVideoPacketsReceived)) {
            previousVideoPacketsReceived = 0;
        }

        // Checked apart from the received counter, so either baseline can be cleared on its own.
        if (packetsLostHasBeenReset(totalVideoPacketsLost, previousVideoPacketsLost)) {
            previousVideoPacketsLost = 0;
        }

        int newVideoPacketsReceived = totalVideoPacketsReceived - previousVideoPacketsReceived;
        int newVideoPacketsLost = totalVideoPacketsLost - previousVideoPacketsLost;

        previousVideoPacketsReceived = totalVideoPacketsReceived;
        previousVideoPacketsLost = totalVideoPacketsLost;

        Log.d(TAG, "CQ stats - total video packets=" + totalVideoPacketsReceived + ", total video packets lost=" + totalVideoPacketsLost);
        Log.d(TAG, "CQ stats - new video packets=" + newVideoPacketsReceived + ", new video packets lost=" + newVideoPacketsLost);

        return calculatePacketReceivedPercentage(newVideoPacketsReceived, newVideoPacketsLost);
    }

    private boolean packetsLostHasBeenReset(int totalPacketsLost, int previousPacketsLost) {
        return totalPacketsLost < previousPacketsLost;
    }

    private boolean packetsReceivedHasBeenReset(int totalPacketsReceived, int previousPacketsReceived) {
        return totalPacketsReceived < previousPacketsReceived;
    }

    private int calculatePacketReceivedPercentage(int packetsReceived, int packetsLost) {

        int percentageReceived;

        if (packetsLost < 0 || packetsReceived < 0) {
            // counters may have been reset, so just report 0
            percentageReceived = 0;
        } else if (packetsLost == 0) {
            // An interval with no traffic in either counter scores 0, the same as total loss.
            if (packetsReceived == 0) {
                // no packets received or lost.
                percentageReceived = 0;
            } else {
                // no packets lost
                percentageReceived = 100;
            }
        } else {
            // For example, 90 received and 10 lost give 90.
             // Integer division truncates, so 2 received and 1 lost give 66.
            percentageReceived = ((packetsReceived * 100) / (packetsReceived + packetsLost));
        }

        return percentageReceived;
    }

    /**
     * Scans the reports in order and returns the first value whose name matches valueName,
     * ignoring case, from a report whose id contains reportIdName. If no report matches, it
     * returns 0, which reads as no traffic.
     */
    private int getValueFromStatsReportId(StatsReport[] reports, String reportIdName, String valueName) {
        for (StatsReport report : reports) {
            if (report.id.contains(reportIdName)) {
                for (StatsReport.Value value : report.values) {
                    if (value.name.equalsIgnoreCase(valueName)) {
                        // A value that is not an integer string makes Integer.valueOf throw
                        // NumberFormatException, and that exception passes up through
                        // calculateQuality to its caller.
                        return Integer.valueOf(value.value);
                    }
                }
            }
        }
        return 0;
    }
}
