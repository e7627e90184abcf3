/*
 * Keeps only items that none of four essence filters match: secondary essence, thumbnail, proxy
 * and secondary proxy; matches delegates to accepts.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.media.components.format.EssenceRole;
import de.lanteno.media.components.index.MetadataType;

import javax.annotation.Nullable;

class PrimaryItemFilter
extends AbstractFilter
{
		final BrowsePanel browser;
		
		PrimaryItemFilter(BrowsePanel browser, MetadataType... fieldSets)
		{
			super(fieldSets);
			
			this.browser = browser;
		}
		
		
		public boolean accepts(@Nullable ViewItem item)
		{
			// Builds four new essence filters per call and stops at the first one that matches.
			return
				!MediaFilter.newEssenceFilter(EssenceRole.SECONDARY_ESSENCE).apply(item) &&
				!MediaFilter.newEssenceFilter(EssenceRole.THUMBNAIL).apply(item) &&
				!MediaFilter.newEssenceFilter(EssenceRole.PROXY).apply(item) &&
				!MediaFilter.newEssenceFilter(EssenceRole.PROXY_SECONDARY).apply(item);
		}
		
		
		@Override
		public boolean matches(@Nullable ViewItem item)
		{ return (accepts(item)); }
}
