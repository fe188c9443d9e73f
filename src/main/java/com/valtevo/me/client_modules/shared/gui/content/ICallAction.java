/*
 * An action that adds one member, the number string to call.
 */
package com.valtevo.me.client_modules.shared.gui.content;

public interface ICallAction extends IAction {

	String getNumber();
}
