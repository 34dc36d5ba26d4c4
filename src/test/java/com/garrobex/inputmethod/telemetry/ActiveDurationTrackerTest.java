/*
 * Checks that ActiveDurationTracker adds up time only within activity periods, ending a period at
 * a long gap and ignoring records that go back in time.
 */
package com.garrobex.inputmethod.telemetry;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActiveDurationTrackerTest {

    @Test
    public void gapsLongerThanTheTimeoutAndBackwardTimesAreNotCounted() {
        ActiveDurationTracker tracker = new ActiveDurationTracker();
        tracker.record(1000, 1);
        tracker.record(3000, 1);
        tracker.record(9000, 1); // a 6000 gap: the period 1000-3000 is kept, a new one starts
        tracker.record(2000, 5); // backwards: dropped
        tracker.record(10000, 2);
        tracker.flush();
        // Traced: the first period, from 1000 to 3000, gives 2000, and flush closes the second,
        // from 9000 to 10000, giving 1000. Counts are 1+1+1+2 = 5, without the dropped 5.
        assertEquals(2000 + 1000, tracker.getTotalTime());
        assertEquals(5, tracker.getEventCount());
    }
}
