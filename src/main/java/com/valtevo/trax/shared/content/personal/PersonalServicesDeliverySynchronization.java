/*
 * Bundles the user's current position with a list of PersonalServiceSynchronization entries as a
 * DeliverySynchronization, and reports the personal delivery type through getDeliveryType.
 * Serialisation goes through the Serialisor's matching writer and reader. Each is followed by an
 * int-length block that is written empty and skipped on read.
 */
package com.valtevo.trax.shared.content.personal;

import com.valtevo.trax.shared.constants.Constants;
import com.valtevo.trax.shared.content.DeliverySynchronization;
import com.valtevo.trax.shared.io.Serialisor;
import com.valtevo.trax.shared.shape.Coord;

import java.io.IOException;

public class PersonalServicesDeliverySynchronization extends DeliverySynchronization {
	private PersonalServiceSynchronization[] services;

    public PersonalServicesDeliverySynchronization(Coord userPosition, PersonalServiceSynchronization[] services) {
        super();
        this.services = services;
        this.currentPosition = userPosition;
    }

    /**
     * Leaves both services and currentPosition null. They must be filled, by the setters or
     * deserialize, before toString is called, since it reads services.length.
     */
    public PersonalServicesDeliverySynchronization() {
        super();
    }
	private Coord currentPosition;

    /**
     * @return the currentPosition
     */
    public Coord getCurrentPosition() {
        return currentPosition;
    }

    /**
     * @param currentPosition the currentPosition to set
     */
    public void setCurrentPosition(Coord currentPosition) {
        this.currentPosition = currentPosition;
    }
    
    public String toString() {
        final StringBuffer sb = new StringBuffer();
        final int l = services.length;
        sb.append("pos: ").append(currentPosition).append(", ").append(l).append(" services: ");
        // Each entry is prefixed with ", [", so the first one follows the label directly; two
        // entries give "pos: P, 2 services: , [a], [b]".
        for (int i=0;i<l;i++) sb.append(", [").append(services[i]).append("]");
        return sb.toString();
    }
	
	/* (non-Javadoc)
	 * @see com.valtevo.trax.shared.io.Serialisable#deserialize(com.valtevo.trax.shared.io.Serialisor)
	 */
	public void deserialize(Serialisor s) throws IOException {
		s.readPersonalServicesDeliverySynchronization(this);
		s.skipIntLenBytesOfNewerVersion();
	}

	/* (non-Javadoc)
	 * @see com.valtevo.trax.shared.io.Serialisable#serialize(com.valtevo.trax.shared.io.Serialisor)
	 */
	public void serialize(Serialisor s) throws IOException {
		s.writePersonalServicesDeliverySynchronization(this);
		s.writeZeroIntLenBytesForNewerVersion();
	}

	/* (non-Javadoc)
	 * @see com.valtevo.trax.shared.io.Serialisable#v1SkipAware()
	 */
	public void v1SkipAware() {}
	
	/**
	 * Fixed for this class, whatever services it holds.
	 */
	public byte getDeliveryType() {
	    return Constants.CONTENT_DELIVERY_TYPE_PERSONAL;
	}

	public PersonalServiceSynchronization[] getServices() {
		return services;
	}

	public void setServices(PersonalServiceSynchronization[] services) {
		this.services = services;
	}
}
