/*
 * Action interface for deleting markers, bound by default to DeleteMarkersActionImpl through its
 * annotation.
 */
package de.lanteno.mediatool.dialogs;

import de.lanteno.mixins.binding.DefaultImplementation;

import javax.swing.Action;

@DefaultImplementation(de.lanteno.mediatool.dialogs.DeleteMarkersActionImpl.class)
public interface DeleteMarkersAction extends Action {
}
