/*
 * Carries the text, icon and layout of an event and moves them through a PBSerialisor. The
 * serialisor reads or writes the four fields, and this class puts the version trailer after that
 * call. Equality and hashing use only headline, description and layout.
 */
package com.valtevo.me.shared.events;

import com.valtevo.me.shared.io.PBSerialisable;
import com.valtevo.me.shared.io.PBSerialisor;

import java.io.IOException;

/**
 * How an event shows: headline, description, icon URL and the layout byte (layout type 0 text or
 * 1 picture dominated, with the flags of PBConstants OR'd onto it). Written by
 * PBSerialisor.writeEventPresentation, then an empty short-length trailer for newer versions.
 */
public class EventPresentation implements PBSerialisable {

    private String headline;

    private String desc;

    private String iconUrl;

    /**
     * Holds the layout type together with the PBConstants flags OR'd onto it. hashCode adds it as
     * a signed byte, so a flag in the top bit adds a negative term (0x80 adds -128).
     */
    private byte layout;

    public EventPresentation() {
    }

    public EventPresentation(String headline, String desc) {
        this.headline = headline;
        this.desc = desc;
    }

    public String getHeadline() {
        return headline;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public byte getLayout() {
        return layout;
    }

    public void setLayout(byte layout) {
        this.layout = layout;
    }

    /**
     * The body has to be read before the trailer is skipped, because that is the order serialize
     * writes them in. Swapping the two steps would misread the stream.
     */
    public void deserialize(PBSerialisor s) throws IOException {
        s.readEventPresentation(this);
        s.getSerialisor().skipShortLenBytesOfNewerVersion();
    }

    /**
     * Writes the body, then a zero-length trailer, so deserialize, which skips that trailer, stops
     * exactly where this method stopped.
     */
    public void serialize(PBSerialisor s) throws IOException {
        s.writeEventPresentation(this);
        s.getSerialisor().writeZeroShortLenBytesForNewerVersion();
    }

    public void v1SkipAware() {
    }

    /**
     * Covers headline, description and layout; UserEvent.doDeepHash adds the icon URL.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((headline == null) ? 0 : headline.hashCode());
        result = prime * result + ((desc == null) ? 0 : desc.hashCode());
        result = prime * result + layout;
        return result;
    }

    /**
     * Leaves out iconUrl just as hashCode does, so two presentations that differ only in icon URL
     * are equal and have the same hash.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        EventPresentation other = (EventPresentation) obj;
        return layout == other.layout
                && (headline == null ? other.headline == null : headline.equals(other.headline))
                && (desc == null ? other.desc == null : desc.equals(other.desc));
    }
}
