package com.valtevo.trax.client.lruqueue;

import com.valtevo.trax.client.io.ClientSerialisableWithContainedInstancesOfFlexibleType;
import com.valtevo.trax.client.io.ClientSerialisor;
import com.valtevo.trax.client.io.IClientSerialisablePrototypeFactory;

import java.io.IOException;

public class SerialisableLruQueue extends LruQueue implements
        ClientSerialisableWithContainedInstancesOfFlexibleType {
    
    private IClientSerialisablePrototypeFactory prototypeFactory;
    
    /**
     * @param prototypeFactory Factory of the serialisable data held in this queue
     */
    public SerialisableLruQueue(int maxSize,
            IClientSerialisablePrototypeFactory prototypeFactory) {
        super(maxSize);
        
        this.prototypeFactory = prototypeFactory;
    }
    
    /**
     * @param prototypeFactory Factory of the serialisable data held in this queue
     */
    public SerialisableLruQueue(IClientSerialisablePrototypeFactory prototypeFactory) {
        super();
        
        this.prototypeFactory = prototypeFactory;
    }
    
    @Override
    public void deserialize(ClientSerialisor serialisor) throws IOException {
        // The skip must follow the read, mirroring serialize, so bytes a newer version appended
        // after the queue are consumed.
        serialisor.readLRUQueue(this);
        serialisor.getSerialisor().skipIntLenBytesOfNewerVersion();
    }
    
    @Override
    public void serialize(ClientSerialisor serialisor) throws IOException {
        // A zero-length trailer is written so that readers which skip newer-version bytes stay
        // aligned.
        serialisor.writeLRUQueue(this);
        serialisor.getSerialisor().writeZeroIntLenBytesForNewerVersion();
    }
    
    /**
     * Empty because serialize and deserialize handle the newer-version block themselves.
     */
    @Override
    public void v1SkipAware() {
        // nothing to do because we take full responsibility for skipping newer versions
    }
    
    @Override
    public IClientSerialisablePrototypeFactory getPrototypeFactory() {
        return this.prototypeFactory;
    }
    
}
