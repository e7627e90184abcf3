/*
 * Action type for marker stills export, bound by default to ExportMarkersAsStillsAction.
 */
package de.lanteno.mediatool.export;

import de.lanteno.mixins.binding.DefaultImplementation;

import javax.swing.Action;

@DefaultImplementation(ExportMarkersAsStillsAction.class)
public interface StillsExportAction extends Action {

}
