/*
 * Action holding one phone number string, which reports the SMS action type code. Reading and
 * writing go through PBSerialisor, each followed by the version trailer handling that keeps the
 * stream aligned with newer writers. equals and hashCode compare only the number and treat null as
 * a value of its own.
 */
package com.valtevo.me.shared.events;

import com.valtevo.me.shared.constants.PBConstants;
import com.valtevo.me.shared.io.PBSerialisor;

import java.io.IOException;

public class SmsAction extends Action {

    /**
     * The number is null when the no-argument constructor is used and stays null until setNumber
     * is called.
     */
    private String number;

    public SmsAction(String number) {
        this.number = number;
    }

    public SmsAction() {
    }

    @Override
    public byte getActionType() {
        return PBConstants.ACTION_SMS;
    }

    public String getNumber() {
        return this.number;
    }

    public void setNumber(String nuNumber) {
        this.number = nuNumber;
    }

    @Override
    public void deserialize(PBSerialisor s) throws IOException {
        s.readSmsAction(this);
        // Skips any bytes that a newer writer appended, so the following object is read from its
        // true start.
        s.getSerialisor().skipShortLenBytesOfNewerVersion();
    }

    @Override
    public void serialize(PBSerialisor s) throws IOException {
        s.writeSmsAction(this);
        s.getSerialisor().writeZeroShortLenBytesForNewerVersion();
    }

    @Override
    public void v1SkipAware() {
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null number hashes to 31 + 0 = 31.
        result = prime * result + ((this.number == null) ? 0 : this.number.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SmsAction other = (SmsAction) obj;
        // Two actions with null numbers are equal; a null number never equals a non-null one.
        if (this.number == null) {
            if (other.number != null)
                return false;
        } else if (!this.number.equals(other.number))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "SmsAction (number" + this.number + ")";
    }
}
