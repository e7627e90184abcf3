/*
 * Filters by whether an item is spanned, checking the primary or the proxy spanned flag according
 * to the item's essence type; apply casts to MediaItem.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.media.components.essence.EssenceType;

public class SpanFilter extends AbstractMediaFilter {

    private final GroupKind mode;

    public SpanFilter(GroupKind mode) {
        this.mode = mode;
    }

    public boolean accepts(MediaItem item) {
        if (mode == GroupKind.ALL) {
            return true;
        } else if (mode == GroupKind.SPANNED) {
            EssenceType essenceType = item.getEssenceType();
            // In SPANNED mode, items with any other essence type are rejected.
            if (essenceType == EssenceType.PRIMARY_ESSENCE) {
                return item.isPrimarySpanned();
            } else if (essenceType == EssenceType.PROXY) {
                return item.isProxySpanned();
            } else {
                return false;
            }
        } else if (mode == GroupKind.NON_SPANNED) {
            EssenceType essenceType = item.getEssenceType();
            if (essenceType == EssenceType.PRIMARY_ESSENCE) {
                return !item.isPrimarySpanned();
            } else if (essenceType == EssenceType.PROXY) {
                return !item.isProxySpanned();
            } else {
                // In NON_SPANNED mode, items with any other essence type are accepted, so SPANNED
                // and NON_SPANNED always give opposite answers for the same item. ALL accepts
                // everything; any other mode accepts nothing.
                return true;
            }
        } else {
            return false;
        }
    }

    @Override
    public boolean apply(Object t) {
        return accepts((MediaItem) t);
    }
}
