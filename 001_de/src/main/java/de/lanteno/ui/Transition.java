/*
 * Named event key for the transition maps of State; equality and hash use only the name.
 */
package de.lanteno.ui;

import java.util.Objects;

import javax.annotation.Nonnull;

public final class Transition
{
	@Nonnull
	private final String name;
	
	public Transition(@Nonnull String name)
	{
		this.name = name;
	}
	
	/**
	 * Instances with the same name are interchangeable, so a fresh one here finds transitions
	 * registered with another.
	 */
	public static Transition of(String name)
	{
		return new Transition(name);
	}

	@Nonnull
	public String getName()
	{
		return name;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		
		Transition that = (Transition) o;
		return Objects.equals(name, that.name);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(name);
	}
}
