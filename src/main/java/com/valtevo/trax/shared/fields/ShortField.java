/*
 * Holds one short value under a Field key and plugs it into the Field contract: serialisation
 * through a Serialisor, comparison, copying, cloning and visitor dispatch.
 */
package com.valtevo.trax.shared.fields;

import com.valtevo.trax.shared.io.Serialisor;

import java.io.IOException;

public class ShortField extends Field  {
    private short value;

    public ShortField() {}

    public ShortField(short key, short value) {
        super(key);
        this.value = value;
    }

    /**
     * The base key is read before the value, mirroring serialize, so both sides stay in step on
     * the stream.
     */
    public void deserialize(Serialisor s) throws IOException {
        super.deserialize(s);
        s.readShortField(this);
    }

    public void serialize(Serialisor s) throws IOException {
        super.serialize(s);
        s.writeShortField(this);
    }

    public void v1SkipAware() {
    }

    public short getValue() {
        return this.value;
    }

    public void setValue(short value) {
        this.value = value;
    }

    public boolean valueEquals(Field other) {
        // The cast runs only when typeEquals has returned true, because && stops at the first
        // false operand.
        return this.typeEquals(other) && ((ShortField)other).value == this.value;
    }

    public void copyFrom(Field other) {
        // other must be a ShortField, or the cast throws ClassCastException; only the value is
        // copied, not the key.
        this.value = ((ShortField)other).value;
    }

    public int valueCompareTo(Field other) {
        // The difference of two shorts lies within -65535..65535, so it fits an int without
        // overflow; for 5 and -3 the result is 8.
        return this.value - ((ShortField)other).value;
    }

    public byte getFieldType() {
        return FieldConstants.FIELD_TYPE_SHORT;
    }

    public String getStringRepresentation() {
        return "" + this.value;
    }

    public Field cloneField() {
        return new ShortField(this.getKey(), this.value);
    }

    public boolean visit(FieldValueVisitor visitor) {
        return visitor.visitShort(this.getValue());
    }
}
