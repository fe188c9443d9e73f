/*
 * One scope that a service offers, with a label and a byte code.
 */
package com.valtevo.me.client_modules.shared.gui.content;

public interface IScope 
{
	public String getScopeLabel();
	public byte getScopeCode();
}
