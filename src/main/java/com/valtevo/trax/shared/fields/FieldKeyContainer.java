/*
 * Contract for a group of field keys that can be tested for membership and counted.
 */
package com.valtevo.trax.shared.fields;

public interface FieldKeyContainer {
	boolean contains(short fieldKey);
	int size();

}
