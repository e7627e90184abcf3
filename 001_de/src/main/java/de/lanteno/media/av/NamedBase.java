/*
 * Abstract subclass of Named2 that only passes the given string to Named2's constructor.
 */
package de.lanteno.media.av;

public abstract class NamedBase extends Named2
{
	protected NamedBase(String n) 
	{
		super(n);
	}
}
