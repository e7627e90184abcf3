/*
 * Wraps exactly one MediaProvider, rejected if null, and shows it in toString. The constructor is
 * package-private, so only this package creates holders directly.
 */
package de.lanteno.media.components.index;

import com.google.common.base.Preconditions;

public class ProviderHolder
{
	private final MediaProvider provider;

	ProviderHolder(MediaProvider provider)
	{
		Preconditions.checkNotNull(provider, "provider is null");
		this.provider = provider;
	}
	
	public MediaProvider getProvider()
	{
		return provider;
	}
	
	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append(this.getClass().getSimpleName());
		builder.append('{');
		builder.append("provider=").append(provider);
		builder.append('}');
		return builder.toString();
	}
}
