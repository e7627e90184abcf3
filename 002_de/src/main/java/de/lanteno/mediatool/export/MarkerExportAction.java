package de.lanteno.mediatool.export;

import de.lanteno.injection.annotations.ImplementedBy;

import javax.swing.Action;

@ImplementedBy(StillExportAction.class)
public interface MarkerExportAction extends Action {

}
