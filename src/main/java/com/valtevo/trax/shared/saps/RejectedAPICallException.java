/*
 * Unchecked exception that carries a byte error code and its explanation, with the message built
 * as "code: explanation". The one-argument constructor takes the explanation from Constants by
 * code.
 */
package com.valtevo.trax.shared.saps;

import com.valtevo.trax.shared.constants.Constants;

public class RejectedAPICallException extends RuntimeException
{
	/**
	 * SUID
	 */
	private static final long serialVersionUID = 1L;
	private byte code;
	private String explain;

	public RejectedAPICallException(byte code, String explain) 
	{
		super(""+code+": "+explain);
		this.code=code;
		this.explain=explain;
	}

	public RejectedAPICallException(byte stdcode) 
	{
		// Example: code 5 gives the message "5: " followed by Constants.getErrorString(5).
		super(""+stdcode+": "+Constants.getErrorString(stdcode));
		this.code=stdcode;
		this.explain=Constants.getErrorString(stdcode);
	}
	
	public byte getCode()
	{
		return this.code;
	}
	
	public String getExplain()
	{
		return this.explain;
	}
	
	@Override
	public String toString()
	{
		return super.toString()+", code="+code+", explain="+explain;
	}
}
