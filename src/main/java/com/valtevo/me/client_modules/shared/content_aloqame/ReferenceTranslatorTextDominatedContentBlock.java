/*
 * Text-dominated counterpart of the picture block. It lazily turns the wrapped reference block's
 * index pairs into a plain-text excerpt of the source event's description. The HTML description is
 * converted once, the spans are concatenated, and the result is cached through setDescription.
 * Writing out and reading back are refused by throwing.
 */
package com.valtevo.me.client_modules.shared.content_aloqame;

import com.valtevo.me.client_modules.shared.gui.Utilities;
import com.valtevo.me.shared.events.ReferenceContentBlock;
import com.valtevo.me.shared.events.TextDominatedContentBlock;
import com.valtevo.me.shared.io.PBSerialisor;

import java.io.IOException;

public class ReferenceTranslatorTextDominatedContentBlock extends TextDominatedContentBlock {
	private final PushEvent sourceEvent;
	private final ReferenceContentBlock encapsulatedBlock;
	private boolean parsed = false;
	
	public ReferenceTranslatorTextDominatedContentBlock(PushEvent sourceEvent, ReferenceContentBlock encapsulatedBlock) {
		super();
		this.sourceEvent = sourceEvent;
		this.encapsulatedBlock = encapsulatedBlock;
	}

	private void parse() {
		String parsedDesc;
		short[] starts = encapsulatedBlock.getStartIndices();
		short[] stops = encapsulatedBlock.getStopIndices();
		if(starts == null || stops == null || starts.length < 1 || stops.length < 1) {
			parsedDesc = Utilities.html2unicode(sourceEvent.getPresentation().getDesc());
		} else {
			String basicTxt = Utilities.html2unicode(sourceEvent.getPresentation().getDesc());
			int basicTxtLength = basicTxt.length();
			StringBuffer descriptionCollector = new StringBuffer();
			// Pairs are formed by position; surplus entries in the longer array are dropped.
			int l = Math.min(starts.length, stops.length);
			for(int i=0; i<l; i++) {
				// Both ends are clamped to the text length. With text "abcdef", the pair (2,99)
				// becomes (2,6) and yields "cdef", while (4,4) or (-1,3) adds nothing.
				int start = Math.min(basicTxtLength, starts[i]);
				int stop = Math.min(basicTxtLength, stops[i]);
				if(stop > start && start >= 0 && stop >= 0)
					descriptionCollector.append(basicTxt.substring(start, stop));
			}
			parsedDesc = descriptionCollector.toString();
		}
		// A single setDescription call covers both branches, so the parsed flag is set only after
		// the description is in place.
		setDescription(parsedDesc);
		parsed = true;
	}
	
	@Override
	public String getDescription() {
		// The first call triggers parsing; after that the stored result is returned unchanged.
		if(!parsed)
			parse();
		return super.getDescription();
	}
	
	@Override
	public void v1SkipAware() {
		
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
        // Superclass equality is checked first, then the exact class, then the source event and
        // the wrapped block, each of which may be null on both sides.
        if(!super.equals(obj)) return false;
        if(getClass() != obj.getClass()) return false;
        ReferenceTranslatorTextDominatedContentBlock other = (ReferenceTranslatorTextDominatedContentBlock) obj;
        if(encapsulatedBlock == null) {
            if(other.encapsulatedBlock != null) return false;
        } else if(!encapsulatedBlock.equals(other.encapsulatedBlock)) return false;
        if(sourceEvent == null) {
            if(other.sourceEvent != null) return false;
        } else if(!sourceEvent.equals(other.sourceEvent)) return false;
        return true;
    }	
}
