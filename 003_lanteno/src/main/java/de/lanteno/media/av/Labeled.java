package de.lanteno.media.av;

/**
 * Describes objects that have a name and a description.
 * 
 */
public interface Labeled {

	/**
	 * Returns the name of this object.
	 */
	String getName();
	
	/**
	 * Returns the description of this object.
	 */
	String getDescription();
}
