package com.valtevo.trax.shared.fields;

import com.valtevo.trax.shared.coordref.GridCellCalculator;

/**
 * Provides operations upon a {@link FieldList} that rely on fixed field keys
 * (0 for lat, 1 for lng).
 */
public class FieldListUtility {
	private FieldList fieldList;
	
	public FieldListUtility(FieldList fl) {
		this.fieldList = fl;
	}
	
	public void setFieldList(FieldList fl) {
		this.fieldList = fl;
	}
	
	/**
	 * @return - the grid cell id of the field list's lat/lng position for the given scope.
	 */
	public int getCellId(byte scope, GridCellCalculator cellCalculator) {
		DoubleField lat = (DoubleField) fieldList.findField(FieldConstants.FIELD_KEY_LATITUDE);
		// A missing lat or lng throws RuntimeException. A non-DoubleField under key 0 or 1 already
		// failed at the cast with ClassCastException.
		if (lat == null)
			throw new RuntimeException(
				"Could not find lat-field (0) in field List "
					+ fieldList);
		DoubleField lng = (DoubleField) fieldList.findField(FieldConstants.FIELD_KEY_LONGITUDE);
		if (lng == null)
			throw new RuntimeException(
				"Could not find lng-field (1) in field List "
					+ fieldList);

		return cellCalculator.getGridCellId(lat.getValue(), lng.getValue(),
			scope);
	}
	
	/**
	 * Checks only that keys 0 and 1 are present, not their types, so getCellId can still throw.
	 */
	public boolean containsLatLng() {
		return fieldList.findField(FieldConstants.FIELD_KEY_LATITUDE) != null && fieldList.findField(FieldConstants.FIELD_KEY_LONGITUDE)!= null;
	}
}
