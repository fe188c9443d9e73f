package com.valtevo.me.client_modules.shared;

import com.valtevo.trax.shared.fields.Field;

/**
 * Callback registered through addDashboardFieldListener for a set of field IDs.
 */
public interface IDashboardFieldListener {

	/**
	 * a field on the dashboard changed
	 * @param fieldID ID of the field that changed
	 * @param nuField the new field's value
	 */
	public void handleDashboardField(short fieldID, Field nuField);


}
