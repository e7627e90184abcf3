package de.lanteno.mediatool.filter;

import javax.swing.SwingUtilities;

import de.lanteno.base.Pair;
import de.lanteno.media.components.index.IndexEvent;
import de.lanteno.media.components.index.MediaItem;
import de.lanteno.support.events.EventHandler;

/**
 * The browse model's index subscription: applies added, removed and modified items of the model's
 * library on the EDT. Events of other libraries are ignored.
 */
class CreateOrEditSubclipAction
implements EventHandler<IndexEvent>
{
	final BrowseModel model;


	CreateOrEditSubclipAction(BrowseModel model)
	{
		this.model = model;
	}


	@Override
	public void handleEvent(IndexEvent event)
	{
		if (event.getProvider() != model.library) {
			return;
		}
		SwingUtilities.invokeLater(() -> apply(event));
	}


	void apply(IndexEvent event)
	{
		model.addItems(model.toItems(event.getAddedItems()));

		for (MediaItem item : event.getRemovedItems()) {
			final int idx = model.entries.indexOf(new ViewItem(item, model.library));
			if (idx >= 0) {
				model.entries.remove(idx);
				model.fireItemsRemoved(idx, idx);
			}
		}

		for (Pair<MediaItem, MediaItem> change : event.getModifiedItems()) {
			final int idx = model.entries.indexOf(new ViewItem(change.second, model.library));
			if (idx >= 0) {
				model.entries.set(idx, new ViewItem(change.second, model.library, model));
				if (model.differs(change.first, change.second)) {
					model.fireItemsChanged(idx);
				}
			}
		}
	}
}
