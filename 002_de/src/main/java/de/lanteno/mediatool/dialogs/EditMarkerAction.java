package de.lanteno.mediatool.dialogs;

import de.lanteno.inject.binding.ImplementedBy;

import javax.swing.Action;

/**
 * Edits one marker by replacing it in its media item.
 */
@ImplementedBy(EditMarkerActionImpl.class)
public interface EditMarkerAction extends Action {
}
