/*
 * Represents a user event as an Item with four handler actions, a presentation, an anchor, flags,
 * sorting indices, optional content parts and opaque extension bytes. equals compares nearly every
 * field and also checks a lazily computed deep hash. Each setter for a field that doDeepHash reads
 * clears that cached hash through invalidateDeepHash, so deepHash() rebuilds it on the next call.
 * serialize first has the serialisor write Item's fields and then appends three parts: an
 * int-length content part, a short-length extension part and an empty trailer. deserialize must
 * read these in the same order.
 */
package com.valtevo.me.shared.events;

import com.valtevo.me.shared.constants.PBConstants;
import com.valtevo.me.shared.io.PBSerialisableV3;
import com.valtevo.me.shared.io.PBSerialisor;
import com.valtevo.trax.shared.io.Util;
import com.valtevo.trax.shared.saps.Item;
import com.valtevo.trax.shared.util.ArraysHelper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

public class UserEvent extends Item implements PBSerialisableV3  {

    /**
     * The four handler actions. The no-arg constructor sets each one to NoAction.noActionDummy.
     * The full constructor stores the given references as they are, so they can be null, and
     * equals, doDeepHash and toString all check for null.
     */
    private Action onReceive;
    private Action onShowDetails;
    private Action onExecute;
    private Action onDelete;

    private boolean easterEgg = false;
    private EventPresentation presentation;

    /**
     * Each new instance gets its own PointAnchor, but setAnchor and the full constructor can
     * replace it with null.
     */
    private PointAnchor anchor = new PointAnchor();

    private String accessTokenWithResolver = null;

    /**
     * Opaque bytes carried in the short-length part of the serialized form; they take no part in
     * equals or in either hash.
     */
    private byte[] extensionData;

    /**
     * equals and doDeepHash treat a null array and an empty array alike.
     */
    private float[] additionalSortingIndices;

    private byte eventType = PBConstants.EVENT_TYPE_DEFAULT;

    // cached result of doDeepHash(), Integer.MIN_VALUE when it has to be recomputed
    private int deepHash = Integer.MIN_VALUE;

    /**
     * Both content fields travel in the int-length part and feed neither hash, so their setters do
     * not reset the cached deep hash.
     */
    private ContentBlockList contentBlockList;
    private AContentSnippet contentSnippet;

    public UserEvent() {
        onReceive = onShowDetails = onExecute = onDelete = NoAction.noActionDummy;
    }

    /**
     * Sets the id through Item. The extension data, sorting indices, event type and content fields
     * keep their defaults.
     */
    public UserEvent(String id, boolean easterEgg, Action onReceive, Action onShowDetails,
                     Action onExecute, Action onDelete, Date lifeTimeEnd,
                     EventPresentation presentation, PointAnchor anchor) {
        super(id);
        this.easterEgg = easterEgg;
        this.onReceive = onReceive;
        this.onShowDetails = onShowDetails;
        this.onExecute = onExecute;
        this.onDelete = onDelete;
        this.presentation = presentation;
        this.anchor = anchor;
    }

    public float[] getAdditionalSortingIndices() {
        return additionalSortingIndices;
    }

    /**
     * This setter, every other setter for a field that doDeepHash reads, and setEventType clear
     * the cached value so that the next deepHash() recomputes it.
     */
    public void setAdditionalSortingIndices(float[] additionalSortingIndices) {
        this.additionalSortingIndices = additionalSortingIndices;
        invalidateDeepHash();
    }

    public ContentBlockList getContentBlockList() {
        return contentBlockList;
    }

    public void setContentBlockList(ContentBlockList contentBlockList) {
        this.contentBlockList = contentBlockList;
    }

    public void setExtensionData(byte[] extensionData) {
        this.extensionData = extensionData;
    }

    public byte[] getExtensionData() {
        return extensionData;
    }


    @Override
    public void v1SkipAware() {
    }

    @Override
    public void v2SkipAware() {
    }

    @Override
    public void v3SkipAware() {
    }

