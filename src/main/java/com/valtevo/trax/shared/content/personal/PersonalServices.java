/*
 * Wraps an array of PersonalService entries so the list can be sent as one unit. serialize passes
 * the whole object to the Serialisor and appends an empty int-length block, and deserialize reads
 * it back and skips an int-length block.
 */
package com.valtevo.trax.shared.content.personal;

import com.valtevo.trax.shared.io.Serialisable;
import com.valtevo.trax.shared.io.Serialisor;

import java.io.IOException;

public class PersonalServices implements Serialisable {
	private PersonalService[] services;

    public PersonalServices(PersonalService[] services) {
        super();
        this.services = services;
    }

    public PersonalServices() {
        super();
    }

    /* (non-Javadoc)
	 * @see com.valtevo.trax.shared.io.Serialisable#deserialize(com.valtevo.trax.shared.io.Serialisor)
	 */
	public void deserialize(Serialisor s) throws IOException {
		s.readPersonalServices(this);
		s.skipIntLenBytesOfNewerVersion();
	}

	/* (non-Javadoc)
	 * @see com.valtevo.trax.shared.io.Serialisable#serialize(com.valtevo.trax.shared.io.Serialisor)
	 */
	public void serialize(Serialisor s) throws IOException {
		s.writePersonalServices(this);
		s.writeZeroIntLenBytesForNewerVersion();
	}

	/* (non-Javadoc)
	 * @see com.valtevo.trax.shared.io.Serialisable#v1SkipAware()
	 */
	public void v1SkipAware() {}

	public PersonalService[] getServices() {
		return services;
	}

	public void setServices(PersonalService[] services) {
		this.services = services;
	}

	public String toString() {
		final StringBuffer sb = new StringBuffer();
		// Requires services to be set, since its length is read. Entries are joined by newlines,
		// with none before the first, and an empty array gives an empty string.
		for(int i=0,l=services.length;i<l;i++) {
            final PersonalService ps = services[i];
            if (sb.length() > 0) sb.append("\n");
            sb.append(ps.toString());
		}
		return sb.toString();
	}
}
