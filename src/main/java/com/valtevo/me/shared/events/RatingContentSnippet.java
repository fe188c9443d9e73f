/*
 * Extends the plain text snippet with a one-byte rating and two optional URL strings, and reports
 * the rating snippet type code. Serialization runs in two stages: the inherited text is written or
 * read first through the parent method, then the rating-specific part through PBSerialisor. clone,
 * equals and hashCode all cover the text, the rating and both URLs, while toString shows only the
 * rating and the text.
 */
package com.valtevo.me.shared.events;

import com.valtevo.me.shared.constants.PBConstants;
import com.valtevo.me.shared.io.PBSerialisor;

import java.io.IOException;

public class RatingContentSnippet extends TextContentSnippet {
	
	@Override
	public byte getContentSnippetType() {
		return PBConstants.CONTENT_SNIPPET_RATING;
	}

	@Override
	public void deserialize(PBSerialisor s) throws IOException {
		// The parent text must be read before the rating part because serialize writes it in that
		// order; swapping the two calls would misalign the stream.
		super.deserialize(s);
		s.readRatingContentSnippet(this);
	}

	@Override
	public void serialize(PBSerialisor s) throws IOException {
		super.serialize(s);
		s.writeRatingContentSnippet(this);	
	}

	@Override
	public void v1SkipAware() {}
	
	private byte rating;
	private String reviewProviderLogoUrl = null;
	private String starsImageUrl = null;

	public void setRating(byte rating) {
		this.rating = rating;
	}
	
	public byte getRating() {
		return rating;
	}
	
	@Override
	public String toString() {
		// The URLs are left out here, so two snippets that are not equal can print the same
		// string.
		return "RatingContentSnippet [rating=" + rating + ", text=" + getText() + "]";
	}

	@Override
	public Object clone() {
		RatingContentSnippet ret = new RatingContentSnippet();
		ret.setRating(rating);
		ret.setText(getText());
		ret.setReviewProviderLogoUrl(getReviewProviderLogoUrl());
		ret.setStarsImageUrl(getStarsImageUrl());
		return ret;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Starting from the parent hash folds the text in, so snippets that equals treats as equal
		// also hash equally.
		int result = super.hashCode();
		result = prime * result + getRating();
		result = prime * result
				+ ((reviewProviderLogoUrl == null) ? 0 : reviewProviderLogoUrl.hashCode());
		result = prime * result + ((starsImageUrl == null) ? 0 : starsImageUrl.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// The parent check already rejects null and a different text, so obj is known to be
		// non-null from here on.
		if (!super.equals(obj)) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		RatingContentSnippet other = (RatingContentSnippet) obj;
		if (getRating() != other.getRating()) {
			return false;
		}
		if (starsImageUrl == null) {
			if (other.starsImageUrl != null) {
				return false;
			}
		} else if (!starsImageUrl.equals(other.starsImageUrl)) {
			return false;
		}
		if (reviewProviderLogoUrl == null) {
			if (other.reviewProviderLogoUrl != null) {
				return false;
			}
		} else if (!reviewProviderLogoUrl.equals(other.reviewProviderLogoUrl)) {
			return false;
		}
		return true;
	}

	public void setReviewProviderLogoUrl(String reviewProviderLogoUrl) {
		this.reviewProviderLogoUrl = reviewProviderLogoUrl;
	}

	public String getReviewProviderLogoUrl() {
		return reviewProviderLogoUrl;
	}

	public void setStarsImageUrl(String starsImageUrl) {
		this.starsImageUrl = starsImageUrl;
	}

	public String getStarsImageUrl() {
		return starsImageUrl;
	}

}