    public EventPresentation getPresentation() {
        return presentation;
    }

    public void setPresentation(EventPresentation presentation) {
        this.presentation = presentation;
        invalidateDeepHash();
    }

    public PointAnchor getAnchor() {
        return anchor;
    }

    public void setAnchor(PointAnchor anchor) {
        this.anchor = anchor;
        invalidateDeepHash();
    }

    public String getAccesTokenWithResolver() {
        return accessTokenWithResolver;
    }

    public void setAccesTokenWithResolver(String accesTokenWithResolver) {
        this.accessTokenWithResolver = accesTokenWithResolver;
    }

    public byte getEventType() {
        return eventType;
    }

    public void setEventType(byte eventType) {
        this.eventType = eventType;
        invalidateDeepHash();
    }


    public Action getOnDelete() {
        return onDelete;
    }

    /**
     * setAction only clears the cached deep hash. Because the hash is rebuilt lazily, clearing it
     * before the assignment works just as well as clearing it after.
     */
    public void setOnDelete(Action onDelete) {
        setAction(onDelete);
        this.onDelete = onDelete;
    }

    public Action getOnExecute() {
        return onExecute;
    }

    public void setOnExecute(Action onExecute) {
        setAction(onExecute);
        this.onExecute = onExecute;
        invalidateDeepHash();

    }

    public Action getOnReceive() {
        return onReceive;
    }

    public void setOnReceive(Action onReceive) {
        setAction(onReceive);
        this.onReceive = onReceive;
        invalidateDeepHash();
    }

    public Action getOnShowDetails() {
        return onShowDetails;
    }

    public void setOnShowDetails(Action onShowDetails) {
        setAction(onShowDetails);
        this.onShowDetails = onShowDetails;
        invalidateDeepHash();
    }

    /**
     * The argument is not read; each call only clears the cached deep hash.
     */
    private void setAction(Action onX) {
        invalidateDeepHash();
    }


    @Override
    public String toString() {
        // Only onExecute and onReceive are listed among the actions, and a null anchor leaves the
        // position text empty.
        String pos = "";
        if (anchor != null) {
            pos = ", " + anchor.toString();
        }
        String actions = "";
        if (onExecute != null) {
            actions += "\n  onExecute: " + onExecute.toString();
        }
        if (onReceive != null) {
            actions += "\n  onReceive: " + onReceive.toString();
        }
        String contentBlocksT = "ContentBlockList: " + ((contentBlockList != null) ? contentBlockList.toString() : "");
        String contentSnippetT = "ContentSnippet: " + ((contentSnippet != null) ? contentSnippet.toString() : "");
        StringBuffer s = new StringBuffer("UserEvent -id:" + getId() + "\n");
        if (getPresentation() == null) {
            s.append("no event-presentation\n");
        } else {
            s.append("presentation:\n");
            s.append("headline: " + getPresentation().getHeadline() + "\n");
            s.append("desc: " + getPresentation().getDesc() + "\n");
            s.append("iconUrl: " + getPresentation().getIconUrl() + "\n");
        }
        s.append("pos: " + pos + "\n");
        s.append("actions: " + actions + "\n");
        s.append("contentSnippet: " + contentSnippetT + "\n");
        s.append("contentBlocks: " + contentBlocksT + "\n");
        s.append(("additionalSortingIndices: " + Arrays.toString(additionalSortingIndices)) + "\n");
        return s.toString();
    }

    @Override
    public int hashCode() {
        // Combines only Item's hash with the presentation's hash, and equals compares both of
        // those. Equal events therefore get equal hash codes, and doDeepHash mixes in the
        // remaining fields.
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((presentation == null) ? 0 : presentation.hashCode());
        return result;
    }

    public void setEasterEgg(boolean easterEgg) {
        this.easterEgg = easterEgg;
        invalidateDeepHash();
    }


