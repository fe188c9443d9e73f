package com.valtevo.trax.client.content;

import com.valtevo.trax.shared.content.ChannelItem;

/**
 * A channel item with its distance to a position.
 */
public class DistanceToChannelItem {

	private final ChannelItem item;

	private final double distance;

	public DistanceToChannelItem(ChannelItem item, double distance) {
		this.item = item;
		this.distance = distance;
	}

	public ChannelItem getItem() {
		return item;
	}

	public double getDistance() {
		return distance;
	}
}
