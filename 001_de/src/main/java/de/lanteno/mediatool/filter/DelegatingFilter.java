/*
 * Adapts a ViewerFilter to the AbstractFilter contract, declaring file data as needed and
 * forwarding each match test to the delegate's accepts.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.media.components.index.MetadataType;

public class DelegatingFilter extends AbstractFilter {

	private final ViewerFilter delegate;

	DelegatingFilter(ViewerFilter delegate) {
		super(MetadataType.FILE_DATA);
		this.delegate = delegate;
	}
	
	@Override
	public boolean matches(ViewItem item) {
		return delegate.accepts(item);
	}

}
