package com.valtevo.me.client_modules.shared.gui.content;

/**
 * URL action that also carries an index.
 */
public interface IUrlAction extends IAction {

	String getUrl();

	/**
	 * @return the index of the action
	 */
	int getActionIndex();
}
