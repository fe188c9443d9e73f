/*
 * Carries the channel items changed for one personal subscription, together with a source-of-synch
 * code, the subscription id and a flag saying whether the underlying channel was fully fetched.
 * The ChannelItemTransaction superclass holds the item delta and the transaction id and serialises
 * them first. This class then adds its own fields through the Serialisor and ends with a
 * length-prefixed trailing block that holds the flag. A reader must follow the same order:
 * superclass, then own fields, then the trailing block.
 */
package com.valtevo.trax.shared.content.personal;

import com.valtevo.trax.shared.content.ChannelItem;
import com.valtevo.trax.shared.content.ChannelItemTransaction;
import com.valtevo.trax.shared.content.SourceOfSynchIdentifieable;
import com.valtevo.trax.shared.io.SerialisableV2;
import com.valtevo.trax.shared.io.Serialisor;
import com.valtevo.trax.shared.io.Util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class PersonalServiceTransaction extends ChannelItemTransaction implements SourceOfSynchIdentifieable, SerialisableV2 {

    //!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!
    //!!! Do not forget about super class !!!
    //!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!
    
	private boolean underlyingChannelCompletelyFetched = false;
    /**
     * represents {@link PersonalService#getSubscriptionId()}
     */
	private long serviceId;
	private int sourceOfSynch;
	
	public PersonalServiceTransaction() {}
	
    public PersonalServiceTransaction(int sourceOfSynch, long serviceId,
            ChannelItem[] delta, int transactionId, boolean underlyingChannelCompletelyFetched) {
        super(delta, transactionId);
        this.sourceOfSynch = sourceOfSynch;
        this.serviceId = serviceId;
        this.underlyingChannelCompletelyFetched = underlyingChannelCompletelyFetched;
    }

    /* (non-Javadoc)
	 * @see com.valtevo.trax.shared.io.Serialisable#deserialize(com.valtevo.trax.shared.io.Serialisor)
	 */
	public void deserialize(Serialisor s) throws IOException {
		// Superclass fields come first on the wire, matching the order used in serialize.
		super.deserialize(s);
		s.readPersonalServiceTransaction(this);
		// optional trailing block, present when its length is positive
        DataInput in = s.getIn();
        // The flag is read only when this length is positive. A value of zero or less leaves
        // underlyingChannelCompletelyFetched at whatever it already held, which is false on a
        // freshly built instance, and consumes no further bytes.
        int lengthTotal = Util.readInt(in);
        if (lengthTotal > 0) {
            this.underlyingChannelCompletelyFetched = Util.readBoolean(in);
            // Passes over the short-length block that serialize writes empty after the flag.
            s.skipShortLenBytesOfNewerVersion();
        }
	}
	
	/* (non-Javadoc)
	 * @see com.valtevo.trax.shared.io.Serialisable#serialize(com.valtevo.trax.shared.io.Serialisor)
	 */
	public void serialize(Serialisor s) throws IOException {
		super.serialize(s);
		s.writePersonalServiceTransaction(this);
		// length of the trailing block, followed by its content
        DataOutput out = s.getOut();
        // serialize always writes 3 here, so its own output always takes the positive branch in
        // deserialize; the reader tests only the sign and does not use the number to skip bytes.
        Util.writeInt(out, 3);
        Util.writeBoolean(out, underlyingChannelCompletelyFetched);
        s.writeZeroShortLenBytesForNewerVersion();
	}
	

	/* (non-Javadoc)
	 * @see com.valtevo.trax.shared.io.Serialisable#v1SkipAware()
	 */
	public void v1SkipAware() {}

	/**
	 * represents {@link PersonalService#getSubscriptionId()}
	 */
	public long getServiceId() {
		return serviceId;
	}
	/**
	 * represents {@link PersonalService#getSubscriptionId()}
	 * @param serviceId
	 */
	public void setServiceId(long serviceId) {
		this.serviceId = serviceId;
	}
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
    /**
     * @return the underlyingChannelCompletelyFetched
     */
    public boolean isUnderlyingChannelCompletelyFetched() {
        return underlyingChannelCompletelyFetched;
    }
    /**
     * @param underlyingChannelCompletelyFetched the underlyingChannelCompletelyFetched to set
     */
    public void setUnderlyingChannelCompletelyFetched(
            boolean underlyingChannelCompletelyFetched) {
        this.underlyingChannelCompletelyFetched = underlyingChannelCompletelyFetched;
    }
    
    public String toString() {
        final StringBuffer sb = new StringBuffer();
        final ChannelItem[] items = getDelta();
        final int l = items.length;
        // Item texts are joined with no separator, and getDelta must not return null, since its
        // length is read.
        for (int i=0;i<l;i++) sb.append(""+items[i]);
        // The item count l appears unlabelled just before the flag label, e.g. "...,
        // sourceOfSynch=1, 2 underlyingChannelCompletelyFetched: true items: ...".
        return new StringBuffer().append("[").append("PersonalServiceTransaction").append("] ").append("serviceId").append("=").append(serviceId).append(", ").append("sourceOfSynch").append("=").append(sourceOfSynch).append(", ").append(l).append(" underlyingChannelCompletelyFetched: ").append(underlyingChannelCompletelyFetched).append(" items: ").append(sb).toString();
    }
	/* (non-Javadoc)
	 * @see com.valtevo.trax.shared.io.SerialisableV2#v2SkipAware()
	 */
	public void v2SkipAware() {
		
	}
    
    
}
