/*
 * Field holding one int value, which is read and written through the Serialisor after the base
 * Field data and is compared, copied and cloned by that value.
 */
package com.valtevo.trax.shared.fields;

import com.valtevo.trax.shared.io.Serialisor;

import java.io.IOException;

public class IntField extends Field {

	private int value;

	public IntField() {

	}

	public IntField(short key, int value) {
		super(key);
		this.value = value;
	}

	/**
	 * The base data is read before the int, the same order serialize writes them in.
	 */
	public void deserialize(Serialisor s) throws IOException {
		super.deserialize(s);

		s.readIntField(this);
	}

	public void serialize(Serialisor s) throws IOException {
		super.serialize(s);

		s.writeIntField(this);
	}

	public void v1SkipAware() {
		// do nothing
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public boolean valueEquals(Field other) {
		return typeEquals(other) && ((IntField) other).value == this.value;
	}

	/**
	 * Casts without checking, so a field of another type throws ClassCastException.
	 */
	public void copyFrom(Field other) {
		this.value = ((IntField) other).value;
	}

	/**
	 * Integer.compare cannot overflow the way subtracting the two values could, as with
	 * Integer.MIN_VALUE against 1.
	 */
	public int valueCompareTo(Field other) {
		// The sign gives the order, so 7 against 3 gives a positive result.
		return Integer.compare(value, ((IntField) other).value);
	}

	public byte getFieldType() {
		return FieldConstants.FIELD_TYPE_INT;
	}

	public String getStringRepresentation() {
		return "" + value;
	}

	public Field cloneField() {
		return new IntField(getKey(), value);
	}

	public boolean visit(FieldValueVisitor visitor) {
		return visitor.visitInt(getValue());
	}
}
