/*
 * Wraps a single signed byte under a short key as one typed kind of Field. It serializes through
 * the Field base step and then the Serialisor's byte method, and compares values numerically.
 */
package com.valtevo.trax.shared.fields;

import com.valtevo.trax.shared.io.Serialisor;

import java.io.IOException;

public class ByteField
    extends Field {

  private byte value;

  public ByteField() {
    super();
  }

  public ByteField(short key, byte value) {
    super(key);
    this.value = value;
  }

  @Override
  public void deserialize(Serialisor m) throws IOException {
    super.deserialize(m);
    m.readByteField(this);
  }

  @Override
  public void serialize(Serialisor m) throws IOException {
    super.serialize(m);
    m.writeByteField(this);
  }

  @Override
  public void v1SkipAware() {
     // DO NOTHING
  }

  public byte getValue() {
    return value;
  }

  public void setValue(byte value) {
    this.value = value;
  }

  public boolean valueEquals(Field other) {
    return typeEquals(other) && ((ByteField)other).value == value;
  }

  public void copyFrom(Field other) {
    this.value = ((ByteField)other).value;
  }

  public int valueCompareTo(Field aOther) {
    // Both bytes widen to int before the subtraction, so the result stays within -255..255 and
    // cannot overflow. For example, 5 vs -3 gives 8.
    return this.value - ((ByteField)aOther).value;
  }

  public byte getFieldType() {
    return FieldConstants.FIELD_TYPE_BYTE;
  }

  public String getStringRepresentation() {
    // Prints the signed decimal value, for example -1 rather than 255.
    return ""+value;
  }

  public Field cloneField() {
    return new ByteField(getKey(), value);
  }

  public boolean visit(FieldValueVisitor fieldValueVisitor) {
    return fieldValueVisitor.visitByte(getValue());
  }
}
