/*
 * Matches items by span mode: ALL takes everything, while SPANNED and NON_SPANNED branch on the
 * item's essence role and test isOffline for primary essence or isFavorite for proxies, with
 * opposite outcomes.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.media.components.format.EssenceRole;

public class SpanFilter extends AbstractFilter {

	private final SpanMode mode;

	public SpanFilter(SpanMode mode) {
		this.mode = mode;
	}

	@Override
	public boolean matches(ViewItem item) {
		if (mode == SpanMode.ALL) {
			return true;
		}
		if (mode == SpanMode.SPANNED) {
			EssenceRole role = item.getSource();
			if (role == EssenceRole.PRIMARY_ESSENCE) {
				return item.isOffline();
			} else if (role == EssenceRole.PROXY) {
				return item.isFavorite();
			}
		} else if (mode == SpanMode.NON_SPANNED) {
			EssenceRole role = item.getSource();
			if (role == EssenceRole.PRIMARY_ESSENCE) {
				return !item.isOffline();
			} else if (role == EssenceRole.PROXY) {
				return !item.isFavorite();
			} else {
				// Items with any other role, including null, pass NON_SPANNED but fail SPANNED by
				// reaching the final false.
				return true;
			}
		}
		return false;
	}

}
