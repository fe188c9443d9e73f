package com.valtevo.trax.shared.coordref;

import com.valtevo.trax.shared.shape.Coord;
import com.valtevo.trax.shared.shape.IRectangle;
import com.valtevo.trax.shared.shape.Rectangle;

import java.util.Vector;

/**
 * This class calculates the grid cell or grid cell ids for given coordinates.
 * The grid cell ids are calculated by dividing the world into square cells and
 * assigning each cell an id.
 *
 * The side length of a grid cell is determined by its scale: 2^scale meters.
 */
public class GridCellCalculator {

	private static GridCellCalculator instance;

	/**
	 * Creates the shared instance on the first call and returns that same instance afterwards.
	 */
	public static GridCellCalculator getInstance() {
		if (instance == null) {
			instance = new GridCellCalculator();
		}
		return instance;
	}

	/**
	 * Adds, as Integer values, the id of every cell in the block of lat ids and lng ids spanned by
	 * the two corners, both ends included. X of bounds is read as latitude and Y as longitude.
	 */
	public void getGridCellIds(IRectangle bounds, byte cellScale, Vector trg) {
		short x1_y1_lat = getLatId(bounds.getXmin(), cellScale);
		short x1_y1_lng = getLngId(bounds.getXmin(), bounds.getYmin(), cellScale);

		short x2_y2_lat = getLatId(bounds.getXmax(), cellScale);
		short x2_y2_lng = getLngId(bounds.getXmax(), bounds.getYmax(), cellScale);

		// Each corner's longitude id is computed against the cell width of its own row, so the two
		// corners need not come out in order. The minimum and maximum are therefore taken
		// separately on each axis.
		short minLat = x1_y1_lat > x2_y2_lat ? x2_y2_lat : x1_y1_lat;
		short maxLat = x1_y1_lat > x2_y2_lat ? x1_y1_lat : x2_y2_lat;
		short minLng = x1_y1_lng > x2_y2_lng ? x2_y2_lng : x1_y1_lng;
		short maxLng = x1_y1_lng > x2_y2_lng ? x1_y1_lng : x2_y2_lng;

		for (short lat = minLat; lat <= maxLat; lat++) {
			for (short lng = minLng; lng <= maxLng; lng++) {
				trg.addElement(new Integer(toInt(lat, lng)));
			}
		}
	}

	/**
	 * Method to get an unique cell id, which includes scale and cell id for
	 * each cell.
	 * 
	 * The unique ids of all cells covering the bounds at each of the given
	 * scales are added to the trg Vector as Long values.
	 */
	public void getUniqueIds(IRectangle bounds, byte[] scales, Vector trg) {
		// Each id holds the scale in bits 32 to 39 and the cell id in the low 32 bits. Scale 14
		// with cell id 0x00020003 gives 0x0000000E00020003.
		final double xMax = bounds.getXmax();
		final double yMax = bounds.getYmax();
		final double xMin = bounds.getXmin();
		final double yMin = bounds.getYmin();
		int sl = scales.length;

		for (int i = 0; i < sl; i++) {
			byte cellScale = scales[i];

			short x1_y1_lat = getLatId(xMin, cellScale);
			short x1_y1_lng = getLngId(xMin, yMin, cellScale);

			short x2_y2_lat = getLatId(xMax, cellScale);
			short x2_y2_lng = getLngId(xMax, yMax, cellScale);

			short minLat = x1_y1_lat > x2_y2_lat ? x2_y2_lat : x1_y1_lat;
			short maxLat = x1_y1_lat > x2_y2_lat ? x1_y1_lat : x2_y2_lat;
			short minLng = x1_y1_lng > x2_y2_lng ? x2_y2_lng : x1_y1_lng;
			short maxLng = x1_y1_lng > x2_y2_lng ? x1_y1_lng : x2_y2_lng;

			for (short lat = minLat; lat <= maxLat; lat++) {
				for (short lng = minLng; lng <= maxLng; lng++) {
					int cellId = toInt(lat, lng);
					long l = getLong(cellScale, cellId);
					trg.addElement(new Long(l));
				}
			}
		}
	}

	public byte getScale(long uniqueId) {
		return (byte) ((uniqueId & 0x000000FF00000000L) >> 32);
	}

	public int getCellId(long uniqueId) {
		return (int) (uniqueId & 0x00000000FFFFFFFFL);
	}

