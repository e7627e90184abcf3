/*
 * Action type for frame-range stills export, bound by default to ExportSelectionAsStillsAction.
 */
package de.lanteno.mediatool.export;

import de.lanteno.mixins.binding.DefaultImplementation;

import javax.swing.Action;

@DefaultImplementation(ExportSelectionAsStillsAction.class)
public interface ExportSelectionAction extends Action {
 
}
