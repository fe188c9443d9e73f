/*
 * Presents a referenced slice of a push event's description as a picture-dominated content block.
 * The description is built lazily on the first getDescription call. The event's HTML description
 * is converted to plain text, and the character spans given by the wrapped reference block's start
 * and stop indices are joined together; without indices the whole text is used. The icon URL is
 * read straight from the event, and both serialize and deserialize throw, so instances can't be
 * written out or read back.
 */
package com.valtevo.me.client_modules.shared.content_aloqame;

import com.valtevo.me.client_modules.shared.gui.Utilities;
import com.valtevo.me.shared.events.PictureDominatedContentBlock;
import com.valtevo.me.shared.events.ReferenceContentBlock;
import com.valtevo.me.shared.io.PBSerialisor;

import java.io.IOException;

public class ReferenceTranslatorPictureDominatedContentBlock extends PictureDominatedContentBlock {
	private final PushEvent sourceEvent;
	private final ReferenceContentBlock encapsulatedBlock;
	private boolean parsed = false;
	
	public ReferenceTranslatorPictureDominatedContentBlock(PushEvent sourceEvent, ReferenceContentBlock encapsulatedBlock) {
		super();
		this.sourceEvent = sourceEvent;
		this.encapsulatedBlock = encapsulatedBlock;
	}

	private void parse() {
		short[] starts = encapsulatedBlock.getStartIndices();
		short[] stops = encapsulatedBlock.getStopIndices();
		if(starts == null || stops == null || starts.length < 1 || stops.length < 1) {
			setDescription(Utilities.html2unicode(sourceEvent.getPresentation().getDesc()));
		} else {
			String basicTxt = Utilities.html2unicode(sourceEvent.getPresentation().getDesc());
			int basicTxtLength = basicTxt.length();
			StringBuffer descriptionCollector = new StringBuffer();
			// Indices beyond the shorter of the two arrays have no partner and are ignored.
			int l = Math.min(starts.length, stops.length);
			for(int i=0; i<l; i++) {
				// Example: for text "Hello world" (length 11), starts {0,6} and stops {5,20} give
				// spans 0–5 and 6–11 and yield "Helloworld"; spans with a negative start or no
				// length are skipped.
				int start = Math.min(basicTxtLength, starts[i]);
				int stop = Math.min(basicTxtLength, stops[i]);
				if(stop > start && start >= 0 && stop >= 0)
					descriptionCollector.append(basicTxt.substring(start, stop));
			}
			setDescription(descriptionCollector.toString());
		}
		parsed = true;
	}
	
	@Override
	public String getDescription() {
		// Parsing happens once; later calls return the description already stored in the
		// superclass.
		if(!parsed)
			parse();
		return super.getDescription();
	}
	
	@Override
	public String getIconUrl() {
		return sourceEvent.getPresentation().getIconUrl();
	}
	
	@Override
	public void deserialize(PBSerialisor s) throws IOException {
		throw new RuntimeException("Tried to deserialize a ReferenceTranslatorContentBlock!");
	}
	
	@Override
	public void serialize(PBSerialisor s) throws IOException {
		throw new RuntimeException("Tried to serialize a ReferenceTranslatorContentBlock!");
	}
	
	@Override
	public void v1SkipAware() {
		
	}
	
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((encapsulatedBlock == null) ? 0 : encapsulatedBlock.hashCode());
        result = prime * result + ((sourceEvent != null) ? sourceEvent.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj) return true;
        // Two instances are equal only when they are equal by the superclass and also share an
        // equal source event and wrapped block, which matches the fields mixed into hashCode.
        if(!super.equals(obj)) return false;
        if(getClass() != obj.getClass()) return false;
        ReferenceTranslatorPictureDominatedContentBlock other = (ReferenceTranslatorPictureDominatedContentBlock) obj;
        if(encapsulatedBlock == null) {
            if(other.encapsulatedBlock != null) return false;
        } else if(!encapsulatedBlock.equals(other.encapsulatedBlock)) return false;
        if(sourceEvent == null) {
            if(other.sourceEvent != null) return false;
        } else if(!sourceEvent.equals(other.sourceEvent)) return false;
        return true;
    }	
}