	public void getBounds(long uniqueId, IRectangle target) {
		byte scale = getScale(uniqueId);
		int cellId = getCellId(uniqueId);
		getBounds(cellId, scale, target);
	}

	private long getLong(byte scale, int cellId) {
		// Masking the cell id keeps a negative int from sign-extending over the scale byte. Cell
		// id -1 with scale 14 gives 0x0000000EFFFFFFFF.
		return ((scale & 0xFFL) << 32) | (cellId & 0xFFFFFFFFL);
	}

	public int[] getGridCellIds(double lat, double lng, byte cellScale) {
		// Nine entries fit level 1: the centre cell and its eight neighbours.
		int[] res = new int[9];

		getGridCellIds(lat, lng, cellScale, res, 1);
		return res;
	}

	/**
	 * Get grid cell ids. By default level = 1. a level=0 calculates just 1 grid
	 * cell level=1 calculates the neighboring cells. The center cell is stored
	 * at trg[0], the other cells follow.
	 * 
	 * @param lat
	 * @param lng
	 * @param cellScale
	 * @param trg
	 * @param level
	 */
	public void getGridCellIds(double lat, double lng, byte cellScale, int[] trg, int level) {
		// wrap coordinates that are outside of the valid range
		if (lat > 90) {
			lat -= 180;
		} else if (lat <= -90) {
			lat += 180;
		}
		if (lng > 180) {
			lng -= 360;
		} else if (lng <= -180) {
			lng += 360;
		}

		// The wrap above adds or removes one period only, so a latitude beyond ±270 or a longitude
		// beyond ±540 stays out of range.
		double gridLengthKM = getGridLengthKM(cellScale);
		int pos = 1;
		short centerLatId = getLatId(lat, gridLengthKM);
		// trg must hold at least getCellCount(level) entries. The centre goes to trg[0], and the
		// other cells follow row by row from the lowest latitude id. Level 1 fills trg[1] to
		// trg[8].
		int level2 = getWidthsInCells(level);
		for (int le1 = 0; le1 < level2; le1++) {
			short cellLatId = (short) (centerLatId + le1 - level);
			// The column is recomputed for each row because a cell's width in degrees of longitude
			// depends on the latitude of its row.
			short lng_id = (short) (getLonId(lng, gridLengthKM, cellLatId) - level);

			for (int le2 = 0; le2 < level2; le2++) {
				int pos1;
				short cellLngId = (short) (lng_id + le2);
				int id = toInt(cellLatId, cellLngId);
				// pos advances only after a non-centre cell is written, so no slot is left empty
				// when the centre is reached.
				if (le1 == level && le2 == level) {
					trg[0] = id;
					pos1 = pos;
				} else {
					pos1 = pos + 1;
					trg[pos] = id;
				}
				pos = pos1;
			}
		}
	}

	/**
	 * Level 0 gives width 1 and one cell; level 1 gives width 3 and nine cells.
	 */
	public static final int getWidthsInCells(int level) {
		return level * 2 + 1;
	}

	public static final int getCellCount(int level) {
		int q = getWidthsInCells(level);
		return q * q;
	}

	/**
	 * Prints the bounds of one cell. It then covers a zero-size rectangle at that cell's centre
	 * and prints the bounds of the first id found, so the two can be compared.
	 */
	public static void main(String[] args) {
		int level=0;
		
		int[] is = new int[getCellCount(level)];
		GridCellCalculator calc = new GridCellCalculator();
		Rectangle r = new Rectangle();
		calc.getBounds(-43187972, (byte) 14, r);
		System.out.println(r);
		
		
		calc.getBounds(-43187972, (byte) 14, r);
		Vector v = new Vector();
		Rectangle r2 = new Rectangle((r.getXmax()+r.getXmin())/2,(r.getYmax()+r.getYmin())/2,(r.getXmax()+r.getXmin())/2,(r.getYmax()+r.getYmin())/2);
		calc.getGridCellIds(r2, (byte)14, v);
		System.out.println(v);
		
		int i=((Integer)v.get(0)).intValue();
		calc.getBounds(i, (byte) 14, r);
		System.out.println(r);
		
		calc.getBounds(3408198, (byte) 14, r);
		System.out.println(r);
	}

