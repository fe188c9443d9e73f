/*
 * Carries a review as a byte value on a byte maxValue scale, together with optional review text, a
 * provider logo URL and a stars image URL, and reports the review block type code. Serialization
 * goes through PBSerialisor with a trailing version marker: the write side adds a zero-length
 * trailer, and the read side skips whatever trailer a newer writer left behind. equals, hashCode
 * and toString all cover the same five fields.
 */
package com.valtevo.me.shared.events;

import com.valtevo.me.shared.constants.PBConstants;
import com.valtevo.me.shared.io.PBSerialisor;

import java.io.IOException;

public class ReviewContentBlock extends ContentBlock {

	/**
	 * maxValue and value are plain bytes that the setters accept unchanged, so the pair is kept
	 * exactly as given.
	 */
	private byte maxValue;
	private String reviewProviderLogoUrl = null;
	private String starsImageUrl = null;
	private String reviewText = null;
	private byte value;
	
	public ReviewContentBlock() {
	}
	
	/**
	 * This constructor leaves maxValue and value at 0; they have to be set separately.
	 */
	public ReviewContentBlock(String reviewProviderLogoUrl, String starsImageUrl, String reviewText) {
		this.reviewProviderLogoUrl = reviewProviderLogoUrl;
		this.starsImageUrl = starsImageUrl;
		this.reviewText = reviewText;
	}
	
	@Override
	public byte getContentBlockType() {
		return PBConstants.CONTENT_BLOCK_REVIEW;
	}

	public String getReviewProviderLogoUrl() {
		return reviewProviderLogoUrl;
	}

	public void setReviewProviderLogoUrl(String reviewProviderLogoUrl) {
		this.reviewProviderLogoUrl = reviewProviderLogoUrl;
	}

	public String getStarsImageUrl() {
		return starsImageUrl;
	}

	public void setStarsImageUrl(String starsImageUrl) {
		this.starsImageUrl = starsImageUrl;
	}

	public String getReviewText() {
		return reviewText;
	}

	public void setReviewText(String reviewText) {
		this.reviewText = reviewText;
	}

	@Override
	public void deserialize(PBSerialisor s) throws IOException {
		s.readReviewContentBlock(this);
		// Skips bytes that a newer version appended after the known fields, so that reading stays
		// aligned with the next object.
		s.getSerialisor().skipShortLenBytesOfNewerVersion();
	}

	@Override
	public void serialize(PBSerialisor s) throws IOException {
		s.writeReviewContentBlock(this);
		// Writes an empty trailer so that readers of any version skip zero bytes here.
		s.getSerialisor().writeZeroShortLenBytesForNewerVersion();
	}

	@Override
	public void v1SkipAware() {}
	
	public byte getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(byte maxValue) {
		this.maxValue = maxValue;
	}

	public byte getValue() {
		return value;
	}

	public void setValue(byte value) {
		this.value = value;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Each of the five fields is folded in with the multiplier 31. For example, with every
		// string null and both bytes 0, the result goes 1, 31, 961, 29791, 923521, 28629151.
		result = prime * result + maxValue;
		result = prime
				* result
				+ ((reviewProviderLogoUrl == null) ? 0 : reviewProviderLogoUrl
						.hashCode());
		result = prime * result
				+ ((reviewText == null) ? 0 : reviewText.hashCode());
		result = prime * result
				+ ((starsImageUrl == null) ? 0 : starsImageUrl.hashCode());
		result = prime * result + value;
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
		ReviewContentBlock other = (ReviewContentBlock) obj;
		if (maxValue != other.maxValue)
			return false;
		// Two nulls count as equal, while null against non-null does not; the same pattern is used
		// for the other two strings.
		if (reviewProviderLogoUrl == null) {
			if (other.reviewProviderLogoUrl != null)
				return false;
		} else if (!reviewProviderLogoUrl.equals(other.reviewProviderLogoUrl))
			return false;
		if (reviewText == null) {
			if (other.reviewText != null)
				return false;
		} else if (!reviewText.equals(other.reviewText))
			return false;
		if (starsImageUrl == null) {
			if (other.starsImageUrl != null)
				return false;
		} else if (!starsImageUrl.equals(other.starsImageUrl))
			return false;
		if (value != other.value)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "ReviewContentBlock [maxValue=" + maxValue + ", reviewProviderLogoUrl=" + reviewProviderLogoUrl
				+ ", reviewText=" + reviewText + ", starsImageUrl="
				+ starsImageUrl + ", value=" + value + "]";
	}

}
