/*
 * Wraps a java.util.Date under a short key as one typed kind of Field. Equality and ordering use
 * the millisecond instant from getTime. Serialization runs the Field base step and then the
 * Serialisor's date method.
 */
package com.valtevo.trax.shared.fields;

import com.valtevo.trax.shared.io.Serialisor;

import java.io.IOException;
import java.util.Date;

public class DateField
    extends Field {

  protected Date value;

  public DateField(short key, Date value) {
    super(key);
    this.value = value;
  }

  public DateField() {
    super();
  }

  @Override
  public void deserialize(Serialisor m) throws IOException {
    super.deserialize(m);
    m.readDateField(this);
  }

  @Override
  public void serialize(Serialisor m) throws IOException {
    super.serialize(m);
    m.writeDateField(this);
  }

  @Override
  public void v1SkipAware() {
     // DO NOTHING
  }

  public Date getValue() {
    return value;
  }

  public void setValue(Date value) {
    this.value = value;
  }

  public void setTime(long date) {
    // Replaces value with a new Date, so any Date passed earlier to setValue is left unchanged.
    this.value = new Date(date);
  }

  public long getTime() {
    // Dereferences value, so value must be non-null here and in valueEquals and valueCompareTo,
    // for both fields.
    return this.value.getTime();
  }

  public boolean valueEquals(Field other) {
    // Compares instants rather than Date identity, so two distinct Date objects for the same
    // millisecond are equal.
    return typeEquals(other)
        && ((DateField)other).value.getTime() == value.getTime();
  }

  public void copyFrom(Field other) {
    value = ((DateField)other).value;
  }

  public int valueCompareTo(Field other) {
    long ov = ((DateField)other).getTime();
    long v = value.getTime();
    return (ov == v) ? 0 : (v > ov ? 1 : -1);
  }

  public byte getFieldType() {
    return FieldConstants.FIELD_TYPE_DATE;
  }

  public String getStringRepresentation() {
    return ""+value;
  }

  public Field cloneField() {
    // The clone holds the same Date instance, and copyFrom shares it the same way.
    return new DateField(getKey(), value);
  }

  public boolean visit(FieldValueVisitor fieldValueVisitor) {
    return fieldValueVisitor.visitDate(getValue());
  }
}
