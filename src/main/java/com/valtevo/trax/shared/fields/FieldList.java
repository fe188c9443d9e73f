package com.valtevo.trax.shared.fields;

import com.valtevo.trax.shared.io.Serialisable;
import com.valtevo.trax.shared.io.Serialisor;
import com.valtevo.trax.shared.threadpool.ReusableObjects;

import java.io.IOException;

/**
 * Java Version of generic FieldList.
 * 
 * Implements Serialisable by serializing the fields within the field list. The
 * complete array of fields is kept in this class.
 */
public class FieldList implements Serialisable {

	private FieldsIndex index;
	private Field[] fields;

	public FieldList() {
		// Starts from a shared non-null array, so toString and equals can read fields.length on a
		// new list.
		this.fields = ReusableObjects.fieldArrayDummy;
	}

	public FieldList(Field[] fields) {
		setFields(fields);
	}

	/**
	 * Clears the new index and fills it from the current fields, so lookups through it are correct
	 * at once.
	 */
	public void setFieldsIndex(FieldsIndex index) {
		this.index = index;
		reIndex();
	}

	/**
	 * Later lookups fall back to the linear scan.
	 */
	public void removeFieldsIndex() {
		index = null;
	}

	private void reIndex() {
		index.clear();
		index.indexFields(this.fields);
	}

	public Field findField(short lookupKey) {
		return (index != null) ? index.findField(lookupKey)
			: findFieldLinearlyAndSlowly(lookupKey);
	}

	/**
	 * Returns the first field in array order with the key, skipping null entries. A null array
	 * gives null.
	 */
	private Field findFieldLinearlyAndSlowly(short lookupKey) {
		if (this.fields != null) {
			Field field;
			for (int i = 0; i < this.fields.length; i++) {
				field = this.fields[i];
				if ((field != null) && (field.getKey() == lookupKey))
					return field;
			}
			return null;
		} else
			return null;
	}

	/**
	 * The array is stored by reference. A present index is rebuilt so it matches the new array.
	 */
	public void setFields(Field[] fields) {
		this.fields = fields;
		if (index != null)
			reIndex();
	}

	/**
	 * This method adds a new field only if the field does not exist yet.
	 * If it exists, it takes the value of the new field and assign it to the
	 * existing field.
	 */
	public void setField(Field newField) {
		if (this.fields == null)
			setFields(new Field[] { newField });
		else {
			// An existing field is updated in place through copyFrom, so holders of that field see
			// the new value. For the types shown, copyFrom casts, so newField must be the same
			// class.
			Field existingField = findField(newField.getKey());
			if (existingField != null)
				existingField.copyFrom(newField);
			else {
				// Grows the array by one and goes through setFields, so any index is rebuilt.
				Field[] newPairs = new Field[fields.length + 1];
				System.arraycopy(fields, 0, newPairs, 0, fields.length);
				newPairs[fields.length] = newField;
				setFields(newPairs);
			}
		}
	}

	/**
	 * Lists the fields in ascending key order, probing keys from 0 upwards.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		int usedFieldsCount = 0;
		short nextFieldKeyToTry = 0;
		// Keys are probed from 0 until fields.length of them are found or the largest short key
		// has been tried. Entries that are null, repeat a key or have a negative key are not listed.
		while (usedFieldsCount < fields.length && nextFieldKeyToTry >= 0) {
			Field f;
			if ((f = findField(nextFieldKeyToTry)) != null) {
				sb.append("  " + f + " value=" + f.getStringRepresentation()
					+ ";");
				usedFieldsCount++;
			}
			nextFieldKeyToTry++;
		}

		return "FieldList:" + sb + " ";
	}

	public Field[] getFields() {
		return fields;
	}

	public void deserialize(Serialisor s) throws IOException {
		s.readFieldList(this);
		// After the list is read, any bytes a newer writer appended are skipped. serialize writes
		// a zero length in the same slot.
		s.skipShortLenBytesOfNewerVersion();
	}

	public void serialize(Serialisor s) throws IOException {
		s.writeFieldList(this);
		s.writeZeroShortLenBytesForNewerVersion();
	}

	public void v1SkipAware() {
		// do nothing
	}
	
	public boolean equals(Object o) {
		boolean result = false;
		
		if (o instanceof FieldList) {
			FieldList fl = (FieldList) o;
			// Both lists need the same size, and each field here needs a partner by key that
			// passes equals and valueEquals. True-deleted fields are compared by key only.
			if (fields.length == fl.getFields().length) {
				Field myField;
				Field otherField;
				for (int i=0;i<fields.length;i++) {
					myField = fields[i];
					otherField = fl.findField(myField.getKey());
					
					if (myField.equals(otherField)) {
						if (FieldConstants.isTrueDeletedField(myField)) {
							// nothing more to check, its equal (no value, just one key)
						} else if (!myField.valueEquals(otherField)) {
							return result;
						}
					} else {
						return result;
					}
				}
				result = true;
			}
		}
		
		return result;
	}

}
