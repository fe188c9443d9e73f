/*
 * Normal channel tied to a service id. It reports its own channel type and adds its values to the
 * serialised form after everything the normal channel reads or writes.
 */
package com.valtevo.trax.client.content.personal;

import com.valtevo.trax.client.content.Channel;
import com.valtevo.trax.client.content.NormalChannel;
import com.valtevo.trax.client.io.ClientSerialisor;

import java.io.IOException;

public class PersonalServiceChannel extends NormalChannel {
	private long serviceId;

	public PersonalServiceChannel(int sourceOfSynch, long serviceId) {
		super(sourceOfSynch);
		this.serviceId = serviceId;
	}

	public PersonalServiceChannel() {
		super();
	}

	public byte getChannelType() {
		return Channel.CHANNEL_TYPE_PERSONAL_SERVICE;
	}

	public long getServiceId() {
		return serviceId;
	}

	public void setServiceId(long serviceId) {
		this.serviceId = serviceId;
	}

	/**
	 * Runs after super.deserialize, which has already skipped the normal channel's trailing block,
	 * so this class's values follow that block. serialize keeps the same order.
	 */
	public void deserialize(ClientSerialisor s) throws IOException {
		super.deserialize(s);
		s.readPersonalServiceChannel(this);
	}

	public void serialize(ClientSerialisor s) throws IOException {
		super.serialize(s);
		s.writePersonalServiceChannel(this);
	}
}
