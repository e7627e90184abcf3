/*
 * Adapts a Guava predicate over ViewItem to a Swing list RowFilter: each row's value at index 0 is
 * cast to ViewItem, and the row is kept when the predicate returns true.
 */
package de.lanteno.mediatool.filter;

import com.google.common.base.Predicate;

import javax.swing.ListModel;
import javax.swing.RowFilter;

class PredicateRowFilter extends RowFilter<ListModel, Integer>
{
	private final Predicate<ViewItem> predicate;


	public PredicateRowFilter(Predicate<ViewItem> predicate)
	{
		this.predicate = predicate;
	}


	@SuppressWarnings("unchecked")
	@Override
	public boolean include(javax.swing.RowFilter.Entry<? extends ListModel, ? extends Integer> entry)
	{
		final ViewItem i = (ViewItem) entry.getValue(0);
		return (predicate.apply(i));
	}

}
