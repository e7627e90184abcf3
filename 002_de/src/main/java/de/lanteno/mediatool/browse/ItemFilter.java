/*
 * Adapts a FilterOption to the filter hierarchy for file-data metadata. apply casts the input to
 * ViewItem and leaves the decision to the option's predicate.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.media.components.index.MetadataType;

public class ItemFilter extends AbstractFilter {
	private final FilterOption option;

	ItemFilter(final FilterOption option) {
		super(MetadataType.FILE_DATA);
		this.option = option;
	}

    public boolean matches(ViewItem data) {
        return option.matches(data);
    }
    
	@Override
	public boolean apply(Object input) {
		return matches((ViewItem) input);
	}

}
