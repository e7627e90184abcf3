package de.lanteno.mediatool.export;

import de.lanteno.inject.binding.ImplementedBy;

import javax.swing.Action;

/**
 * The injector resolves this interface to ExportSelectionAsStillsAction.
 */
@ImplementedBy(value = ExportSelectionAsStillsAction.class)
public interface ExportSelectionAction extends Action {
 
}
