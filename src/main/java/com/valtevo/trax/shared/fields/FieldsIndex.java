package com.valtevo.trax.shared.fields;

/**
 * Enable faster lookups of fields by key, used by {@link FieldList}.
 */
public interface FieldsIndex {
	public void indexField(Field field);

	public void indexFields(Field[] fields);

	/** @return {@link Field} for key or null */
	public Field findField(short key);

	/**
	 * FieldList calls clear and then indexFields with the whole array whenever its fields change.
	 */
	public void clear();

	public Field[] toArray();
	
	public int size();
}
