/*
 * Drives one CallQualityCalculator per test through successive calls with cumulative receive
 * counts. The calculator keeps the previous totals between calls, so each expected score depends
 * on the calls before it. Every expected score here equals 100 - 95 * L / (L + 10) rounded up,
 * where L is the loss percentage: L = 10 gives 52.5, so 53, and L = 100 gives 13.6, so 14.
 */
package com.mivotor.fcsdk.android.phone.impl;

import static org.junit.Assert.assertEquals;
import static org.webrtc.Reports.received;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Inbound call quality from the packets received and lost in each interval. */
@RunWith(RobolectricTestRunner.class)
public class CallQualityCalculatorTest {

    @Test
    public void qualityFollowsEachIntervalsLosses() {
        CallQualityCalculator calculator = new CallQualityCalculator();
        assertEquals(100, calculator.calculateQuality(received(100, 0), null));
        // 90 more received and 10 lost: 90% gives 100 - 95 * 10 / 20
        assertEquals(53, calculator.calculateQuality(received(190, 10), null));
        // nothing new: no packets count as 0%
        assertEquals(14, calculator.calculateQuality(received(190, 10), null));
    }

    @Test
    public void audioAndVideoAreAveragedAndVideoCounterResetsAreTolerated() {
        // Audio totals stay at 200 in the third call, so audio is silent there, while video gains
        // 20 received and 0 lost, giving 100.
        CallQualityCalculator calculator = new CallQualityCalculator();
        // audio 100%, video 50%: average 75% gives 100 - 95 * 25 / 35
        assertEquals(33, calculator.calculateQuality(received(100, 0), received(50, 50)));
        // the video counters start again from zero: the new totals are this interval's
        assertEquals(100, calculator.calculateQuality(received(200, 0), received(20, 0)));
        // one medium silent: the other's percentage alone
        assertEquals(100, calculator.calculateQuality(received(200, 0), received(40, 0)));
    }
}
