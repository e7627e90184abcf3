/*
 * String key whose name, text form, hash and equality all come from the wrapped value. A null
 * value is allowed: two null keys are equal, and each hashes to 31 * 1 + 0 = 31.
 */
package de.lanteno.media.components.metadata;

import de.lanteno.base.Named2;

public class CacheKey implements Named2 {
	
	private final String value;
	
	public CacheKey(final String value) {
		this.value = value;
	}

	@Override
	public String getName() {
		return value;
	}
	
	@Override
	public String toString() {
		return value;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((value == null) ? 0 : value.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The classes must match exactly, so a subclass instance never equals a CacheKey.
		if (getClass() != obj.getClass())
			return false;
		CacheKey other = (CacheKey) obj;
		if (value == null) {
			if (other.value != null)
				return false;
		} else if (!value.equals(other.value))
			return false;
		return true;
	}
	
}
