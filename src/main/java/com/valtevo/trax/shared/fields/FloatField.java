/*
 * Field holding one float value, which is read and written through the Serialisor after the base
 * Field data and is compared, copied and cloned by that value.
 */
package com.valtevo.trax.shared.fields;

import com.valtevo.trax.shared.io.Serialisor;

import java.io.IOException;

public class FloatField extends Field {

	protected float value;

	public FloatField(short key, float value) {
		super(key);
		this.value = value;
	}

	public FloatField() {

	}

	/**
	 * The base data is read first, matching the order in which serialize writes it.
	 */
	public void deserialize(Serialisor s) throws IOException {
		super.deserialize(s);

		s.readFloatField(this);
	}

	public void serialize(Serialisor s) throws IOException {
		super.serialize(s);

		s.writeFloatField(this);
	}

	public void v1SkipAware() {
		// do nothing
	}

	public float getValue() {
		return value;
	}

	public void setValue(float value) {
		this.value = value;
	}

	public boolean valueEquals(Field other) {
		return typeEquals(other) && ((FloatField) other).value == this.value;
	}

	public void copyFrom(Field other) {
		// Casts without checking, so a field of another type throws ClassCastException.
		value = ((FloatField) other).value;
	}

	/**
	 * Uses == and >, so NaN against NaN gives -1, while 0.0f against -0.0f gives 0.
	 */
	public int valueCompareTo(Field other) {
		float otherValue = ((FloatField) other).value;
		return (otherValue == value) ? 0 : (value > otherValue ? +1 : -1);
	}

	public byte getFieldType() {
		return FieldConstants.FIELD_TYPE_FLOAT;
	}

	public String getStringRepresentation() {
		return "" + value;
	}

	public Field cloneField() {
		return new FloatField(getKey(), value);
	}

	public boolean visit(FieldValueVisitor visitor) {
		return visitor.visitFloat(getValue());
	}
}
