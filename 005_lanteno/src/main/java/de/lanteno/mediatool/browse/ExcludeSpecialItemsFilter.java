/*
 * Keeps only items that match none of four essence types (secondary essence, thumbnail, proxy and
 * proxy secondary), testing each with a FilterFactory essence predicate and stopping at the first
 * match.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.media.components.essence.EssenceType;
import de.lanteno.media.components.mediamanager.MetadataField;

import javax.annotation.Nullable;

class ExcludeSpecialItemsFilter extends Filter {

    ExcludeSpecialItemsFilter(BrowsePanel panel, MetadataField... fields) {
        super(fields);
    }

    public boolean accepts(@Nullable BrowseItem item) {
        return !FilterFactory.essenceFilter(EssenceType.SECONDARY_ESSENCE).apply(item)
            && !FilterFactory.essenceFilter(EssenceType.THUMBNAIL).apply(item)
            && !FilterFactory.essenceFilter(EssenceType.PROXY).apply(item)
            && !FilterFactory.essenceFilter(EssenceType.PROXY_SECONDARY).apply(item);
    }

    @Override
    public boolean apply(@Nullable Object item) {
        // The cast comes first, so a non-BrowseItem throws ClassCastException; null passes the
        // cast and reaches the predicates.
        return accepts((BrowseItem) item);
    }
}
