/*
 * A content block that carries one text string; the text-and-pictures block builds on it.
 */
package com.valtevo.me.client_modules.shared.gui.content;

public interface ITextContentBlock extends IContentBlock {

	String getText();
}
