/*
 * Wraps a string key as an identifier whose equality and hash depend only on that key. A null key
 * is allowed. Two null-key ids are equal. Because equals compares exact classes, a subclass
 * instance never equals a plain ItemId.
 */
package de.lanteno.media.components.cache;

import de.lanteno.apple.fcpxml.Identifiable;

/**
 * Model for an item id that uniquely identifies a file.
 */
public class ItemId implements Identifiable
{

	private final String key;

	public ItemId(String key) {
		this.key = key;
	}
	
	@Override
	public String getId() {
		return key;
	}
	
	@Override
	public String toString()
	{
		return key;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// A null key adds 0, so its hash is 31 * 1 + 0 = 31.
		result = prime * result + ((key == null) ? 0 : key.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ItemId other = (ItemId) obj;
		if (key == null)
		{
			if (other.key != null)
				return false;
		}
		else if (!key.equals(other.key))
			return false;
		return true;
	}
	
}
