package de.lanteno.mediatool.dialogs;

import de.lanteno.inject.binding.ImplementedBy;

import javax.swing.Action;

/**
 * Shows a dialog to create a new marker.
 */
@ImplementedBy(CreateMarkerActionImpl.class)
public interface CreateMarkerAction extends Action {
}
