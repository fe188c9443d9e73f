/*
 * Target that holds a single target string, readable and writable.
 */
package com.valtevo.trax.shared.saps;

public interface SingleTarget
{
	public String getMT();
	
	public void setMT(String mt);
}
