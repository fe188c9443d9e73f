/*
 * Holds the description and picture URL of a picture-led content block and hands them to
 * PBSerialisor for reading and writing, with the version trailer after each call. The cropping
 * flag lives only on this object. It is not passed to serialisation and is left out of equality
 * and hashing, so a newly built block starts with cropping allowed.
 */
package com.valtevo.me.shared.events;

import com.valtevo.me.shared.constants.PBConstants;
import com.valtevo.me.shared.io.PBSerialisor;

import java.io.IOException;

/**
 * Content block type 3: a description with a picture. Whether the picture may be cropped is local
 * state, never serialised; cropping is allowed unless it is switched off.
 */
public class PictureDominatedContentBlock extends ContentBlock {

    private String description = null;

    private String iconUrl = null;

    /**
     * Starts as true, so cropping stays allowed until setAllowImageCropping(false) is called.
     */
    private boolean allowImageCropping = true;

    public PictureDominatedContentBlock() {
    }

    public PictureDominatedContentBlock(String description, String iconUrl) {
        this.description = description;
        this.iconUrl = iconUrl;
    }

    @Override
    public byte getContentBlockType() {
        // Reports the PBConstants tag for this kind of block.
        return PBConstants.CONTENT_BLOCK_PICTURE_DOMINATED;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIconUrl() {
        return this.iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public boolean isImageCroppingAllowed() {
        return allowImageCropping;
    }

    public void setAllowImageCropping(boolean allowImageCropping) {
        this.allowImageCropping = allowImageCropping;
    }

    @Override
    public void deserialize(PBSerialisor s) throws IOException {
        // Reads the body and then skips the trailer, the same order in which serialize writes
        // them.
        s.readPictureDominatedContentBlock(this);
        s.getSerialisor().skipShortLenBytesOfNewerVersion();
    }

    @Override
    public void serialize(PBSerialisor s) throws IOException {
        s.writePictureDominatedContentBlock(this);
        s.getSerialisor().writeZeroShortLenBytesForNewerVersion();
    }

    @Override
    public void v1SkipAware() {
    }

    /**
     * Built from description and iconUrl with the usual multiplier 31. With both null the result
     * is 31*(31*1+0)+0 = 961.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.description == null) ? 0 : this.description.hashCode());
        result = prime * result + ((this.iconUrl == null) ? 0 : this.iconUrl.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        PictureDominatedContentBlock other = (PictureDominatedContentBlock) obj;
        // Compares description and iconUrl with null-safe checks, so two blocks that differ only
        // in the cropping flag are equal.
        return (description == null ? other.description == null : description.equals(other.description))
                && (iconUrl == null ? other.iconUrl == null : iconUrl.equals(other.iconUrl));
    }
}
