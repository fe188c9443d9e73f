/*
 * A marker content block type that adds no members to the base contract.
 */
package com.valtevo.me.client_modules.shared.gui.content;

public interface ICallContentBlock extends IContentBlock {

}
