/*
 * Holds the current selection of ViewItems in an AtomicReference, starting from a new
 * DefaultSelection. setSelection swaps in a new sequence and passes both the old and the new one
 * to every registered listener.
 */
package de.lanteno.mediatool.filter.selection;

import com.google.common.base.Preconditions;

import de.lanteno.swing2.DefaultSelection;
import de.lanteno.swing2.Sequence;
import de.lanteno.media.player.ChangeListener2;
import de.lanteno.media.player.ListenerList;
import de.lanteno.mediatool.filter.ViewItem;

import java.util.concurrent.atomic.AtomicReference;

public class SelectionModel implements de.lanteno.swing2.SelectionModel<ViewItem>
{
	private AtomicReference<Sequence<ViewItem>>			selected;
	private ListenerList<Sequence<ViewItem>>					listeners;

	public SelectionModel()
	{
		listeners = new ListenerList<Sequence<ViewItem>>();
		selected = new AtomicReference<Sequence<ViewItem>>(new DefaultSelection());
	}

	public void setSelection(Sequence<ViewItem> newSelection)
	{
		// A null selection is rejected with NullPointerException before anything changes, so
		// selection() never returns null.
		Preconditions.checkNotNull(newSelection);

		Sequence<ViewItem> oldSelection = selected.get();
		selected.set(newSelection);
		listeners.fireChanged(oldSelection, newSelection);
	}

	@Override
	public Sequence<ViewItem> selection()
	{
		return selected.get();
	}

	@Override
	public ChangeListener2<?> addChangeListener(ChangeListener2<Sequence<ViewItem>> listener)
	{
		listeners.add(listener);
		// Returns the listener itself so the caller can pass it to removeChangeListener later.
		return listener;
	}

	@Override
	public void removeChangeListener(ChangeListener2<Sequence<ViewItem>> listener)
	{
		listeners.remove(listener);
	}

}
