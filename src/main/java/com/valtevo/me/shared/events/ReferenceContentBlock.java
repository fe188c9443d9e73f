/*
 * Marks ranges in a text as two parallel short arrays of start and stop character positions, and
 * reports the reference block type code. Reading and writing go through PBSerialisor and are each
 * followed by a version trailer, so a block stream stays aligned across newer writers. equals and
 * hashCode compare the array contents, not the array identities.
 */
package com.valtevo.me.shared.events;

import com.valtevo.me.shared.constants.PBConstants;
import com.valtevo.me.shared.io.PBSerialisor;
import com.valtevo.trax.shared.threadpool.ReusableObjects;
import com.valtevo.trax.shared.util.ArraysHelper;

import java.io.IOException;

public class ReferenceContentBlock extends ContentBlock {

	/**
	 * Both arrays are stored by reference as given; a caller that changes an array afterwards
	 * changes this block.
	 */
	private short[] startIndices; // an index of 0 denotes the first character of the text
	private short[] stopIndices; // an index of 0 denotes the first character of the text
	
	public ReferenceContentBlock() {
		// Both fields start out pointing at the same ReusableObjects dummy array instance, so it
		// should be replaced through the setters rather than written into.
		this(ReusableObjects.shortArrayDummy, ReusableObjects.shortArrayDummy);
	}
	
	public ReferenceContentBlock(short[] startIndices, short[] stopIndices) {
		this.startIndices = startIndices;
		this.stopIndices = stopIndices;
	}

	@Override
	public byte getContentBlockType() {
		return PBConstants.CONTENT_BLOCK_REFERENCE;
	}
	
	@Override
	public void deserialize(PBSerialisor s) throws IOException {
		s.readReferenceContentBlock(this);
		// Skips any length-prefixed bytes that a newer writer appended after the known fields, so
		// the next object starts at the right place.
		s.getSerialisor().skipShortLenBytesOfNewerVersion();
	}

	@Override
	public void serialize(PBSerialisor s) throws IOException {
		s.writeReferenceContentBlock(this);
		// Writes a zero length so that a reader calling skipShortLenBytesOfNewerVersion finds
		// nothing extra to skip.
		s.getSerialisor().writeZeroShortLenBytesForNewerVersion();
	}

	@Override
	public void v1SkipAware() {}
	
	public short[] getStartIndices() {
		return startIndices;
	}

	public void setStartIndices(short[] startIndices) {
		this.startIndices = startIndices;
	}

	public short[] getStopIndices() {
		return stopIndices;
	}

	public void setStopIndices(short[] stopIndices) {
		this.stopIndices = stopIndices;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The hash is built from the array contents through ArraysHelper, which matches the
		// content comparison in equals.
		result = prime * result + ArraysHelper.hashCode(startIndices);
		result = prime * result + ArraysHelper.hashCode(stopIndices);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ReferenceContentBlock other = (ReferenceContentBlock) obj;
		if (!ArraysHelper.equals(startIndices, other.startIndices))
			return false;
		if (!ArraysHelper.equals(stopIndices, other.stopIndices))
			return false;
		return true;
	}

}
