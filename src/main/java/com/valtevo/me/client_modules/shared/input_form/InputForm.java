package com.valtevo.me.client_modules.shared.input_form;

import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.input_form.IInputForm;
import com.valtevo.me.client_modules.shared.gui.input_form.IInputFormField;
import com.valtevo.me.shared.constants.InputFormConstants;
import com.valtevo.trax.shared.json.JSONArray;
import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.json.JSONObject;
import com.valtevo.trax.shared.shape.Coord;

/**
 * The body of one form.
 */
public class InputForm implements IInputForm {

	/** The form definition, generated from JSON. */
	private AInputField[] fields;

	/** the announced title of this form. */
	private String title;

	/** The server answer to a executed job. */
	private JSONObject response;

	/**
	 * Throws JSONException when the definition cannot be parsed, so no partly built form is
	 * returned.
	 */
	public InputForm(String definitionJsonString) throws JSONException {
		interpretJson(definitionJsonString);
	}

	private void interpretJson(String definitionJsonString) throws JSONException {
		JSONObject def = new JSONObject(definitionJsonString);

		// A missing title falls back to an empty string, while the field list below is read
		// without a fallback.
		title = def.optString("tit", "");

		JSONArray fieldDefs = def.getJSONArray("flds");

		int l = fieldDefs.length();
		// Fields keep their definition order, and posting, executing and lookup by name all follow
		// it.
		fields = new AInputField[l];
		for (int i = 0;  i < l;  i++)
			fields[i] = createField(fieldDefs.getJSONObject(i));
	}

	/**
	 * Creates field instances from the parsed definition.
	 * @param def The JSON-parsed definition.
	 * @return a field of the type defined in field or 'unknown'
	 * @throws JSONException On an invalid definition.
	 */
	private AInputField createField(JSONObject def) throws JSONException {
		AInputField field;
		// An unrecognised type number becomes InputFieldUnknown, so it does not make the whole
		// form fail.
		switch (def.getInt("typ")) {
			case 1:
				field = new InputFieldFreeText(def);
				break;

			case 2:
				field = new InputFieldLocation(def);
				break;

			case 3:
				field = new InputFieldCheckBox(def);
				break;

			case 4:
				field = new InputFieldPictureBox(def);
				break;

			case 5:
				field = new InputFieldLogin(def);
				break;

			case 6:
				field = new InputFieldSourceIdentifier(def);
				break;

			case 7:
				field = new InputFieldPostToWall(def);
				break;

			case 8:
				field = new InputFieldInvisibleReplace(def);
				break;

			default:
				field = new InputFieldUnknown(def);
				break;
		}
		return field;
	}

	/**
	 * Returns the internal array itself, so changes to its elements affect this form.
	 */
	public IInputFormField[] getInputFields() {
		return fields;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Returns the overall form validation by checking all fields.
	 * @return True when all mandatory fields are filled in.
	 */
	public boolean checkForCompleteness() {
		// Only mandatory fields count, so a form with no mandatory fields, or no fields at all, is
		// complete.
		boolean ret = true;
		for (int i = fields.length-1;  i >= 0;  i--)
			if (fields[i].isMandatory() && ! fields[i].isComplete()) {
				ret = false;
				break;
			}
		return ret;
	}

	/**
	 * Creates a string to be used inside the post-request.
	 * @return The compiled post-String.
	 */
	public String getPostParameters(PushPluginController ppc) {
		// An incomplete form is still serialised; the check only logs a warning.
		if (! checkForCompleteness() && CoreLog.canLogW())
			CoreLog.w("[InputForm] Fetching post-parameters from INCOMPLETE form! Submitted anyway.");
		// Each field appends its own data to the shared buffer, in definition order.
		StringBuffer ret = new StringBuffer();
		int l = fields.length;
		for (int i = 0;  i < l;  i++)
			fields[i].appendPostData(ppc, ret);
		return ret.toString();
	}

	public void execute() {
		int l = fields.length;
		for (int i = 0;  i < l;  i++)
			fields[i].execute(this);
	}

	/**
	 * Returns the first field whose label equals the name, or null when none does.
	 */
	public AInputField getInputFieldByName(String name) {
		int l = fields.length;
		for (int i = 0;  i < l;  i++)
			if (fields[i].getLabel().equals(name))
				return fields[i];
		return null;
	}

	public Coord getSetLocation() {
		// Scans from the end, so with several location fields the last one wins. The cast relies
		// on TYPE_LOCATION being the type createField builds as InputFieldLocation.
		for (int i = fields.length-1;  i >= 0;  i--)
			if (fields[i].getFieldType() == InputFormConstants.TYPE_LOCATION)
				return ((InputFieldLocation) fields[i]).getLocation();
		return null;
	}

	public void setResponse(JSONObject responseObject) {
		response = responseObject;
	}

	public JSONObject getResponse() {
		return response;
	}
}
