/*
 * Holds a single text string and reports the text snippet type code. It also serves as the base
 * that RatingContentSnippet extends. Unlike the blocks and actions, its serialize and deserialize
 * write or read no version trailer. That lets a subclass append its own fields directly after the
 * text. clone builds a fresh instance by hand.
 */
package com.valtevo.me.shared.events;

import com.valtevo.me.shared.constants.PBConstants;
import com.valtevo.me.shared.io.PBSerialisor;

import java.io.IOException;

public class TextContentSnippet extends AContentSnippet {
	@Override
	public byte getContentSnippetType() {
		return PBConstants.CONTENT_SNIPPET_TEXT;
	}
	
	private String text;
	
	public String getText() {
		return text;
	}
	
	public void setText(String text) {
		this.text = text;
	}

	@Override
	public void deserialize(PBSerialisor s) throws IOException {
		// Nothing is skipped after the text, because a subclass reads its own fields immediately
		// after this call.
		s.readTextContentSnippet(this);	
	}

	@Override
	public void serialize(PBSerialisor s) throws IOException {
		s.writeTextContentSnippet(this);		
	}

	@Override
	public void v1SkipAware() {	}
	
	@Override
	public String toString() {
		return "TextContentSnippet [text=" + text + "]";
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((text == null) ? 0 : text.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing classes means a plain text snippet never equals a RatingContentSnippet, even
		// one with the same text.
		if (getClass() != obj.getClass())
			return false;
		TextContentSnippet other = (TextContentSnippet) obj;
		if (text == null) {
			if (other.text != null)
				return false;
		} else if (!text.equals(other.text))
			return false;
		return true;
	}
	
	@Override
	public Object clone() {
		// The new instance is created with new rather than super.clone, so each subclass has to
		// override clone to keep its own type and fields, as the rating snippet does.
		TextContentSnippet ret = new TextContentSnippet();
		ret.setText(text);
		return ret;
	}

}
