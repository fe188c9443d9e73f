/*
 * Field holding an array of shorts, serialized after the base data, whose equality and ordering
 * compare element by element and then by length.
 */
package com.valtevo.trax.shared.fields;

import com.valtevo.trax.shared.io.Serialisor;

import java.io.IOException;

public class ShortArrayField extends Field {

	/**
	 * The array is shared, not copied, by the constructor, setValue, copyFrom and cloneField, so
	 * changes to it show in every holder.
	 */
	private short[] value;

	public ShortArrayField(short key, short[] value) {
		super(key);
		this.value = value;
	}
	
	public ShortArrayField() {
		
	}


	public void deserialize(Serialisor s) throws IOException {
		super.deserialize(s);

		s.readShortArrayField(this);
	}

	public void serialize(Serialisor s) throws IOException {
		super.serialize(s);

		s.writeShortArrayField(this);
	}

	public void v1SkipAware() {
		// do nothing
	}

	public short[] getValue() {
		return value;
	}

	public void setValue(short[] value) {
		this.value = value;
	}

	public boolean valueEquals(Field other) {
		return typeEquals(other) && valueCompareTo(other) == 0;
	}

	public void copyFrom(Field other) {
		value = ((ShortArrayField) other).value;
	}

	/**
	 * Returns the first nonzero element difference, so {1,5} against {1,2} gives 3. When one array
	 * is a prefix of the other, the longer one sorts after, so {1} against {1,2} gives -1. A null
	 * array on either side throws NullPointerException.
	 */
	public int valueCompareTo(Field other) {
		int length1 = value.length;
		short[] otherValue = ((ShortArrayField) other).value;
		int length2 = otherValue.length;
		int minLength = (length1 > length2) ? length2 : length1;
		int difference;
		
		for (int j = 0; j < minLength; j++) {
			// The difference of two shorts always fits an int, so it cannot overflow.
			difference = value[j] - otherValue[j];
			if (difference != 0) {
				return difference;
			}
		}

		return (length1 == length2) ? 0 : (length1 > length2 ? 1 : -1);
	}

	public byte getFieldType() {
		return FieldConstants.FIELD_TYPE_SHORTS;
	}
	
	/**
	 * Elements are joined with no separator, so {1,23} and {12,3} both print as 123.
	 */
	public String getStringRepresentation() {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < value.length; i++) {
			buffer.append(value[i]);
		}
		return buffer.toString();
	}

	public Field cloneField() {
		return new ShortArrayField(getKey(), value);
	}

	public boolean visit(FieldValueVisitor visitor) {
		return visitor.visitShortArray(getValue());
	}
}
