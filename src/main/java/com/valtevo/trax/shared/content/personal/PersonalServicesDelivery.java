/*
 * Delivers a batch of PersonalServiceTransaction objects as a Delivery. serialize hands the whole
 * object to the Serialisor and follows it with an empty int-length block, which deserialize skips
 * after reading the fields back.
 */
package com.valtevo.trax.shared.content.personal;

import com.valtevo.trax.shared.content.Delivery;
import com.valtevo.trax.shared.io.Serialisor;

import java.io.IOException;

public class PersonalServicesDelivery extends Delivery {
	private PersonalServiceTransaction[] services;
	
    /**
     * Keeps a reference to the given array itself, so later changes to that array show through
     * getServices.
     */
    public PersonalServicesDelivery(PersonalServiceTransaction[] services) {
        super();
        this.services = services;
    }

    public PersonalServicesDelivery() {
        super();
    }

    /* (non-Javadoc)
	 * @see com.valtevo.trax.shared.io.Serialisable#deserialize(com.valtevo.trax.shared.io.Serialisor)
	 */
	public void deserialize(Serialisor s) throws IOException {
		s.readPersonalServicesDelivery(this);
		s.skipIntLenBytesOfNewerVersion();
	}

	/* (non-Javadoc)
	 * @see com.valtevo.trax.shared.io.Serialisable#serialize(com.valtevo.trax.shared.io.Serialisor)
	 */
	public void serialize(Serialisor s) throws IOException {
		s.writePersonalServicesDelivery(this);
		s.writeZeroIntLenBytesForNewerVersion();
	}

	/**
	 * Release memory held by the services
	 */
	public void reset() {
		// Drops the reference to the array so it can be collected; getServices returns null
		// afterwards until setServices supplies a new array.
		this.services = null;		
	}
	
	/* (non-Javadoc)
	 * @see com.valtevo.trax.shared.io.Serialisable#v1SkipAware()
	 */
	public void v1SkipAware() {}

	public PersonalServiceTransaction[] getServices() {
		return services;
	}

	public void setServices(PersonalServiceTransaction[] services) {
		this.services = services;
	}
}
