package com.valtevo.trax.shared.fields;

import java.util.Date;

/**
 * Visits the value of a {@link Field} by its type, see
 * {@link Field#visit(FieldValueVisitor)}. The returned value tells whether an
 * iteration should go on.
 */
public interface FieldValueVisitor {
	boolean visitString(String value);
	
	/**
	 * The linked target Field itself is passed, so reaching its value takes a further visit call.
	 */
	boolean visitLinkedFieldValue(Field value);
	
	/**
	 * NullField visits through this method, with no value.
	 */
	boolean visitNull();
	
	boolean visitBoolean(boolean value);

	boolean visitByte(byte value);

	boolean visitShort(short value);

	boolean visitInt(int value);
	
	boolean visitFloat(float value);
	
	boolean visitLong(long value);
	
	boolean visitDouble(double value);
	
	boolean visitByteArray(byte[] value);
	
	boolean visitShortArray(short[] value);
	
	boolean visitDate(Date value);
}
