/*
 * Keeps a channel's items as an array of VersionedChannelItem and applies server deltas to it.
 * mergeUpdate indexes the current items in a Hashtable, then adds, changes or removes items field
 * by field and stamps each touched item with the transaction id. It then rebuilds the array and
 * calls the subclass hook itemsChanged. deleteChannelItemsNotUpdatedSince drops items whose stamp
 * is not newer than a given transaction. Both report each step to a MergeUpdateListener and finish
 * with endMergeUpdate; because the scratch tables and vector are shared instance state, merges on
 * one channel must not overlap.
 */
package com.valtevo.trax.client.content;

import com.valtevo.trax.client.content.personal.PersonalServiceChannel;
import com.valtevo.trax.client.io.ClientSerialisable;
import com.valtevo.trax.client.io.ClientSerialisor;
import com.valtevo.trax.shared.content.ChannelItem;
import com.valtevo.trax.shared.fields.Field;
import com.valtevo.trax.shared.fields.FieldConstants;
import com.valtevo.trax.shared.fields.FieldList;
import com.valtevo.trax.shared.io.logging.TraXLog;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class Channel implements ClientSerialisable
{
  public static final byte CHANNEL_TYPE_NORMAL = 0;

  public static final byte CHANNEL_TYPE_GEO = 1;

  public static final byte CHANNEL_TYPE_PERSONAL_SERVICE = 2;

  private int id;

  private VersionedChannelItem[] items;

  /**
   * Scratch tables and vector, cleared and refilled at the start of each use; their contents mean
   * nothing between calls.
   */
  private Hashtable tmpIndexedItems = new Hashtable();

  private Hashtable tmpIndexedFields = new Hashtable();

  private Vector tmpListed = new Vector();


  /**
   * Maps a type byte to a new, empty subclass instance; any value other than 0, 1 or 2 throws
   * RuntimeException.
   */
  public static Channel getCleanChannel(byte channelType)
  {
    switch (channelType)
    {
    case CHANNEL_TYPE_NORMAL:
      return new NormalChannel();

    case CHANNEL_TYPE_GEO:
      return new GeographicChannel();

    case CHANNEL_TYPE_PERSONAL_SERVICE:
      return new PersonalServiceChannel();

    default:
      throw new RuntimeException("unknown channel type " + channelType);
    }
  }


  public Channel()
  {
  }


  public Channel(int channelId)
  {
    this.id = channelId;
  }


  public int size()
  {
    return this.items == null ? 0 : this.items.length;
  }


  public int getId()
  {
    return this.id;
  }


  public void setId(int id)
  {
    this.id = id;
  }


  public VersionedChannelItem[] getItems()
  {
    return this.items;
  }


  public void setItems(VersionedChannelItem[] items)
  {
    this.items = items;
  }


  public abstract byte getChannelType();


  protected boolean isGeo()
  {
    return getChannelType() == Channel.CHANNEL_TYPE_GEO;
  }


  /**
   * Removes items whose last update transaction id is at most transactionId, keeping the survivors
   * in their original order. For ids 3, 5 and 7 with transactionId 5, the first two are reported
   * as removed and only 7 stays. The array and itemsChanged are touched only if something was
   * removed, but endMergeUpdate is always called, even when items is null, so updateListener must
   * be non-null here.
   */
  public void deleteChannelItemsNotUpdatedSince(int transactionId, MergeUpdateListener updateListener)
  {
    if (this.items != null)
    {
      boolean changed = false;
      VersionedChannelItem vci;
      this.tmpListed.removeAllElements();
      for (int i = 0, length = this.items.length; i < length; i++)
        if ((vci = this.items[i]).getLastUpdateTransactionId() <= transactionId)
        {
          changed = true;
          updateListener.removedChannelItem(vci, this.id, isGeo());
        }
        else
          this.tmpListed.addElement(vci);

      if (changed)
      {
        VersionedChannelItem[] newItems = new VersionedChannelItem[this.tmpListed.size()];
        for (int i = 0, length = newItems.length; i < length; i++)
          newItems[i] = (VersionedChannelItem) this.tmpListed.elementAt(i);
        setItems(newItems);
        this.tmpListed.removeAllElements();
        itemsChanged();
      }
    }
    updateListener.endMergeUpdate(this, isGeo());
  }


  private String printItems(ChannelItem[] delta)
  {
    StringBuffer sb = new StringBuffer();
    for (int i = 0, length = delta == null ? 0 : delta.length; i < length; i++)
    {
      if (sb.length() > 0)
        sb.append(", ");
      sb.append(delta[i]);
    }
    return sb.toString();
  }


  /**
   * A null delta merges nothing but still re-indexes and ends the update. New items go into the
   * same table used for lookup, so a later duplicate in the same delta is merged as an update to
   * the first.
   */
  protected void mergeUpdate(ChannelItem[] delta, MergeUpdateListener updateListener, int transactionId)
  {
    indexChannelItems(this.tmpIndexedItems, this.items);
    int length = delta == null ? 0 : delta.length;
    boolean bigChanged = false;
    boolean itemsChangedBool = false;
    for (int i = 0; i < length; i++)
    {
      ChannelItem newItem = delta[i];

      // The lookup key is the incoming ChannelItem, so matching it against stored
      // VersionedChannelItem keys rests on their equals and hashCode.
      VersionedChannelItem oldItem = (VersionedChannelItem) this.tmpIndexedItems.get(newItem);
      if (oldItem == null)
      {
        // A delete for an item this channel does not hold is only logged and is never added.
        if (FieldConstants.containsDeletedField(newItem.getUpdatedFields()) != null)
        {
          if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_FINE))
            TraXLog.log(TraXLog.LOG_LEVEL_FINE, "[Channel] TODO Please fix me!!!!! non-existing channel item is deleted: "
                + newItem);
        }
        else
        {
          VersionedChannelItem vci = new VersionedChannelItem(newItem, transactionId);
          this.tmpIndexedItems.put(vci, vci);
          bigChanged = true;
          if (updateListener != null)
            updateListener.addedChannelItem(vci, this.id, isGeo());
        }
      }
      else
      {
        Field[] newFields = newItem.getUpdatedFields().getFields();

        indexFields(this.tmpIndexedFields, oldItem.getUpdatedFields().getFields());

        Field oldField;
        int fieldCount = newFields.length;
        boolean changed = false;
        for (int fi = 0; fi < fieldCount; fi++)
        {
          Field newField = newFields[fi];
          oldField = (Field) this.tmpIndexedFields.get(newField);
          // Tested before the nulled and deleted checks, so such fields are skipped outright.
          if (FieldConstants.isNulledDeletedField(newField))
            continue;
          else if (FieldConstants.isNulledField(newField))
          {
            if (oldField != null)
            {
              this.tmpIndexedFields.remove(newField);
              changed = true;
            }
          }
          else if (FieldConstants.isDeletedField(newField))
          {
            // Deleting the whole item stops the field loop and clears changed, so field edits
            // already put into the scratch table for this item are dropped.
            this.tmpIndexedItems.remove(newItem);
            bigChanged = true;
            changed = false;
            if (updateListener != null)
              updateListener.removedChannelItem(oldItem, this.id, isGeo());
            break;
          }
          else
          {
            if (oldField == null || !oldField.valueEquals(newField))
            {
              this.tmpIndexedFields.put(newField, newField);
              changed = true;
            }
          }
        }

        // The rebuilt field list comes from Hashtable enumeration, so field order is not kept; the
        // listener receives the previous FieldList along with the updated item.
        if (changed)
        {
          itemsChangedBool = true;
          int fieldLen = this.tmpIndexedFields.size();
          Field[] newlyCreatedFields = new Field[fieldLen];
          int pos = 0;
          Enumeration en = this.tmpIndexedFields.elements();
          while (en.hasMoreElements())
            newlyCreatedFields[pos++] = (Field) en.nextElement();

          FieldList oldFields = oldItem.getUpdatedFields();

          oldItem.setUpdatedFields(new FieldList(newlyCreatedFields));
          oldItem.setLastUpdateTransactionId(transactionId);
          if (updateListener != null)
            updateListener.changedChannelItem(oldFields, oldItem, this.id, isGeo());
        }
      }
    }

    // Adding or removing items rebuilds the array in Hashtable order; pure field changes keep the
    // array and call itemsChanged only once.
    if (bigChanged)
    {
      VersionedChannelItem[] newFields = new VersionedChannelItem[this.tmpIndexedItems.size()];
      int pos = 0;
      Enumeration en = this.tmpIndexedItems.elements();
      while (en.hasMoreElements())
        newFields[pos++] = (VersionedChannelItem) en.nextElement();

      setItems(newFields);

      itemsChanged();
    }
    else if (itemsChangedBool)
      itemsChanged();
    if (updateListener != null)
      updateListener.endMergeUpdate(this, isGeo());
  }


  /**
   * When fields repeat, the first occurrence is the one kept; indexChannelItems does the same for
   * items.
   */
  private void indexFields(Hashtable tmpIndexed, Field[] fields)
  {
    tmpIndexed.clear();
    for (int i = 0; i < fields.length; i++)
    {
      Field ci = fields[i];
      if (!tmpIndexed.containsKey(ci))
        tmpIndexed.put(ci, ci);
    }
  }


  private void indexChannelItems(Hashtable tmpIndexed, VersionedChannelItem[] channelItems)
  {
    tmpIndexed.clear();
    if (channelItems != null)
      for (int i = 0; i < channelItems.length; i++)
      {
        VersionedChannelItem ci = channelItems[i];
        if (!tmpIndexed.containsKey(ci))
          tmpIndexed.put(ci, ci);
      }
  }


  @Override
  public void deserialize(ClientSerialisor s) throws IOException
  {
    s.readChannel(this);
  }


  @Override
  public void serialize(ClientSerialisor s) throws IOException
  {
    s.writeChannel(this);
  }


  /**
   * Subclass hook run after the items array is replaced or an item's fields change.
   */
  protected abstract void itemsChanged();
}
