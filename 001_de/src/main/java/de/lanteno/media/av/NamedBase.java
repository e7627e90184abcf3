package de.lanteno.media.av;

import de.lanteno.base.Named2;

public abstract class NamedBase implements Named2
{
	private final String name;
	
	/**
	 * Stores the name as given; null is not rejected here.
	 */
	protected NamedBase(String n) 
	{
		name = n;
	}
	
	@Override
	public String getName() {
		return name;
	}
}
