/*
 * Runs the transverse Mercator series on the WGS84 ellipsoid in both directions and stores each
 * result in instance fields instead of returning it. geo2utm sets the four UTM fields and utm2geo
 * sets the two geographic ones. Neither touches the other's fields, so read the getters after the
 * matching call and before the next call on the same instance.
 */
package com.valtevo.trax.shared.coordref;

/**
 * Converts WGS84 latitude and longitude to UTM and back (transverse Mercator series). The results
 * of the last conversion are read through the getters.
 */
public class CoordinateTransformer {

	/**
	 * WGS84 semi-major axis in metres. F is the flattening; E2 and EP2 are the first and second
	 * eccentricity squared, derived from F.
	 */
	private static final double A = 6378137.0;

	private static final double F = 1 / 298.257223563;

	private static final double E2 = F * (2 - F);

	private static final double EP2 = E2 / (1 - E2);

	/**
	 * UTM scale factor on the central meridian.
	 */
	private static final double K0 = 0.9996;

	/**
	 * Added to every easting so that points west of the central meridian keep positive values.
	 */
	private static final double FALSE_EASTING = 500000.0;

	/**
	 * Added to northings south of the equator so they stay positive. utm2geo subtracts it again
	 * when north is false.
	 */
	private static final double FALSE_NORTHING_SOUTH = 10000000.0;

	private double utmEW;

	private double utmNW;

	private int utmZone;

	private boolean utmNorth;

	private double wgs84Lat;

	private double wgs84Long;

	/**
	 * Takes the longitude first, as Circle passes it.
	 */
	public void geo2utm(double longitude, double latitude) {
		// Six-degree bands counted from 180°W. Longitude 13.4 gives floor(193.4/6)+1 = 33;
		// longitude 180 would give 61, which the clamp turns into 60.
		utmZone = (int) Math.floor((longitude + 180) / 6) + 1;
		if (utmZone > 60) {
			utmZone = 60;
		}
		// A point on the equator counts as northern.
		utmNorth = latitude >= 0;
		double phi = Math.toRadians(latitude);
		double lambda0 = Math.toRadians(centralMeridian(utmZone));
		double sin = Math.sin(phi);
		double cos = Math.cos(phi);
		double tan = Math.tan(phi);
		double n = A / Math.sqrt(1 - E2 * sin * sin);
		double t = tan * tan;
		double c = EP2 * cos * cos;
		// The longitude offset from the zone's central meridian, scaled by cos(lat). For longitude
		// 13.4 in zone 33 the offset is -1.6°.
		double a = cos * (Math.toRadians(longitude) - lambda0);
		double m = meridianArc(phi);

		utmEW = FALSE_EASTING + K0 * n * (a + (1 - t + c) * Math.pow(a, 3) / 6
				+ (5 - 18 * t + t * t + 72 * c - 58 * EP2) * Math.pow(a, 5) / 120);
		utmNW = K0 * (m + n * tan * (a * a / 2 + (5 - t + 9 * c + 4 * c * c) * Math.pow(a, 4) / 24
				+ (61 - 58 * t + t * t + 600 * c - 330 * EP2) * Math.pow(a, 6) / 720));
		// The false northing is added only after the series, which matches the subtraction at the
		// start of utm2geo.
		if (!utmNorth) {
			utmNW += FALSE_NORTHING_SOUTH;
		}
	}

	/**
	 * Zone and hemisphere must be given, because easting and northing alone do not determine them.
	 */
	public void utm2geo(int zone, boolean north, double easting, double northing) {
		double x = easting - FALSE_EASTING;
		double y = north ? northing : northing - FALSE_NORTHING_SOUTH;
		double m = y / K0;
		// mu is the rectifying latitude from the meridian distance, using the same E2 series as
		// meridianArc. phi1 below is the footpoint latitude built from it.
		double mu = m / (A * (1 - E2 / 4 - 3 * E2 * E2 / 64 - 5 * E2 * E2 * E2 / 256));
		double e1 = (1 - Math.sqrt(1 - E2)) / (1 + Math.sqrt(1 - E2));
		double phi1 = mu + (3 * e1 / 2 - 27 * Math.pow(e1, 3) / 32) * Math.sin(2 * mu)
				+ (21 * e1 * e1 / 16 - 55 * Math.pow(e1, 4) / 32) * Math.sin(4 * mu)
				+ (151 * Math.pow(e1, 3) / 96) * Math.sin(6 * mu)
				+ (1097 * Math.pow(e1, 4) / 512) * Math.sin(8 * mu);
		double sin = Math.sin(phi1);
		double cos = Math.cos(phi1);
		double tan = Math.tan(phi1);
		double n1 = A / Math.sqrt(1 - E2 * sin * sin);
		double t1 = tan * tan;
		double c1 = EP2 * cos * cos;
		double r1 = A * (1 - E2) / Math.pow(1 - E2 * sin * sin, 1.5);
		double d = x / (n1 * K0);

		double phi = phi1 - (n1 * tan / r1) * (d * d / 2
				- (5 + 3 * t1 + 10 * c1 - 4 * c1 * c1 - 9 * EP2) * Math.pow(d, 4) / 24
				+ (61 + 90 * t1 + 298 * c1 + 45 * t1 * t1 - 252 * EP2 - 3 * c1 * c1) * Math.pow(d, 6) / 720);
		double lambda = (d - (1 + 2 * t1 + c1) * Math.pow(d, 3) / 6
				+ (5 - 2 * c1 + 28 * t1 - 3 * c1 * c1 + 8 * EP2 + 24 * t1 * t1) * Math.pow(d, 5) / 120) / cos;

		wgs84Lat = Math.toDegrees(phi);
		// lambda is measured from the zone's central meridian, so adding the meridian gives the
		// absolute longitude.
		wgs84Long = centralMeridian(zone) + Math.toDegrees(lambda);
	}

	private static double centralMeridian(int zone) {
		// Zone centre in degrees: zone 1 gives -177 and zone 33 gives 15.
		return (zone - 1) * 6 - 180 + 3;
	}

	/**
	 * Distance in metres along the meridian from the equator to latitude phi, given in radians.
	 */
	private static double meridianArc(double phi) {
		return A * ((1 - E2 / 4 - 3 * E2 * E2 / 64 - 5 * E2 * E2 * E2 / 256) * phi
				- (3 * E2 / 8 + 3 * E2 * E2 / 32 + 45 * E2 * E2 * E2 / 1024) * Math.sin(2 * phi)
				+ (15 * E2 * E2 / 256 + 45 * E2 * E2 * E2 / 1024) * Math.sin(4 * phi)
				- (35 * E2 * E2 * E2 / 3072) * Math.sin(6 * phi));
	}

	public double getUTMEW() {
		return utmEW;
	}

	public double getUTMNW() {
		return utmNW;
	}

	public int getUTMZone() {
		return utmZone;
	}

	public boolean isUTMNorth() {
		return utmNorth;
	}

	public double getWGS84Lat() {
		return wgs84Lat;
	}

	public double getWGS84Long() {
		return wgs84Long;
	}
}
