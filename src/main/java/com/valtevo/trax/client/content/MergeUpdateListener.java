package com.valtevo.trax.client.content;

import com.valtevo.trax.shared.content.ChannelItem;
import com.valtevo.trax.shared.fields.FieldList;

/**
 * Passed to both channel kinds' mergeUpdate. The last* flags mark the final change of each kind so
 * a listener can defer work.
 */
public interface MergeUpdateListener {
	public void addedChannelItem(ChannelItem item, int channelItemIndex, boolean lastAddition);
	public void removedChannelItem(ChannelItem item, int channelItemIndex, boolean lastRemoval);

	// notifies if the channel changed
	public void endMergeUpdate(Channel Channel, boolean changed);

	// lastFieldChange is true when all field changes are made
	public void changedChannelItem(FieldList oldFields, ChannelItem item, int channelItemIndex, boolean lastFieldChange);
}
