package de.lanteno.media.components.index;

/**
 * Adds nothing to ProviderHolder. ResourceViewFactory.newView creates instances.
 */
public class ProviderView extends ProviderHolder
{
	ProviderView(MediaProvider provider)
	{
		super(provider);
	}
}
