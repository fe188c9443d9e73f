/*
 * Issues TraXHandles under string ids drawn from an ever-increasing int counter, with an optional
 * caller nonce appended, and keeps them in a Hashtable for lookup and removal. Creation loops
 * until it finds an id absent from the table, so ids stay unique even once the counter wraps.
 */
package com.valtevo.trax.shared.saps;

import java.util.Hashtable;

/**
 * creates, looks up and destroys {@link TraXHandle}s by their id
 */
public class HandleManager
{
	private Hashtable curHandles;
	private int handleId;
	
	public HandleManager()
	{
		curHandles=new Hashtable();
		handleId=0;
	}
	
	public synchronized TraXHandle createHandle()
	{
		String sHandleId;
		do
		{
			sHandleId= ""+(handleId++);
		}while(curHandles.containsKey(sHandleId));
		return addHandle(sHandleId);
	}
	
	public synchronized TraXHandle createHandle(String nonce)
	{
		String sHandleId;
		do
		{
			// Example: counter 7 and nonce "ab" give the id "7ab".
			sHandleId= ""+(handleId++)+nonce;
		}while(curHandles.containsKey(sHandleId));
		return addHandle(sHandleId);
	}
	
	private TraXHandle addHandle(String sHandleId)
	{
		TraXHandle res=new TraXHandle(sHandleId);
		curHandles.put(sHandleId, res);
		return res;
	}
	
	public synchronized void destroyHandle(String handleId)
	{
		curHandles.remove(handleId);
	}
	
	public TraXHandle lookupHandle(String handleId)
	{
		return (TraXHandle)curHandles.get(handleId);
	}
}
