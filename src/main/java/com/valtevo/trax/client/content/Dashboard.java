/*
 * Holds the dashboard's field list and the last applied transaction ID. Field deltas are merged
 * through a ClientFieldListMerger, and serialization goes through ClientSerialisor with a trailing
 * zero-length block for newer versions.
 */
package com.valtevo.trax.client.content;

import com.valtevo.trax.client.io.ClientSerialisable;
import com.valtevo.trax.client.io.ClientSerialisor;
import com.valtevo.trax.shared.fields.FieldList;

import java.io.IOException;

public class Dashboard implements ClientSerialisable{

	private FieldList fields;
    /**
     * Stays 0 until set by the constructor, mergeUpdate or setLastTransactionId.
     */
    private int lastTransactionId = 0;
    private ClientFieldListMerger fieldListMerger = new ClientFieldListMerger();
    
	public Dashboard() {
	}

	public Dashboard(FieldList fields, int lastTransactionId) {
		super();
		this.fields = fields;
		this.lastTransactionId = lastTransactionId;
	}
        
        public void mergeUpdate(FieldList delta, int transactionId){
            // Replaces fields with the merged result and records transactionId without checking it
            // against the previous one.
            fields = fieldListMerger.mergeFields(fields, delta);
		this.lastTransactionId = transactionId;
        }

	public FieldList getFields() {
		return fields;
	}

	public void setFields(FieldList fields) {
		this.fields = fields;
	}

	public int getLastTransactionId() {
		return lastTransactionId;
	}

	@Override
	public void deserialize(ClientSerialisor ser) throws IOException {
		ser.readDashboard(this);
		// Skips any trailing bytes a newer version wrote, so reading stays aligned with the next
		// object in the stream.
		ser.getSerialisor().skipIntLenBytesOfNewerVersion();
	}

	@Override
	public void serialize(ClientSerialisor ser) throws IOException {
		ser.writeDashboard(this);
		// Writes an empty newer-version block so that readers which skip such blocks stay aligned.
		ser.getSerialisor().writeZeroIntLenBytesForNewerVersion();
	}

	@Override
	public void v1SkipAware() {}

	public void setLastTransactionId(int lastTransactionId) {
		this.lastTransactionId = lastTransactionId;
	}
	
	@Override
	public String toString() {
		return "lastTransactionId="+lastTransactionId+", fieldLen="+
			((fields==null || fields.getFields()==null)?0:fields.getFields().length);
	}

}
