/*
 * Filters items by whether their primary essence or their proxy is spanned. The item's span type
 * decides which of the two flags is read.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.media.components.essence.EssenceType;

public class SpanFilter extends Filter {
	private final SpanMode spanMode;

	public SpanFilter(SpanMode spanMode) {
		this.spanMode = spanMode;
	}

	public boolean matches(BrowseItem item) {
		if (this.spanMode == SpanMode.ALL) {
			return true;
		}

		if (this.spanMode == SpanMode.SPANNED) {
			EssenceType span = item.getSpanType();
			if (span == EssenceType.PRIMARY_ESSENCE) {
				return item.isPrimarySpanned();
			} else if (span == EssenceType.PROXY) {
				return item.isProxySpanned();
			}
		} else if (this.spanMode == SpanMode.NON_SPANNED) {
			EssenceType span = item.getSpanType();
			if (span == EssenceType.PRIMARY_ESSENCE) {
				return !item.isPrimarySpanned();
			} else if (span == EssenceType.PROXY) {
				return !item.isProxySpanned();
			} else
				return true;
		}

		// Reached by SPANNED when the span type is neither primary essence nor proxy, and by a
		// null mode, so those items are rejected; NON_SPANNED accepts such items above.
		return false;

	}

	public boolean apply(Object object) {
		return matches((BrowseItem) object);
	}
}