    public boolean isEasterEgg() {
        return easterEgg;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        UserEvent other = (UserEvent) obj;
        // When ArraysHelper reports a difference, the arrays still count as equal only if one is
        // null and the other has length 0. For example, null against new float[0] passes, while
        // null against {1f} fails.
        if (!ArraysHelper.equals(additionalSortingIndices, other.additionalSortingIndices)) {
            if (this.additionalSortingIndices != null && this.additionalSortingIndices.length > 0 && other.additionalSortingIndices == null) {
                return false;
            } else if (other.additionalSortingIndices != null && other.additionalSortingIndices.length > 0 && this.additionalSortingIndices == null) {
                return false;
            } else if (this.additionalSortingIndices != null && other.additionalSortingIndices != null) {
                return false;
            }
        }
        if (anchor == null) {
            if (other.anchor != null) {
                return false;
            }
        } else if (!anchor.equals(other.anchor)) {
            return false;
        }
        // Each side computes its cached deep hash on first use. Matching hashes are not enough,
        // because distinct events can share a hash, so the field checks below still run.
        if (deepHash() != other.deepHash()) {
            return false;
        }
        if (easterEgg != other.easterEgg) {
            return false;
        }
        if (eventType != other.eventType) {
            return false;
        }
        if (onDelete == null) {
            if (other.onDelete != null) {
                return false;
            }
        } else if (!onDelete.equals(other.onDelete)) {
            return false;
        }
        if (onExecute == null) {
            if (other.onExecute != null) {
                return false;
            }
        } else if (!onExecute.equals(other.onExecute)) {
            return false;
        }
        if (onReceive == null) {
            if (other.onReceive != null) {
                return false;
            }
        } else if (!onReceive.equals(other.onReceive)) {
            return false;
        }
        if (onShowDetails == null) {
            if (other.onShowDetails != null) {
                return false;
            }
        } else if (!onShowDetails.equals(other.onShowDetails)) {
            return false;
        }
        if (presentation == null) {
            if (other.presentation != null) {
                return false;
            }
        } else if (!presentation.equals(other.presentation)) {
            return false;
        }

        if (accessTokenWithResolver == null) {
            if (other.accessTokenWithResolver != null) {
                return false;
            }
        } else if (!accessTokenWithResolver.equals(other.accessTokenWithResolver)) {
            return false;
        }

        if (contentBlockList == null) {
            if (other.contentBlockList != null) {
                return false;
            }
        } else if (!contentBlockList.equals(other.contentBlockList)) {
            return false;
        }

        if (contentSnippet == null) {
            if (other.contentSnippet != null) {
                return false;
            }
        } else if (!contentSnippet.equals(other.contentSnippet)) {
            return false;
        }
        return true;
    }

    protected int doDeepHash() {
        // starts from the (possibly overridden) hashCode and mixes in the remaining fields
        int hc = hashCode();
        final int p = 31;
        // easterEgg adds 1231 or 1237, the values Boolean.hashCode uses; a null and an empty sorting
        // array hash alike, as equals treats them; of the presentation only the icon URL is mixed
        // in beyond hashCode(). Overflow wraps silently.
        return (((((((hc * p + ((anchor == null) ? 0 : anchor.hashCode())) * p + (easterEgg ? 1231 : 1237)) * p +
                (additionalSortingIndices == null || additionalSortingIndices.length == 0 ? 0 : ArraysHelper.hashCode(additionalSortingIndices))) * p + ((onDelete == null) ? 0 : onDelete.hashCode())) * p +
                ((onExecute == null) ? 0 : onExecute.hashCode())) * p + ((onReceive == null) ? 0 : onReceive.hashCode())) * p +
                ((onShowDetails == null) ? 0 : onShowDetails.hashCode())) * p +
                ((presentation == null || presentation.getIconUrl() == null) ? 0 : presentation.getIconUrl().hashCode());
    }

    public int deepHash() {
        // Integer.MIN_VALUE is the marker for "not computed", so if doDeepHash itself returns that
        // value, it is recomputed on every call.
        if (deepHash == Integer.MIN_VALUE) {
            deepHash = doDeepHash();
        }
        return deepHash;
    }

