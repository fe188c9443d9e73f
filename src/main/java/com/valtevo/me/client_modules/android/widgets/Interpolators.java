package com.valtevo.me.client_modules.android.widgets;

/**
 * Values that move from y0 to y1 between the points in time x0 and x1 (nanoseconds or
 * milliseconds, as the caller counts), each along its own curve. Before x0 the value is y0, after
 * x1 it stays at the end value.
 */
public class Interpolators {

	public abstract static class Interpolator {
		protected final double y0;
		protected final double y1;
		protected long x0;
		protected long x1;

		protected Interpolator(double y0, double y1, long x0, long x1) {
			this.y0 = y0;
			this.y1 = y1;
			this.x0 = x0;
			this.x1 = x1;
		}

		/** The share of the way from y0 to y1 at progress p in (0, 1). */
		protected abstract double curve(double p);

		public float getValue(long x) {
			if (x >= x1) {
				return (float) getEndY();
			}
			if (x <= x0) {
				return (float) y0;
			}
			return (float) (y0 + (y1 - y0) * curve((double) (x - x0) / (double) (x1 - x0)));
		}

		public long getEndX() {
			return x1;
		}

		public double getEndY() {
			return y1;
		}

		/** Shifts start and end by delay. */
		public void translateX(long delay) {
			x0 += delay;
			x1 += delay;
		}
	}

	public static class LinearInterpolator extends Interpolator {
		public LinearInterpolator(double y0, double y1, long x0, long x1) {
			super(y0, y1, x0, x1);
		}

		protected double curve(double p) {
			return p;
		}
	}

	/** Eases out: fast at first, slowing towards the end, the more so the higher the power. */
	public static class PowerInterpolator extends Interpolator {
		private final double power;

		public PowerInterpolator(double power, double y0, double y1, long x0, long x1) {
			super(y0, y1, x0, x1);
			this.power = power;
		}

		protected double curve(double p) {
			return 1 - Math.pow(1 - p, power);
		}
	}

	/** Follows a hyperbola: a quick start that flattens out towards the end. */
	public static class HyperbelInterpolator extends Interpolator {
		private static final double BEND = 0.25;

		public HyperbelInterpolator(double y0, double y1, long x0, long x1) {
			super(y0, y1, x0, x1);
		}

		protected double curve(double p) {
			return (1 + BEND) * p / (p + BEND);
		}
	}

	/** Overshoots the end value a little and comes back to it. */
	public static class OverBumpInterpolator extends Interpolator {
		private static final double OVERSHOOT = 1.70158;

		public OverBumpInterpolator(double y0, double y1, long x0, long x1) {
			super(y0, y1, x0, x1);
		}

		protected double curve(double p) {
			double q = p - 1;
			return 1 + (OVERSHOOT + 1) * q * q * q + OVERSHOOT * q * q;
		}
	}

	/**
	 * Moves on from y0 with a start speed (units per time unit) that decays evenly to rest at x1;
	 * the end value is where it comes to rest.
	 */
	public static class AttenuationInterpolator extends Interpolator {
		public AttenuationInterpolator(double y0, long x0, long x1, double startSpeedPerUnit) {
			super(y0, y0 + startSpeedPerUnit * (x1 - x0) / 2, x0, x1);
		}

		protected double curve(double p) {
			return 2 * p - p * p;
		}
	}
}
