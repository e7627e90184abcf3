package de.lanteno.mediatool.dialogs;

import de.lanteno.inject.binding.ImplementedBy;

import javax.swing.Action;

/**
 * Confirms with the user, then removes the selected markers from one media item.
 */
@ImplementedBy(DeleteMarkersActionImpl.class)
public interface DeleteMarkersAction extends Action {
}
