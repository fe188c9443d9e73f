/*
 * Callback over linked fields; returning false stops the reader's iteration.
 */
package com.valtevo.trax.shared.fields;

public interface LinkedFieldVisitor {
	boolean visitLinkedField(LinkedField entry);
}