    protected void invalidateDeepHash() {
        deepHash = Integer.MIN_VALUE;
    }

    @Override
    public void deserialize(PBSerialisor serialisor) throws IOException {
        // The serialisor reads Item's fields first, mirroring writeUserEvent in serialize, and the
        // steps below keep the order in which serialize writes.
        serialisor.readUserEvent(this);

        DataInput in = serialisor.getSerialisor().getIn();

        // Only the sign of this length is used. A zero or negative value skips the content fields,
        // the extension part and the trailer.
        int lengthTotal = Util.readInt(in);

        if (lengthTotal > 0) {

            // Each optional part is a boolean flag followed by the part itself. A false flag
            // leaves the field at its current value rather than clearing it.
            if (Util.readBoolean(in)) {

                contentBlockList = new ContentBlockList();
                contentBlockList.deserialize(serialisor);
            }

            if (Util.readBoolean(in)) {
                contentSnippet = serialisor.readContentSnippet();
            }

            // Length of the extension part, which serialize always writes as at least 3.
            short lengthTotalv2 = Util.readShort(in);

            if (lengthTotalv2 > 0) {

                if (Util.readBoolean(in)) {
                    extensionData = Util.readBytes(in);
                }

                // Consumes the length-prefixed trailer that serialize ends with, so data appended
                // by newer writers is passed over.
                serialisor.getSerialisor().skipShortLenBytesOfNewerVersion();
            }

        }

    }

    @Override
    public void serialize(PBSerialisor serialisor) throws IOException {
        // Item's fields go first through the serialisor. After them come the content part, the
        // extension part and an empty trailer, in the order deserialize reads them.
        serialisor.writeUserEvent(this);

        DataOutput out = serialisor.getSerialisor().getOut();

        // The int is the byte size of the serialized content objects plus 4. For example, a
        // 20-byte content block list on its own gives 24, followed by true, the 20 bytes and
        // false.
        if (contentBlockList == null && contentSnippet == null) {
            Util.writeInt(out, 4);
            Util.writeBoolean(out, false);
            Util.writeBoolean(out, false);
        } else {
            if (contentBlockList != null && contentSnippet == null) {
                byte[] bytes = PBSerialisor.serializableAsBytes(contentBlockList);
                Util.writeInt(out, bytes.length + 4);
                Util.writeBoolean(out, true);
                out.write(bytes);
                Util.writeBoolean(out, false);
            } else if (contentBlockList == null && contentSnippet != null) {
                byte[] bytes = PBSerialisor.serializableAsBytes(contentSnippet);
                Util.writeInt(out, bytes.length + 4);
                Util.writeBoolean(out, false);
                Util.writeBoolean(out, true);
                out.write(bytes);
            } else if (contentBlockList != null && contentSnippet != null) {
                byte[] bytes = PBSerialisor.serializableAsBytes(contentBlockList);
                byte[] bytes2 = PBSerialisor.serializableAsBytes(contentSnippet);
                Util.writeInt(out, bytes.length + bytes2.length + 4);
                Util.writeBoolean(out, true);
                out.write(bytes);
                Util.writeBoolean(out, true);
                out.write(bytes2);
            }
        }

        if (extensionData != null) {
            // The short is the extension length plus 3, so 10 bytes give 13. The cast wraps to a
            // negative value once the array reaches 32765 bytes.
            Util.writeShort(out, (short) (extensionData.length + 3));

            Util.writeBoolean(out, true);
            Util.writeBytes(out, extensionData);

        } else {
            Util.writeShort(out, (short) 3);
            Util.writeBoolean(out, false);
        }

        // Empty trailer that deserialize consumes through skipShortLenBytesOfNewerVersion.
        serialisor.getSerialisor().writeZeroShortLenBytesForNewerVersion();
    }

    public AContentSnippet getContentSnippet() {
        return contentSnippet;
    }

    public void setContentSnippet(AContentSnippet contentSnippet) {
        this.contentSnippet = contentSnippet;
    }
}
