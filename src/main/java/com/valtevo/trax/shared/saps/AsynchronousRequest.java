package com.valtevo.trax.shared.saps;

import com.valtevo.trax.shared.io.Serialisor;

import java.io.IOException;

public abstract class AsynchronousRequest implements Request
{
	/**
	 * reserved, do not use '|' as an item name<br/>
	 */
	public static final String REQUESTID_SEPARATOR="|";
	
	/**
	 * reserved, do not use '*' as an item name<br/>
	 */
	public static final String REQUESTID_WILDCARD="*";
	
	private String id;
	private String handleId;
	
	public AsynchronousRequest(String id, String handleId)
	{
		super();
		this.id=id;
		this.handleId=handleId;
	}
	
	/**
	 * Leaves both ids null, so equals and hashCode throw until setId and setHandleId are called.
	 */
	protected AsynchronousRequest() {}
	
	@Override
	public String toString()
	{
		return "id: "+this.id+"; handleId: "+this.handleId;
	}
	
	public String getId(){return id;}
	
	public String getHandleId()
	{
		return handleId;
	}
	
	@Override
	public boolean equals(Object o)
	{
		// Only this object's ids must be set. Any o that is not an AsynchronousRequest with equal ids gives false.
		if(!idsSet())throw new RuntimeException("ids need to be set for that");
		if(!(o instanceof AsynchronousRequest))return false;
		AsynchronousRequest m=(AsynchronousRequest)o;
		return id.equals(m.id) && handleId.equals(m.handleId);
	}
	
	@Override
	public int hashCode()
	{
		if(!idsSet())throw new RuntimeException("ids need to be set for that");
		// Uses the same two ids as equals, so equal requests hash alike.
		return id.hashCode()*31+handleId.hashCode();
	}
	
	private boolean idsSet(){return id!=null && handleId!=null;}
	
	public abstract void visitRequest(
			BasicAsynchronousRequestVisitable visitable);
	
	public void setHandleId(String handleId)
	{
		this.handleId = handleId;
	}

	/**
	 * Changing either id alters hashCode, so ids must not change while the request sits in a hash
	 * collection.
	 */
	public void setId(String id)
	{
		this.id = id;
	}

	/**
	 * Base fields come first, then details; deserializeWithDetails reads them in this order.
	 */
	public void serializeWithDetails(Serialisor s) throws IOException
	{
		serialize(s);
		s.writeAsynchronousRequestDetails(this);
	}

	public void deserializeWithDetails(Serialisor s) throws IOException
	{
		deserialize(s);
		s.readAsynchronousRequestDetails(this);
	}

}
