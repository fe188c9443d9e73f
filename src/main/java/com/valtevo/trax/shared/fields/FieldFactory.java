/*
 * Builds typed field objects for a key and a value, but only after the injected
 * FieldConstantProvider accepts the key for the expected field type. Every typed getter goes
 * through doesKeyFitToType, which on a mismatch calls throwWrongKeyTypeError. As written here,
 * that method always throws IllegalArgumentException, so a getter returns either a field or throws
 * rather than returning null. Null fields are the one case built without any key check.
 */
package com.valtevo.trax.shared.fields;

import java.util.Date;

public class FieldFactory {

	/**
	 * Consulted on every key check and when building the error message; set by the constructor.
	 */
	protected FieldConstantProvider constants;

	public FieldFactory(FieldConstantProvider fcp) {
		constants = fcp;
	}

	public BooleanField getBooleanField(short key, boolean value) {
		return doesKeyFitToType(key, FieldConstants.FIELD_TYPE_BOOLEAN) ? new BooleanField(
				key, value) : null;
	}

	public ByteField getByteField(short key, byte value) {
		return doesKeyFitToType(key, FieldConstants.FIELD_TYPE_BYTE) ? new ByteField(
				key, value) : null;
	}

	public ByteArrayField getByteArrayField(short key, byte[] value) {
		return doesKeyFitToType(key, FieldConstants.FIELD_TYPE_BYTES) ? new ByteArrayField(
				key, value) : null;
	}

	public ShortArrayField getShortArrayField(short key, short[] value) {
		return doesKeyFitToType(key, FieldConstants.FIELD_TYPE_SHORTS) ? new ShortArrayField(
				key, value) : null;
	}

	public DateField getDateField(short key, Date value) {
		return doesKeyFitToType(key, FieldConstants.FIELD_TYPE_DATE) ? new DateField(
				key, value) : null;
	}

	public DoubleField getDoubleField(short key, double value) {
		return doesKeyFitToType(key, FieldConstants.FIELD_TYPE_DOUBLE) ? new DoubleField(
				key, value) : null;
	}

	public FloatField getFloatField(short key, float value) {
		return doesKeyFitToType(key, FieldConstants.FIELD_TYPE_FLOAT) ? new FloatField(
				key, value) : null;
	}

	public IntField getIntField(short key, int value) {
		return doesKeyFitToType(key, FieldConstants.FIELD_TYPE_INT) ? new IntField(
				key, value) : null;
	}

	public LongField getLongField(short key, long value) {
		return doesKeyFitToType(key, FieldConstants.FIELD_TYPE_LONG) ? new LongField(
				key, value) : null;
	}

	/**
	 * Accepts any key, since unlike every other getter here it makes no type check.
	 */
	public NullField getNullField(short key) {
		return new NullField(key);
	}

	public ShortField getShortField(short key, short value) {
		return doesKeyFitToType(key, FieldConstants.FIELD_TYPE_SHORT) ? new ShortField(
				key, value) : null;
	}

	public StringField getStringField(short key, String value) {
		return doesKeyFitToType(key, FieldConstants.FIELD_TYPE_STRING) ? new StringField(
				key, value) : null;
	}

	/**
	 * Returns true when the provider accepts the key for the type. Otherwise the error method runs
	 * first, so false comes back only if that method returns without throwing.
	 */
	protected boolean doesKeyFitToType(short key, byte type) {
		boolean result;
		if (constants.doesKeyFitToType(key, type)) {
			result = true;
		} else {
			throwWrongKeyTypeError(key, type);
			result = false;
		}
		return result;
	}

	/**
	 * Reports the types the provider knows for this key in each of its three tables, then throws
	 * IllegalArgumentException.
	 */
	protected void throwWrongKeyTypeError(short key, byte shouldBe) {
		// Each type starts at -1 and keeps that value when its table lookup overruns with
		// ArrayIndexOutOfBoundsException, so a key missing from some tables still yields a
		// message.
		short standard = -1;
		short meta = -1;
		short dashboard = -1;
		try {
			standard = constants.getType(key);
		} catch (ArrayIndexOutOfBoundsException ex1) {			
		}
		try {
			meta = constants.getMetaType(key);
		} catch (ArrayIndexOutOfBoundsException ex2) {			
		}
		try {
			dashboard = constants.getDashboardType(key);
		} catch (ArrayIndexOutOfBoundsException ex3) {			
		}
		
		// For example, asking for type 5 with a key known only as standard type 3, where the other
		// two lookups overrun, gives "Got type 5 but should be one of these: 3 if (default) type,
		// -1 if metaType, or -1 if dashboardType".
		String msg = "Wrong key type given. Got type " + shouldBe + " but "
				+ "should be one of these: " + standard + " if (default) type, "
				+ meta + " if metaType, or " + dashboard
				+ " if dashboardType. (-1 means not possible)";
		
		throw new IllegalArgumentException(msg);
	}

}
