/*
 * Holds one subscription entry: a long subscription id and an int transaction id, which it moves
 * through a Serialisor. serialize hands the whole object to the Serialisor's personal-service
 * writer and then appends an empty int-length block. deserialize reads the fields back and then
 * skips an int-length block, so the two methods must stay mirrored in order and width.
 */
package com.valtevo.trax.shared.content.personal;

import com.valtevo.trax.shared.content.Transactionable;
import com.valtevo.trax.shared.io.Serialisable;
import com.valtevo.trax.shared.io.Serialisor;

import java.io.IOException;

public class PersonalService implements Serialisable, Transactionable {
	private long subscriptionId;
	private int transactionId;
	
	
    public PersonalService(long subscriptionId, int transactionId) {
        super();
        this.subscriptionId = subscriptionId;
        this.transactionId = transactionId;
    }

    /**
     * Leaves both ids at zero until the setters or deserialize fill them.
     */
    public PersonalService() {
        super();
    }
	
	/* (non-Javadoc)
	 * @see com.valtevo.trax.shared.io.Serialisable#deserialize(com.valtevo.trax.shared.io.Serialisor)
	 */
	public void deserialize(Serialisor s) throws IOException {
		// Discards the int-length-prefixed block that serialize writes empty, so any bytes placed
		// there are passed over rather than misread as the next object.
		s.readPersonalService(this);
		s.skipIntLenBytesOfNewerVersion();
	}
	/* (non-Javadoc)
	 * @see com.valtevo.trax.shared.io.Serialisable#serialize(com.valtevo.trax.shared.io.Serialisor)
	 */
	public void serialize(Serialisor s) throws IOException {
		s.writePersonalService(this);
		s.writeZeroIntLenBytesForNewerVersion();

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
	
	public long getSubscriptionId() {
		return subscriptionId;
	}
	public void setSubscriptionId(long serviceId) {
		this.subscriptionId = serviceId;
	}
	
	public String toString() {
		return new StringBuffer().append("subscriptionId=").append(subscriptionId).append(", transactionId=").append(transactionId).toString();
	}
}
