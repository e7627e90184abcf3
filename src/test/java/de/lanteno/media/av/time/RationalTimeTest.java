/*
 * Checks rational time addition and rounding across time bases, and how the frame rate constants
 * relate NTSC and decimal rates.
 */
package de.lanteno.media.av.time;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanteno.media.av.FrameRate;

import org.junit.jupiter.api.Test;

class RationalTimeTest {

    @Test
    void addsAcrossTimebasesOnTheCommonDenominator() {
        // 3/25 and 2/30 meet on 1/150: 3 × 6 + 2 × 5 = 18 + 10 = 28 ticks.
        RationalTime sum = RationalTime.of(3, TimeBase.of(1, 25)).plus(RationalTime.of(2, TimeBase.of(1, 30)));
        assertEquals(28, sum.ticks);
        assertEquals(TimeBase.of(1, 150), sum.timebase);
        // Adding anything to INVALID gives INVALID back as the same instance.
        assertSame(RationalTime.INVALID, RationalTime.INVALID.plus(sum));
    }

    @Test
    void convertsRoundingHalfUpAndMarksInexact() {
        // 3/25 s is 0.12 s, exactly 120 ms.
        RationalTime exact = RationalTime.of(3, TimeBase.of(1, 25)).convertTo(TimeBase.MILLISECONDS);
        assertEquals(120, exact.ticks);
        assertFalse(exact.isInexact());
        // 2/3 s is 666.67 ms, rounded up to 667, and the result is flagged inexact.
        RationalTime rounded = RationalTime.of(2, TimeBase.of(1, 3)).convertTo(TimeBase.MILLISECONDS);
        assertEquals(667, rounded.ticks);
        assertTrue(rounded.isInexact());
        // Equality compares the time value rather than ticks and base: 40 ms equals one tick at
        // 1/25.
        assertEquals(RationalTime.of(1, TimeBase.of(1, 25)), RationalTime.of(40, TimeBase.MILLISECONDS));
    }

    @Test
    void ntscAndDecimalRatesAreRelated() {
        // The NTSC rate counts as related to the decimal 29.97 rate, while FPS_30 is not the same
        // rate as NTSC.
        assertTrue(FrameRate.NTSC_FPS_29_97.isRelatedRate(FrameRate.FPS_29_97));
        assertFalse(FrameRate.FPS_30.isSameRate(FrameRate.NTSC_FPS_29_97));
        assertEquals(30, FrameRate.NTSC_FPS_29_97.getNominalRate());
        // A float of 29.97 resolves to the decimal constant, not the NTSC one.
        assertSame(FrameRate.FPS_29_97, FrameRate.ofFloat(29.97f));
        // NTSC timing uses 1001/30000 per frame even though its nominal rate is 30.
        assertEquals(TimeBase.of(1001, 30000), FrameRate.NTSC_FPS_29_97.getTimeBase());
    }
}
