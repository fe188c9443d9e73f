/*
 * Wraps a byte array under a short key as one typed kind of Field. Serialization runs the Field
 * base step and then the Serialisor's byte-array method. Equality and ordering use the array
 * contents through the static compare. Cloning and copyFrom pass the same array reference along.
 */
package com.valtevo.trax.shared.fields;

import com.valtevo.trax.shared.io.Serialisor;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class ByteArrayField
    extends Field {

  private byte[] value;

  public ByteArrayField(short key, byte[] aValue) {
    super(key);
    value = aValue;
  }

  public ByteArrayField() {
    super();
  }

  @Override
  public void deserialize(Serialisor m) throws IOException {
    super.deserialize(m);
    m.readByteArrayField(this);
  }

  @Override
  public void serialize(Serialisor m) throws IOException {
    super.serialize(m);
    m.writeByteArrayField(this);
  }

  @Override
  public void v1SkipAware() {
     // DO NOTHING
  }

  public byte[] getValue() {
    return value;
  }

  public void setValue(byte[] value) {
    this.value = value;
  }

  public boolean valueEquals(Field other) {
    // The contents are compared, not array identity; typeEquals runs first, so valueCompareTo's
    // cast only sees a field of the byte-array type.
    return
        typeEquals(other)
            && this.valueCompareTo(other) == 0;
  }

  public void copyFrom(Field other) {
    value = ((ByteArrayField)other).value;
  }

  public int valueCompareTo(Field other) {
    return compare(value, ((ByteArrayField)other).value);
  }

  /**
   * Orders arrays byte by byte as signed values, then by length when one is a prefix of the other.
   * For example, {1,2} vs {1,2,0} gives -1, and {(byte)0x80} vs {1} gives -128-1 = -129, so bytes
   * of 0x80 and above sort first. Both arrays must be non-null.
   */
  public static int compare(byte[] a, byte[] b) {
    int i;
    int la = a.length;
    int lb = b.length;
    final int l = la > lb ? lb : la;
    for (int k = 0; k < l; k++) {
      if ((i = (a[k] - b[k])) != 0)
        return i;
    }
    return
        (la == lb) ? 0 : (la > lb ? 1 : -1);
  }

  public byte getFieldType() {
    return FieldConstants.FIELD_TYPE_BYTES;
  }

  public String getStringRepresentation() {
    String str;
    try {
      // Decodes as UTF-8, and falls back to the platform default charset only if UTF-8 is reported
      // unsupported.
      str = new String(value, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      str = new String(value);
    }
    return str;
  }

  public Field cloneField() {
    // The clone holds the same array object, so later changes to its bytes show in both fields.
    return new ByteArrayField(getKey(), value);
  }

  public boolean visit(FieldValueVisitor fieldValueVisitor) {
    return fieldValueVisitor.visitByteArray(getValue());
  }
}
