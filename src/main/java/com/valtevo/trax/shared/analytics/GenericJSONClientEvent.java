/*
 * Event carrying a free-form JSON string that is handled as opaque text, with no parsing here. The
 * string takes part in hashing, equality and the type-specific info. Its wire format is the base
 * fields, then the JSON, then an empty trailer.
 */
package com.valtevo.trax.shared.analytics;

import com.valtevo.trax.shared.io.Serialisor;

import java.io.IOException;

public class GenericJSONClientEvent extends ClientEvent {

	private String jsonData;
	
	public GenericJSONClientEvent() {
		super();
		this.eventType = ClientEventConstants.GENERIC_JSON_EVENT_TYPE;
	}

	/**
	 * Chains to the no-arg constructor so the generic JSON event type is set before the payload is
	 * stored.
	 */
	public GenericJSONClientEvent(String jsonData) {
		this();
		this.jsonData = jsonData;
	}

	public String getJsonData() {
		return jsonData;
	}

	public void setJsonData(String jsonData) {
		this.jsonData = jsonData;
	}

	

	public String toString() {
		// Labels the event "GenericStringClientEvent" and prints the payload as "null" when unset.
		return "GenericStringClientEvent (" + jsonData + ")";
	}


	public void serialize(Serialisor s) throws IOException {
		super.serialize(s);
		// The JSON goes after the base fields, and deserialize reads it back at the same point.
		s.writeGenericJSONClientEvent(this);
		
		//forwards version compatibility
		s.writeZeroShortLenBytesForNewerVersion();
	}


	public void deserialize(Serialisor s) throws IOException {
		super.deserialize(s);
		s.readGenericJSONClientEvent(this);
		s.skipShortLenBytesOfNewerVersion();
	}

	
	public void v1SkipAware() {
	}
	
	public String getTypeSpecificInfo() {
		StringBuffer sb = new StringBuffer();
		sb.append(super.getTypeSpecificInfo()).append("#").append(jsonData);
		
		return sb.toString();
	}

	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// A null payload contributes 0 to the hash.
		result = prime * result + ((jsonData == null) ? 0 : jsonData.hashCode());
		return result;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		GenericJSONClientEvent other = (GenericJSONClientEvent) obj;
		// Two null payloads count as equal; a null payload never equals a set one.
		if (jsonData == null) {
			if (other.jsonData != null)
				return false;
		} else if (!jsonData.equals(other.jsonData))
			return false;
		return true;
	}
	
	
}
