/*
 * Holds a string whose byte array is the stored form, with the decoded String cached on demand.
 * Serialisation, equality, copying and cloning work on the bytes, while ordering, display and
 * visiting use the decoded text.
 */
package com.valtevo.trax.shared.fields;

import com.valtevo.trax.shared.io.Serialisor;
import com.valtevo.trax.shared.io.Util;

import java.io.IOException;

public class StringField extends Field  {
    protected byte[] byteValue;
    protected String value;

    public StringField() {}

    public StringField(short key, String value) {
        super(key);
        this.setValue(value);
    }

    public StringField(short key, byte[] byteValue) {
        super(key);
        this.setByteValue(byteValue);
    }

    public void deserialize(Serialisor s) throws IOException {
        super.deserialize(s);
        s.readStringField(this);
    }

    public void serialize(Serialisor s) throws IOException {
        super.serialize(s);
        s.writeStringField(this);
    }

    public void v1SkipAware() {
    }

    /**
     * The decoded text is kept, so later calls return the same String until a setter clears it.
     */
    public String getValue() {
        // the string form is decoded lazily from the bytes
        if(this.value == null && this.byteValue != null) {
            this.value = Util.getStringFromBytes(this.byteValue);
        }

        return this.value;
    }

    public void setValue(String value) {
        this.byteValue = Util.getBytesFromString(value);
        // Clears the cache so the next getValue decodes the new bytes instead of returning the old
        // text.
        this.value = null;
    }

    public void setByteValue(byte[] byteValue) {
        this.value = null;
        // The array is stored by reference, not copied, so later changes made to it by the caller
        // show through this field.
        this.byteValue = byteValue;
    }

    /**
     * Compares byte by byte, so two fields are equal only when their encoded forms match exactly;
     * a length mismatch returns false without looping.
     */
    public boolean valueEquals(Field other) {
        boolean res = false;
        if(this.typeEquals(other)) {
            StringField otherSF = (StringField)other;
            int l = this.byteValue.length;
            byte[] ob = otherSF.byteValue;
            if(l == ob.length) {
                res = true;

                for(int i = 0; i < l; ++i) {
                    if(ob[i] != this.byteValue[i]) {
                        res = false;
                        break;
                    }
                }
            }
        }

        return res;
    }

    public void copyFrom(Field other) {
        // Shares the other field's array rather than copying it.
        this.setByteValue(((StringField)other).byteValue);
    }

    public int valueCompareTo(Field other) {
        // Ordering uses String.compareTo on the decoded text, so it can differ from an order of
        // the raw bytes.
        return this.getValue().compareTo(((StringField)other).getValue());
    }

    public byte getFieldType() {
        return FieldConstants.FIELD_TYPE_STRING;
    }

    public String getStringRepresentation() {
        return this.getValue();
    }

    public Field cloneField() {
        // The clone gets the same array reference as this field, so the two share one byte array.
        return new StringField(this.getKey(), this.byteValue);
    }

    public byte[] getByteValue() {
        return this.byteValue;
    }

    public boolean visit(FieldValueVisitor visitor) {
        return visitor.visitString(this.getValue());
    }
}
