/*
 * Checks the interpolation curves at fixed points. A value before the range yields the start
 * value, and values at or past the end yield the end value. A shifted linear curve moves both its
 * start and its end. A damped fling decelerates and comes to rest at its computed end.
 */
package com.valtevo.me.client_modules.android.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InterpolatorsTest {

    @Test
    public void everyCurveStartsAtItsStartAndHoldsItsEndAfterTheEnd() {
        // The assertions show the arguments as start value 10, end value 50, over x from 100 to
        // 200; x = 50 lies before the range and so yields 10.
        Interpolators.Interpolator[] all = {
            new Interpolators.LinearInterpolator(10, 50, 100, 200),
            new Interpolators.PowerInterpolator(2, 10, 50, 100, 200),
            new Interpolators.HyperbelInterpolator(10, 50, 100, 200),
            new Interpolators.OverBumpInterpolator(10, 50, 100, 200) };
        for (Interpolators.Interpolator i : all) {
            assertEquals(10, i.getValue(50), 1e-4);
            assertEquals(50, i.getValue(200), 1e-4);
            assertEquals(50, i.getValue(10000), 1e-4);
            float middle = i.getValue(150);
            // The upper bound of 60 rather than 50 lets a curve overshoot its end in the middle of
            // the range.
            assertTrue(middle > 10 && middle < 60);
        }
        Interpolators.Interpolator shifted = new Interpolators.LinearInterpolator(0, 10, 0, 100);
        // Shifting by 100 moves the range from 0..100 to 100..200, so x = 100 now gives the start
        // value 0.
        shifted.translateX(100);
        assertEquals(0, shifted.getValue(100), 1e-4);
        assertEquals(200, shifted.getEndX());
    }

    @Test
    public void attenuationComesToRest() {
        // 0.5 units per time unit, decaying to rest over 100 time units: 25 units in all.
        Interpolators.Interpolator fling = new Interpolators.AttenuationInterpolator(100, 0, 100, 0.5);
        assertEquals(125, fling.getEndY(), 1e-9);
        // A larger gain over the first ten units than over units 80 to 90 shows the fling slowing
        // down.
        assertTrue(fling.getValue(10) - fling.getValue(0) > fling.getValue(90) - fling.getValue(80));
        assertEquals(125, fling.getValue(100), 1e-4);
        assertEquals(125, fling.getValue(5000), 1e-4);
    }
}
