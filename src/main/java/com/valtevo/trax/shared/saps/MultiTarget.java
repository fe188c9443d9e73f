/*
 * Target that holds an array of target strings and can copy itself with another array.
 */
package com.valtevo.trax.shared.saps;

public interface MultiTarget
{
	public String[] getMTs();
	
	public void setMTs(String[] mts);
	
	public MultiTarget copyFlat(String[] mts);
}
