/*
 * A partnering program with a short ID, a name and two further display strings.
 */
package com.valtevo.me.client_modules.shared.gui.content;

public interface IPartneringProgram {
	public short getID();
	public String getName();
	public String getPointBubble();
	public String getMainDeckIndicator();
}
