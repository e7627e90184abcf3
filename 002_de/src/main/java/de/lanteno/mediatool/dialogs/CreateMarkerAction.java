package de.lanteno.mediatool.dialogs;

import de.lanteno.mediatool.export2.CreateMarkerActionImpl;
import de.lanteno.mixins.binding.DefaultImplementation;

import javax.swing.Action;

/**
 * Shows a dialog to create a new marker.
 */
@DefaultImplementation(CreateMarkerActionImpl.class)
public interface CreateMarkerAction extends Action {
}
