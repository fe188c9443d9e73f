package com.valtevo.trax.shared.content;

import com.valtevo.trax.shared.fields.FieldList;
import com.valtevo.trax.shared.io.Serialisable;
import com.valtevo.trax.shared.io.Serialisor;

import java.io.IOException;

/**
 * One changed item of a channel, identified by its id and carrying the fields that were updated.
 */
public class ChannelItem implements Serialisable {

    /**
     * the id of the item
     */
    protected int id;

    /**
     * fields
     */
    protected FieldList updatedFields;

    public ChannelItem(int id, FieldList updatedFields) {
        this.id = id;
        this.updatedFields = updatedFields;
    }

    public ChannelItem() {
        this.updatedFields = null;
    }


    public void deserialize(Serialisor s) throws IOException {
        s.readChannelItem(this);
        s.skipShortLenBytesOfNewerVersion();
    }

    public void serialize(Serialisor s) throws IOException {
        s.writeChannelItem(this);
        s.writeZeroShortLenBytesForNewerVersion();
    }

    public void v1SkipAware() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public FieldList getUpdatedFields() {
        return updatedFields;
    }

    public void setUpdatedFields(FieldList updatedFields) {
        this.updatedFields = updatedFields;
    }

    /**
     * @param other another ChannelItem. It is assumed that the ids are the same (use id.equals before this)
     * @return true if the fields stored by the other are equal to the ones of this item
     */
    public boolean fieldsEqual(ChannelItem other) {
        // Requires this item's updatedFields to be non-null, which the no-argument constructor
        // does not provide.
        return this.updatedFields.equals(other.getUpdatedFields());
    }

    /**
     * Identity is the id alone, so hashCode and equals ignore updatedFields; use fieldsEqual to
     * compare the fields.
     */
    public int hashCode() {
        return this.id;
    }

    public boolean equals(Object obj) {
        boolean result = false;
        // instanceof rather than a class check, so a subclass with the same id compares equal.
        if (obj instanceof ChannelItem) {
            final ChannelItem otherItem = (ChannelItem) obj;
            if (this.id == otherItem.getId()) {
                result = true;
            }
        }
        return result;
    }

    public String toString() {
        return "ChannelItem, id " + id + ". " + this.updatedFields;
    }

}
