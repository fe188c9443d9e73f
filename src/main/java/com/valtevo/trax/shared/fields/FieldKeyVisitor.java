/*
 * Callback that receives field keys one at a time and answers each with a boolean.
 */
package com.valtevo.trax.shared.fields;

public interface FieldKeyVisitor {

	boolean visitKey(short key);
	
}
