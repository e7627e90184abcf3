package de.lanteno.media.av;

/**
 * Read-only access to a name and a description.
 */
public interface MediaDescriptor {
	
	public String getName();
	
	public String getDescription();
}
