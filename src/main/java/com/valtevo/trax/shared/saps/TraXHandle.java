/*
 * Pairs a handle id with an App_SAP_TraXAPI that is attached afterwards. Equality and hash use
 * only the id.
 */
package com.valtevo.trax.shared.saps;

public class TraXHandle
{
	private App_SAP_TraXAPI app;
	private String id;
	
	public String getId()
	{
		return id;
	}
	
	protected TraXHandle(String id)
	{
		this.id=id;
	}
	
	public void setApp(App_SAP_TraXAPI app)
	{
		this.app=app;
	}
	
	public App_SAP_TraXAPI getApp()
	{
		return this.app;
	}
	
	public boolean equals(Object o)
	{
		return id.equals(((TraXHandle)o).getId());
	}
	
	public int hashCode()
	{
		return id.hashCode();
	}
}
