/*
 * Action that carries a number and a price, both held as strings, serialized through the
 * PBSerialisor's call-action routines and followed by a short-length trailer. Equality and hashing
 * cover both fields and treat null as a value, so two actions with null prices and the same number
 * are equal.
 */
package com.valtevo.me.shared.events;

import com.valtevo.me.shared.constants.PBConstants;
import com.valtevo.me.shared.io.PBSerialisor;

import java.io.IOException;

public class CallAction extends Action
{
    private String  number;
    private String  price;
    
    public CallAction(String number, String price)
    {
        this.number = number;
        this.price = price;
    }
    
    public CallAction()
    {
        
    }
    
    @Override
    public byte getActionType()
    {
        return PBConstants.ACTION_CALL;
    }
    
    public String getNumber()
    {
        return number;
    }
    
    public String getPrice()
    {
        return price;
    }
    
    public void setPrice(String aPrice)
    {
        price = aPrice;
    }
    
    public void setNumber(String aNumber)
    {
        number = aNumber;
    }

    @Override
    public void deserialize(PBSerialisor s) throws IOException
    {
        s.readCallAction(this);
        s.getSerialisor().skipShortLenBytesOfNewerVersion();
    }

    @Override
    public void serialize(PBSerialisor s) throws IOException
    {
        s.writeCallAction( this);
        // Writes the short-length trailer that deserialize skips; both sides must keep the same
        // width.
        s.getSerialisor().writeZeroShortLenBytesForNewerVersion();
    }

    @Override
    public void v1SkipAware()
    {

    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Folds each field in with the usual 31-multiplier scheme, a null field adding 0, so the
        // hash agrees with equals, which compares the same two fields.
        result = prime * result + (number == null ? 0 : number.hashCode());
        result = prime * result + (price == null ? 0 : price.hashCode());
        return result;
    }

    @Override
    public boolean equals( Object obj)
    {
        if( this == obj) {
            return true;
        }
        if( obj == null || getClass() != obj.getClass()) {
            return false;
        }
        CallAction other = (CallAction)obj;
        // Null-safe comparison: a null number equals only another null number, and the price check
        // below works the same way.
        if( number == null) {
            if( other.number != null) {
                return false;
            }
        } else if( !number.equals( other.number)) {
            return false;
        }
        if( price == null) {
            if( other.price != null) {
                return false;
            }
        } else if( !price.equals( other.price)) {
            return false;
        }
        return true;
    }
    
   
    @Override
    public String toString()
    {
        return "CallAction (" + "number=" + number + ", price="+price+")";
    }
}