	public int getGridCellId(Coord c, byte cellScale) {
		return getGridCellId(c.getX(), c.getY(), cellScale);
	}

	/**
	 * Writes the latitude bounds to X and the longitude bounds to Y. At scale 14 a cell is 16.384
	 * km, so a row spans 16.384 / 111 ≈ 0.1476° of latitude. In row 0 the longitude width is the
	 * same, and it grows toward the poles.
	 */
	public void getBounds(int cellId, byte cellScale, IRectangle target) {
		double gridLengthKM = getGridLengthKM(cellScale);

		double delta_lat = gridLengthKM / WGS84.KM_PER_LAT;

		short lat_id = getLatId(cellId);
		double lat1 = lat_id * delta_lat;
		double lat2 = lat1 + delta_lat;

		double base_lat = lat_id * delta_lat;
		// The width uses the row's lower latitude, which is the same base latitude getLonId uses
		// when it assigns ids.
		double delta_lng = gridLengthKM / WGS84.getKmPerLong(base_lat);

		short lng_id = getLngId(cellId);
		double lng1 = lng_id * delta_lng;
		double lng2 = lng1 + delta_lng;

		target.setXmin(lat1);
		target.setXmax(lat2);
		target.setYmin(lng1);
		target.setYmax(lng2);
	}

	/**
	 * Returns meters, truncated to int. Only four corner pairs are compared. With min set, the
	 * smallest of them is returned, otherwise the largest. The start values make the first pair
	 * always replace them.
	 */
	public int getDistance(int cellId1, int cellId2, byte cellScale, boolean min) {
		double gridLengthKM = getGridLengthKM(cellScale);

		double delta_lat = gridLengthKM / WGS84.KM_PER_LAT;

		short lat_id = getLatId(cellId1);
		double lat1 = lat_id * delta_lat;
		double lat2 = lat1 + delta_lat;

		double delta_lng = gridLengthKM / WGS84.getKmPerLong(lat1);
		short lng_id = getLngId(cellId1);
		double lng1 = lng_id * delta_lng;
		double lng2 = lng1 + delta_lng;

		int i;
		if (min) {
			i = Integer.MAX_VALUE;
		} else {
			i = Integer.MIN_VALUE;
		}

		lat_id = getLatId(cellId2);
		double lat1_2 = lat_id * delta_lat;
		double lat2_2 = lat1_2 + delta_lat;

		delta_lng = gridLengthKM / WGS84.getKmPerLong(lat1_2);
		lng_id = getLngId(cellId2);
		double lng1_2 = lng_id * delta_lng;
		double lng2_2 = lng1_2 + delta_lng;

		int distance;
		WGS84 WGS = WGS84.getInstance();
		distance = (int) WGS.getDistanceFast(lat1, lng1, lat2_2, lng2_2);
		if (min && distance < i || !min && distance > i) {
			i = distance;
		}
		distance = (int) WGS.getDistanceFast(lat2, lng2, lat1_2, lng1_2);
		if (min && distance < i || !min && distance > i) {
			i = distance;
		}
		distance = (int) WGS.getDistanceFast(lat1, lng1, lat1_2, lng1_2);
		if (min && distance < i || !min && distance > i) {
			i = distance;
		}
		distance = (int) WGS.getDistanceFast(lat2, lng2, lat2_2, lng2_2);
		if (min && distance < i || !min && distance > i) {
			i = distance;
		}

		return i;
	}

	/**
	 * Wraps the same way as getGridCellIds, then finds the row first, because the column depends
	 * on the row's width.
	 */
	public int getGridCellId(double lat, double lng, byte cellScale) {
		if (lat > 90) {
			lat -= 180;
		} else if (lat <= -90) {
			lat += 180;
		}
		if (lng > 180) {
			lng -= 360;
		} else if (lng <= -180) {
			lng += 360;
		}

		double gridLengthKM = getGridLengthKM(cellScale);
		short lat_id = getLatId(lat, gridLengthKM);
		short lng_id = getLonId(lng, gridLengthKM, lat_id);
		return toInt(lat_id, lng_id);
	}

