package de.lanteno.mediatool.export;

import de.lanteno.inject.binding.ImplementedBy;

import javax.swing.Action;

/**
 * The injector resolves this interface to ExportMarkersAsStillsAction.
 */
@ImplementedBy(value = ExportMarkersAsStillsAction.class)
public interface StillsExportAction extends Action {

}
