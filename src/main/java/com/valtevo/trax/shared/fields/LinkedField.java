/*
 * Field whose value is another Field, so fields can form a chain in which the inner field's key
 * names the next link. After the linked value, serialisation adds a short length block so that
 * bytes from newer writers can be skipped on reading. Equality and ordering look first at the
 * inner field's key and then at its value.
 */
package com.valtevo.trax.shared.fields;

import com.valtevo.trax.shared.io.Serialisor;

import java.io.IOException;

public class LinkedField extends Field {
	/**
	 * Joins the inner key, the inner type code and the inner value text, so an inner IntField with
	 * key 7 and value 42 prints as 7#t#42, where t is the int type code.
	 */
	public static final String STRING_REPRESENTATION_SEPARATOR = "#";
	
	private Field value;

	public LinkedField() {

	}

	public LinkedField(short key, Field value) {
		super(key);
		this.value = value;
	}

	public void deserialize(Serialisor s) throws IOException {
		super.deserialize(s);

		s.readLinkedField(this);

		// skip bytes written by newer versions (backward compatibility)
		s.skipShortLenBytesOfNewerVersion();
	}

	public void serialize(Serialisor s) throws IOException {
		super.serialize(s);

		s.writeLinkedField(this);

		// zero length of newer-version bytes (backward compatibility)
		s.writeZeroShortLenBytesForNewerVersion();
	}

	public void v1SkipAware() {
		// do nothing
	}

	public Field getValue() {
		return value;
	}

	public void setValue(Field value) {
		this.value = value;
	}

	public boolean valueEquals(Field other) {
		boolean result = false;
		if (typeEquals(other)) {
			LinkedField o = (LinkedField) other;
			// Both the inner keys and the inner values must match. A null inner field on either
			// side throws NullPointerException.
			result = (o.value.getKey() == value.getKey())
					&& o.value.valueEquals(value);
		}

		return result;
	}

	/**
	 * Shares the other field's inner field rather than copying it, so later changes to that field
	 * show through both.
	 */
	public void copyFrom(Field other) {
		value = ((LinkedField) other).value;
	}

	public int valueCompareTo(Field other) {
		Field otherValue = ((LinkedField) other).value;
		// The difference of two short keys always fits an int, so the subtraction cannot overflow.
		// For example, inner keys 3 and 5 give -2 without any value comparison.
		int keyDiff = value.getKey() - otherValue.getKey();

		return (keyDiff == 0) ? value.valueCompareTo(otherValue) : keyDiff;
	}

	public byte getFieldType() {
		return FieldConstants.FIELD_TYPE_LINKED;
	}

	public String getStringRepresentation() {
		return value.getKey() + STRING_REPRESENTATION_SEPARATOR
				+ value.getFieldType() + STRING_REPRESENTATION_SEPARATOR
				+ value.getStringRepresentation();
	}

	/**
	 * The clone shares the same inner field object.
	 */
	public Field cloneField() {
		return new LinkedField(getKey(), value);
	}

	public boolean visit(FieldValueVisitor visitor) {
		return visitor.visitLinkedFieldValue(value);
	}
}
