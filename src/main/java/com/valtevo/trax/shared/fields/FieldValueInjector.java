package com.valtevo.trax.shared.fields;

/**
 * Supplies the value of a field to a {@link FieldValueVisitor}.
 */
public interface FieldValueInjector {
	/**
	 * Inject (write) the value of a field, by visiting it
	 * @see FieldValueVisitor
	 */
	void injectFieldValue(FieldValueVisitor actualValueWriter);
}
