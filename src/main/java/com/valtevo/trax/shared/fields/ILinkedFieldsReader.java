package com.valtevo.trax.shared.fields;

public interface ILinkedFieldsReader {
	/**
	 * Iterate over the linked fields and visit each field's value.
	 */
	void iterateValues(FieldValueVisitor visitor);
}
