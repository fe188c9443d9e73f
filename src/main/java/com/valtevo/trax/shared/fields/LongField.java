/*
 * Field holding one long value, which is read and written through the Serialisor after the base
 * Field data and is compared, copied and cloned by that value.
 */
package com.valtevo.trax.shared.fields;

import com.valtevo.trax.shared.io.Serialisor;

import java.io.IOException;

public class LongField extends Field {

	protected long value;
	
	public LongField() {
		
	}

	public LongField(short key, long value) {
		super(key);
		this.value = value;
	}


	/**
	 * The base data is read before the long, the same order serialize writes them in.
	 */
	public void deserialize(Serialisor s) throws IOException {
		super.deserialize(s);

		s.readLongField(this);
	}

	public void serialize(Serialisor s) throws IOException {
		super.serialize(s);

		s.writeLongField(this);
	}

	public void v1SkipAware() {
		// do nothing
	}

	public long getValue() {
		return value;
	}

	public void setValue(long value) {
		this.value = value;
	}

	public boolean valueEquals(Field other) {
		return typeEquals(other) && ((LongField) other).value == this.value;
	}

	/**
	 * Casts without checking, so a field of another type throws ClassCastException.
	 */
	public void copyFrom(Field other) {
		value = ((LongField) other).value;
	}

	/**
	 * Compares rather than subtracts, because a long difference would not fit the int result. For
	 * example, 5 against 3 gives +1.
	 */
	public int valueCompareTo(Field other) {
		long otherValue = ((LongField) other).value;
		return (otherValue == value) ? 0 : (value > otherValue ? +1 : -1);
	}

	public byte getFieldType() {
		return FieldConstants.FIELD_TYPE_LONG;
	}
	
	public String getStringRepresentation() {
		return "" + value;
	}

	public Field cloneField() {
		return new LongField(getKey(), value);
	}

	public boolean visit(FieldValueVisitor visitor) {
		return visitor.visitLong(getValue());
	}
}
