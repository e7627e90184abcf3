/*
 * Holds one label string, set at construction and never changed in this class.
 */
package de.lanteno.media.components.metadata;

/**
 * Label metadata.
 */
public class Label
{
	private String label;

	public Label( final String label )
	{
		this.label = label;
	}

	public String getLabel()
	{
		return label;
	}
}
