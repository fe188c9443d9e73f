/*
 * Key container that also takes new fields, with add returning a field array.
 */
package com.valtevo.trax.shared.fields;

public interface FieldProvider extends FieldKeyContainer {
	Field[] add(Field[] newFields);
}
