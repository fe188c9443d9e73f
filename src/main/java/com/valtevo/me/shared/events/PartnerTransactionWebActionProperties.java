/*
 * Web action properties for a partner transaction, holding a partner program id, a benefit text
 * and a terms id. They are serialized through the PBSerialisor's partner-transaction routines with
 * a short-length trailer. Equality and hashing both use all three fields, so a change to any one
 * field affects both.
 */
package com.valtevo.me.shared.events;

import com.valtevo.me.shared.io.PBSerialisor;

import java.io.IOException;

public class PartnerTransactionWebActionProperties implements WebActionProperties
{
    /* the partner program id */
    private short   partnerProgramID;
    
    /*
     * the string representing the benefit earned by the user if this action is
     * clicked.
     */
    private String  benefit;
    
    /*
     * the id of the terms and conditions.
     */
    private int     termsID;
    
    @Override
    public void deserialize(PBSerialisor s) throws IOException
    {
        s.readPartnerTransactionWebActionProperties( this);
        s.getSerialisor().skipShortLenBytesOfNewerVersion();
    }

    @Override
    public void serialize(PBSerialisor s) throws IOException
    {
        s.writePartnerTransactionWebActionProperties( this);
        s.getSerialisor().writeZeroShortLenBytesForNewerVersion();
    }

    @Override
    public void v1SkipAware()
    {

    }
    
    public void setPartnerProgramID( short partnerProgramID)
    {
        this.partnerProgramID = partnerProgramID;
    }

    public short getPartnerProgramID()
    {
        return partnerProgramID;
    }

    public void setBenefit( String benefit)
    {
        this.benefit = benefit;
    }

    public String getBenefit()
    {
        return benefit;
    }

    public void setTermsID( int termsID)
    {
        this.termsID = termsID;
    }

    public int getTermsID()
    {
        return termsID;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Combines benefit, then program id, then terms id with the 31-multiplier scheme; for
        // example, a null benefit, id 2 and terms 5 give ((31*1+0)*31+2)*31+5 = 29858.
        result = prime * result + ( ( benefit == null) ? 0 : benefit.hashCode());
        result = prime * result + partnerProgramID;
        result = prime * result + termsID;
        return result;
    }

    @Override
    public boolean equals( Object obj)
    {
        if( this == obj) {
            return true;
        }
        if( obj == null) {
            return false;
        }
        // Exact class match, so an instance of a subclass never equals an instance of this class.
        if( getClass() != obj.getClass()) {
            return false;
        }
        PartnerTransactionWebActionProperties other = (PartnerTransactionWebActionProperties)obj;
        if( benefit == null) {
            if( other.benefit != null) {
                return false;
            }
        } else if( !benefit.equals( other.benefit)) {
            return false;
        }
        // The else-if chain checks the terms id only once the program ids match; either mismatch
        // returns false.
        if( partnerProgramID != other.partnerProgramID) {
            return false;
        } else if( termsID != other.termsID) {
            return false;
        }
        return true;
    }
}
