/*
 * Field with only a key and no value. It is serialized after the base data, equals any field that
 * passes typeEquals, always compares as equal, and has a null text form.
 */
package com.valtevo.trax.shared.fields;

import com.valtevo.trax.shared.io.Serialisor;

import java.io.IOException;

public class NullField extends Field {

	public NullField() {
		
	}
	
	public NullField(short key) {
		super(key);
	}


	public void deserialize(Serialisor s) throws IOException {
		super.deserialize(s);

		s.readNullField(this);
	}

	public void serialize(Serialisor s) throws IOException {
		super.serialize(s);

		s.writeNullField(this);
	}

	public void v1SkipAware() {
		// do nothing
	}

	public boolean valueEquals(Field other) {
		return typeEquals(other);
	}

	/**
	 * There is nothing to copy, since the field holds no value.
	 */
	public void copyFrom(Field other) {
		// do nothing
	}

	public int valueCompareTo(Field other) {
		return 0;
	}

	public byte getFieldType() {
		return FieldConstants.FIELD_TYPE_NULL;
	}

	/**
	 * Returns null, not the text "null": string concatenation shows "null", but calling a method
	 * on the result throws NullPointerException.
	 */
	public String getStringRepresentation() {
		return null;
	}

	public Field cloneField() {
		return new NullField(getKey());
	}

	public boolean visit(FieldValueVisitor visitor) {
		return visitor.visitNull();
	}
}