	private short getLonId(double lng, double gridLengthKM, short lat_id) {
		double delta_lat = gridLengthKM / WGS84.KM_PER_LAT;
		double base_lat = lat_id * delta_lat;
		double delta_lng = gridLengthKM / WGS84.getKmPerLong(base_lat);
		double lng_id_double = lng / delta_lng;
		short lng_id = (short) lng_id_double;
		// The cast truncates toward zero, so negative quotients are moved down by one: -0.3
		// becomes -1, while 0.3 stays 0.
		if (lng_id_double < 0) {
			lng_id--;
		}
		return lng_id;
	}

	/**
	 * Ids are cast to short, so the quotient must stay within -32768..32767. At scale 10 a row is
	 * about 0.009225° high, and latitude 90 gives an id of about 9756.
	 */
	private short getLatId(double lat, double gridLengthKM) {
		double delta_lat = gridLengthKM / WGS84.KM_PER_LAT;
		double lat_id_double = lat / delta_lat;
		short lat_id = (short) lat_id_double;
		if (lat_id_double < 0) {
			lat_id--;
		}
		return lat_id;
	}

	/**
	 * Out-of-range latitudes are shifted down by 90 in both directions, unlike the ±180 wrap in
	 * getGridCellId.
	 */
	private short getLatId(double lat, byte cellScale) {
		// shift latitudes outside of the valid range by 90 degrees
		if (lat > 90 || lat <= -90) {
			lat -= 90;
		}

		double gridLengthKM = getGridLengthKM(cellScale);
		double delta_lat = gridLengthKM / WGS84.KM_PER_LAT;
		double lat_id_double = lat / delta_lat;
		short lat_id = (short) lat_id_double;
		if (lat_id_double < 0) {
			lat_id--;
		}
		return lat_id;
	}

	private short getLngId(double lat, double lng, byte cellScale) {
		if (lat > 90 || (lat <= -90)) {
			// shift latitudes outside of the valid range by 90 degrees
			lat -= 90;
		} else {
			if (lng > 180) {
				lng -= 360;
			} else if (lng <= -180) {
				lng += 360;
			}
		}
		double gridLengthKM = getGridLengthKM(cellScale);
		double delta_lat = gridLengthKM / WGS84.KM_PER_LAT;
		double orig_lat_id = lat / delta_lat;
		short lat_id = (short) orig_lat_id;
		if (orig_lat_id < 0) {
			lat_id--;
		}
		double base_lat = lat_id * delta_lat;
		double delta_lng = gridLengthKM / WGS84.getKmPerLong(base_lat);
		double lng_id_double = lng / delta_lng;
		short lng_id = (short) lng_id_double;
		if (lng_id_double < 0) {
			lng_id--;
		}
		return lng_id;
	}

	// packs the latitude id into the low 16 bits and the longitude id into the high 16 bits
	private int toInt(short lat_id, short lng_id) {
		byte lat1 = (byte) (lat_id >>> 0);
		byte lat2 = (byte) (lat_id >>> 8);
		byte lng1 = (byte) (lng_id >>> 0);
		byte lng2 = (byte) (lng_id >>> 8);
		// Each byte is masked with 0xff so its sign does not spread into the other fields. Lat id
		// -1 with lng id 2 gives 0x0002FFFF.
		return (((lat1 & 0xff) << 0) + ((lat2 & 0xff) << 8) + ((lng1 & 0xff) << 16) + ((lng2 & 0xff) << 24));
	}

	private static short getLatId(int cellId) {
		// Casting back to short restores the sign: 0x0002FFFF gives lat id -1 and lng id 2.
		return (short) (cellId & 0xFFFF);
	}

	private static short getLngId(int cellId) {
		return (short) ((cellId >> 16) & 0xFFFF);
	}

	/**
	 * Counts cell steps, not meters, and columns in different rows have different widths.
	 */
	public static final int getManhattanDistanceOfIds(int cid1, int cid2) {
		short lat1 = getLatId(cid1);
		short lat2 = getLatId(cid2);
		short lng1 = getLngId(cid1);
		short lng2 = getLngId(cid2);
		return Math.abs(lat1 - lat2) + Math.abs(lng1 - lng2);
	}

	private static final long pow2(int n) {
		// The shift is done in int, so only scales 0 to 30 give a positive length. Scale 14 gives
		// 16384 m, or 16.384 km.
		return (1 << n);
	}

	private static final double getGridLengthKM(byte scale) {
		return pow2(scale) / 1000.0;
	}

	public static final int getGridLengthMeters(byte scale) {
		return (int) pow2(scale);
	}

}
