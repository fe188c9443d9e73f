/*
 * Holds one item id string that can be serialised through a Serialisor and compared by value.
 * equals and hashCode use only itemId, and two null ids count as equal. equals requires the exact
 * same class, so a subclass instance never equals a plain Item.
 */
package com.valtevo.trax.shared.saps;

import com.valtevo.trax.shared.io.Serialisable;
import com.valtevo.trax.shared.io.Serialisor;

import java.io.IOException;

public class Item implements Serialisable
{

	private String itemId;

	public Item(String itemId)
	{
		this.itemId = itemId;
	}

	public String getId()
	{
		return itemId;
	}

	public void setId(String id)
	{
		itemId = id;
	}

	public Item()
	{
	}

	public void deserialize(Serialisor s) throws IOException
	{
		s.readItem(this);
		s.skipShortLenBytesOfNewerVersion();
	}

	public void serialize(Serialisor s) throws IOException
	{
		s.writeItem(this);
		// The zero short-length trailer written after the item is what deserialize skips after
		// reading it, so the two methods must stay paired.
		s.writeZeroShortLenBytesForNewerVersion();
	}

	public void v1SkipAware()
	{
		// nothing to do;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// A null id adds 0, so every Item with a null id hashes to 31*1+0=31.
		result = prime * result + ((itemId == null) ? 0 : itemId.hashCode());
		return result;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		if (getClass() != obj.getClass())
		{
			return false;
		}
		Item other = (Item) obj;
		if (itemId == null)
		{
			if (other.itemId != null)
			{
				return false;
			}
		}
		else if (!itemId.equals(other.itemId))
		{
			return false;
		}
		return true;
	}
}
