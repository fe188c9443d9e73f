/*
 * Gathers visited string values into itself, which is a raw Vector. Every other value type returns
 * false, so when a reader iterates, the walk ends at the first value that is not a string. The
 * strings before that point are kept in visiting order.
 */
package com.valtevo.trax.shared.fields;

import java.util.Date;
import java.util.Vector;

/**
 * Collects visited string values; visiting any other value type stops.
 */
public class LinkedStringFieldsVisitor extends Vector implements FieldValueVisitor {
	private static final long serialVersionUID = 1L;

	public LinkedStringFieldsVisitor() {
	}

	/**
	 * Returning true lets the iteration go on to the next value.
	 */
	public boolean visitString(String value) {
		addElement(value);
		return true;
	}

	public boolean visitBoolean(boolean value) {
		return false;
	}

	public boolean visitByte(byte value) {
		return false;
	}

	public boolean visitByteArray(byte[] value) {
		return false;
	}

	public boolean visitDate(Date value) {
		return false;
	}

	public boolean visitDouble(double value) {
		return false;
	}

	/**
	 * A nested linked value also stops the walk; it is not followed.
	 */
	public boolean visitLinkedFieldValue(Field value) {
		return false;
	}

	public boolean visitFloat(float value) {
		return false;
	}

	public boolean visitInt(int value) {
		return false;
	}

	public boolean visitLong(long value) {
		return false;
	}

	public boolean visitNull() {
		return false;
	}

	public boolean visitShort(short value) {
		return false;
	}

	public boolean visitShortArray(short[] value) {
		return false;
	}
}
