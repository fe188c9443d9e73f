/*
 * Wraps a single double under a short key as one typed kind of Field. It serializes through the
 * Field base step and then the Serialisor's double method, and compares values numerically.
 */
package com.valtevo.trax.shared.fields;

import com.valtevo.trax.shared.io.Serialisor;

import java.io.IOException;

public class DoubleField
    extends Field {

  private double value;

  public DoubleField() {
    super();
  }

  public DoubleField(short key, double value) {
    super(key);
    this.value = value;
  }

  @Override
  public void deserialize(Serialisor m) throws IOException {
    super.deserialize(m);
    m.readDoubleField(this);
  }

  @Override
  public void serialize(Serialisor m) throws IOException {
    super.serialize(m);
    m.writeDoubleField(this);
  }

  @Override
  public void v1SkipAware() {
     // DO NOTHING
  }

  public double getValue() {
    return value;
  }

  public void setValue(double value) {
    this.value = value;
  }

  public boolean valueEquals(Field other) {
    // Uses primitive ==, so 0.0 and -0.0 count as equal.
    return typeEquals(other) && ((DoubleField)other).value == value;
  }

  public void copyFrom(Field other) {
    value = ((DoubleField)other).value;
  }

  public int valueCompareTo(Field other) {
    double ov = ((DoubleField)other).value;
    // Returns only -1, 0 or 1, not the difference. For example, 2.5 vs 1.0 gives 1.
    return (ov == value) ? 0 : (value > ov ? 1 : -1);
  }

  public byte getFieldType() {
    return FieldConstants.FIELD_TYPE_DOUBLE;
  }

  public String getStringRepresentation() {
    return ""+value;
  }

  public Field cloneField() {
    return new DoubleField(getKey(), value);
  }

  public boolean visit(FieldValueVisitor fieldValueVisitor) {
    return fieldValueVisitor.visitDouble(value);
  }
}
