/*
 * Describes one subscription for a synchronisation request: a source-of-synch code, a long id, a
 * transaction id and a byte scale. The id field is named subscriptionId but is reached through
 * getServiceId and setServiceId, and the four-argument constructor stores its serviceId argument
 * there. serialize writes the fields through the Serialisor and then an empty short-length block.
 * deserialize reads them and skips a short-length block, so this class uses the short width on
 * both sides, while PersonalService uses the int width.
 */
package com.valtevo.trax.shared.content.personal;

import com.valtevo.trax.shared.constants.Constants;
import com.valtevo.trax.shared.content.SourceOfSynchIdentifieable;
import com.valtevo.trax.shared.content.Transactionable;
import com.valtevo.trax.shared.io.Serialisable;
import com.valtevo.trax.shared.io.Serialisor;

import java.io.IOException;

public class PersonalServiceSynchronization implements Serialisable, Transactionable, SourceOfSynchIdentifieable {
	private int transactionId;
	private int sourceOfSynch;
	/**
	 * scale == 4 will be used here by default
	 */
	private byte scale = Constants.PERSONAL_SERVICES_DEFAULT_SCALE;
	
	/**
	 * Leaves scale at the PERSONAL_SERVICES_DEFAULT_SCALE constant and every other field at zero
	 * until the setters or deserialize fill them.
	 */
	public PersonalServiceSynchronization() {}
	
    public PersonalServiceSynchronization(int sourceOfSynch, long serviceId, int transactionId, byte scale) {
        super();
        this.sourceOfSynch = sourceOfSynch;
        this.subscriptionId = serviceId;
        this.transactionId = transactionId;
        this.scale = scale;
    }

    public byte getScale() {
        return scale;
    }
    public void setScale(byte scale) {
        this.scale = scale;
    }
	
    /**
     * Scale is left out of this text, so two objects that differ only in scale print the same.
     */
    public String toString() {return new StringBuffer().append("subscriptionId=").append(subscriptionId).append(", transactionId=").append(transactionId).append(", sourceOfSynch=").append(sourceOfSynch).toString();}

    /* (non-Javadoc)
     * @see com.valtevo.trax.shared.content.SourceOfSynchIdentifieable#getSourceOfSynch()
     */
    public int getSourceOfSynch() {
        return sourceOfSynch;
    }

    /* (non-Javadoc)
     * @see com.valtevo.trax.shared.content.SourceOfSynchIdentifieable#setSourceOfSynch(int)
     */
    public void setSourceOfSynch(int sourceOfSynch) {
        this.sourceOfSynch = sourceOfSynch;
    }
    
	private long subscriptionId;

	/* (non-Javadoc)
	 * @see com.valtevo.trax.shared.io.Serialisable#deserialize(com.valtevo.trax.shared.io.Serialisor)
	 */
	public void deserialize(Serialisor s) throws IOException {
		s.readPersonalServiceSynchronization(this);
		// Must match the short-length block written by serialize; skipping an int-length block
		// here would consume the wrong bytes and shift every field read after it.
		s.skipShortLenBytesOfNewerVersion();
	}
	/* (non-Javadoc)
	 * @see com.valtevo.trax.shared.io.Serialisable#serialize(com.valtevo.trax.shared.io.Serialisor)
	 */
	public void serialize(Serialisor s) throws IOException {
		s.writePersonalServiceSynchronization(this);
		s.writeZeroShortLenBytesForNewerVersion();

	}
	/* (non-Javadoc)
	 * @see com.valtevo.trax.shared.io.Serialisable#v1SkipAware()
	 */
	public void v1SkipAware() {}
	/* (non-Javadoc)
	 * @see com.valtevo.trax.shared.content.Transactionable#getTransactionId()
	 */
	public int getTransactionId() {
		return transactionId;
	}
	/* (non-Javadoc)
	 * @see com.valtevo.trax.shared.content.Transactionable#setTransactionId(int)
	 */
	public void setTransactionId(int index) {
		this.transactionId = index;
	}
	
	public long getServiceId() {
		return subscriptionId;
	}
	public void setServiceId(long serviceId) {
		this.subscriptionId = serviceId;
	}
}
