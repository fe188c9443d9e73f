/*
 * Base of all typed fields. Each field is a short key plus a value that the subclass defines.
 * Subclasses implement type-specific comparison, copying, cloning, visiting and string output.
 * Serialization is split: the base writes or reads the shared header and then the compatibility
 * bytes, and each subclass appends its own value after calling super. The static getCleanField
 * factory turns a type code into an empty field of the matching class, so a reader can create a
 * field before deserializing into it.
 */
package com.valtevo.trax.shared.fields;

import com.valtevo.trax.shared.io.Serialisable;
import com.valtevo.trax.shared.io.Serialisor;

import java.io.IOException;

public abstract class Field
        implements Serialisable
{

  /**
   * Stays 0 after the no-arg constructor until setKey is called, as getCleanField(short, byte)
   * does.
   */
  private short key;

  protected Field() {
    super();
  }

  protected Field(short key) {
    super();
    this.key = key;
  }

  public short getKey() {
    return key;
  }

  public void setKey(short i) {
    key = i;
  }

  public boolean typeEquals(Field other) {
    // Compares type codes only and ignores keys and values.
    return other.getFieldType() == this.getFieldType();
  }

  // --- abstract API

  public abstract boolean valueEquals(Field other);

  /**
   * Callers must pass a field of the same type, because the typed subclasses cast other to their
   * own class without a check and would throw ClassCastException.
   */
  public abstract void copyFrom(Field other);

  public abstract int valueCompareTo(Field other);

  public abstract byte getFieldType();

  public abstract String getStringRepresentation();

  public abstract Field cloneField();

  public abstract boolean visit(FieldValueVisitor fieldValueVisitor);

  // --- Serialisable API // BEGIN

  @Override
  public void deserialize(Serialisor m)
      throws IOException {
    m.readField(this);
    // Runs after readField and before the subclass reads its value. serialize mirrors this with
    // writeZeroByteLenBytesForNewerVersion, so reader and writer stay in step.
    m.skipByteLenBytesOfNewerVersion();
  }

  @Override
  public void serialize(Serialisor m)
      throws IOException {
    m.writeField(this);
    m.writeZeroByteLenBytesForNewerVersion();
  }

  @Override
  public void v1SkipAware() {
    // DO NOTHING
  }

  // --- Serialisable API // END

  // Fields are equal when their keys are equal; values are not compared.
  @Override
  public boolean equals(Object obj) {
    boolean result;
    result = false;
    if (obj instanceof Field) {
      final Field otherField = (Field)obj;
      if (key == otherField.getKey()) {
        result = true;
      }
    }
    return result;
  }

  @Override
  public int hashCode() {
    // The key itself is the hash, which stays consistent with equals comparing only keys.
    return key;
  }

  public static Field getCleanField(short key, byte type) {
    Field result;
    result = getCleanField(type);
    result.setKey(key);
    return result;
  }

  /**
   * Builds an empty field with key 0 and a default value. Codes 13, 14 and 15 (PARENT,
   * PARENT_TRAILER, STREAM_TRAILER) and any code outside 0..15 have no case and throw
   * RuntimeException.
   */
  public static Field getCleanField(byte type) {
    Field f;
    switch (type) {
      case FieldConstants.FIELD_TYPE_BOOLEAN:
        f = new BooleanField();
        break;
      case FieldConstants.FIELD_TYPE_BYTE:
        f = new ByteField();
        break;
      case FieldConstants.FIELD_TYPE_BYTES:
        f = new ByteArrayField();
        break;
      case FieldConstants.FIELD_TYPE_DATE:
        f = new DateField();
        break;
      case FieldConstants.FIELD_TYPE_DOUBLE:
        f = new DoubleField();
        break;
      case FieldConstants.FIELD_TYPE_FLOAT:
        f = new FloatField();
        break;
      case FieldConstants.FIELD_TYPE_INT:
        f = new IntField();
        break;
      case FieldConstants.FIELD_TYPE_LINKED:
        f = new LinkedField();
        break;
      case FieldConstants.FIELD_TYPE_LONG:
        f = new LongField();
        break;
      case FieldConstants.FIELD_TYPE_NULL:
        f = new NullField();
        break;
      case FieldConstants.FIELD_TYPE_SHORT:
        f = new ShortField();
        break;
      case FieldConstants.FIELD_TYPE_SHORTS:
        f = new ShortArrayField();
        break;
      case FieldConstants.FIELD_TYPE_STRING:
        f = new StringField();
        break;
      default:
        throw new RuntimeException("unknown field type "+type);
    }
    return f;
  }

  @Override
  public String toString() {
    StringBuffer stringBuffer = new StringBuffer();
    stringBuffer.append("Field: type = ");
    stringBuffer.append(getFieldType());
    stringBuffer.append(", key=");
    stringBuffer.append(key);
    return stringBuffer.toString();
  }
}
