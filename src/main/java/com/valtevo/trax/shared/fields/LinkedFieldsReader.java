package com.valtevo.trax.shared.fields;

/**
 * {@link LinkedField LinkedFields} are linked singly: the key of a linked
 * field's value is the key of the next field in the chain.
 * 
 * This {@link ILinkedFieldsReader} provides basic functionality to navigate
 * through {@link LinkedField}s.
 */
public class LinkedFieldsReader implements ILinkedFieldsReader {
	protected FieldList fieldList;

	protected LinkedField currentField;
	protected LinkedField prevField;
	protected short headKey;

	/**
	 * Initialize later
	 * 
	 * @see #reset(FieldList, short)
	 */
	public LinkedFieldsReader() {
		super();
	}

	public LinkedFieldsReader(FieldList fieldList, short key) {
		reset(fieldList, key);
	}

	public void iterateValues(FieldValueVisitor actualValueWriter) {
		// A field is visited before advancing. The loop stops at the chain end or when the visitor
		// returns false.
		while (hasCurrentField() && currentField.getValue().visit(actualValueWriter)) {
			advance();
		}
	}

	public static short generateNewUnusedKey(FieldList fl) {
		// The first candidate is 1025. If keys 1025 to 32766 are all taken, 32767 is returned
		// without a check.
		short exclMinKey = 1024;
		do {
			exclMinKey++;
		} while (fl.findField(exclMinKey) != null && exclMinKey < Short.MAX_VALUE);
		return exclMinKey;
	}

	public void iterateEntries(LinkedFieldVisitor visitor) {
		while (hasCurrentField() && visitor.visitLinkedField(currentField)) {
			advance();
		}
	}

	/**
	 * Prepare for use, iterating over <code>fieldList</code> starting at
	 * <code>key</code>.
	 */
	public void reset(FieldList fieldList, short key) {
		this.fieldList = fieldList;
		// A non-linked field under key throws ClassCastException. A missing key gives null, so
		// iteration ends at once.
		this.currentField = (LinkedField) fieldList.findField(key);
		this.headKey = key;
	}

	/**
	 * Searches forward from the current position and moves the reader. Returns the entry whose
	 * target key equals currField's key, or null.
	 */
	public LinkedField findPrevField(LinkedField currField) {
		while (hasCurrentField()) {
			// check next key, not key of field itself
			if (currentField.getValue().getKey() == currField.getKey()) {
				return currentField;
			}
			advance();
		}

		return null;
	}

	protected boolean hasCurrentField() {
		return currentField != null;
	}

	protected void advance() {
		advance(currentField);
	}

	/**
	 * The given field becomes prevField. The next current field is found through the current
	 * value's key.
	 */
	protected void advance(LinkedField nextPrevField) {
		prevField = nextPrevField;

		// the key of the current field's value is the key of the next field;
		// -1 ends the chain
		short nextKey = currentField.getValue().getKey();
		if (nextKey == FieldConstants.SYMBOL_FIELD_KEY_END_OF_LIST) {
			currentField = null;
		} else {
			// A key with no field also gives null and ends the chain.
			currentField = (LinkedField) fieldList.findField(nextKey);
		}
	}

	/**
	 * Sets both positions directly, with no lookup.
	 */
	protected void advance(LinkedField nextPrevField, LinkedField nextCurrentField) {
		prevField = nextPrevField;
		currentField = nextCurrentField;
	}

	protected FieldList getFieldList() {
		return fieldList;
	}

	protected LinkedField getCurrentField() {
		return currentField;
	}

	protected LinkedField getPrevField() {
		return prevField;
	}

	protected LinkedField getNextField() {
		// There is no -1 check here, so -1 goes straight to findField.
		return (LinkedField) fieldList.findField(currentField.getValue()
				.getKey());
	}

	protected short getHeadKey() {
		return headKey;
	}
}
