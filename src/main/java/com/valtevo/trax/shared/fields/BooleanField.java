/*
 * Wraps a single boolean under a short key as one typed kind of Field. serialize and deserialize
 * first run the Field base step for the shared header, then pass this object to the Serialisor's
 * boolean-specific read or write method.
 */
package com.valtevo.trax.shared.fields;

import com.valtevo.trax.shared.io.Serialisor;

import java.io.IOException;

public class BooleanField
    extends Field {

  private boolean value;

  public BooleanField() {
    super();
  }

  public BooleanField(short key, boolean value) {
    super(key);
    this.value = value;
  }

  @Override
  public void deserialize(Serialisor m) throws IOException {
    // The base header is read before the value, in the same order serialize writes them.
    super.deserialize(m);
    m.readBooleanField(this);
  }

  @Override
  public void serialize(Serialisor m) throws IOException {
    super.serialize(m);
    m.writeBooleanField(this);
  }

  @Override
  public void v1SkipAware() {
     // DO NOTHING
  }

  public boolean getValue() {
    return value;
  }

  public void setValue(boolean value) {
    this.value = value;
  }

  public boolean valueEquals(Field other) {
    return typeEquals(other) && ((BooleanField)other).value == value;
  }

  public void copyFrom(Field other) {
    value = ((BooleanField)other).value;
  }

  public int valueCompareTo(Field other) {
    boolean ov = ((BooleanField)other).value;
    // false sorts before true: false compared with true gives -1, true compared with false gives
    // 1.
    return (value == ov) ? 0 :
            (value ? 1 : -1);
  }

  public byte getFieldType() {
    return FieldConstants.FIELD_TYPE_BOOLEAN;
  }

  public String getStringRepresentation() {
    return value  ? "true" : "false";
  }

  public Field cloneField() {
    // The clone takes this field's key, so the copy equals the original under Field.equals.
    return new BooleanField(getKey(), value);
  }

  public boolean visit(FieldValueVisitor fieldValueVisitor) {
    return fieldValueVisitor.visitBoolean(getValue());
  }
}
