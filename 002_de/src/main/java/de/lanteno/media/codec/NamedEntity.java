/*
 * Abstract base that stores a name at construction and returns it from getName.
 */
package de.lanteno.media.codec;

import de.lanteno.base.Named2;

public abstract class NamedEntity implements Named2 {
	
	private final String name;
	
	protected NamedEntity(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}
}
