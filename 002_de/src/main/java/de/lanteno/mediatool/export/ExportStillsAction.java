package de.lanteno.mediatool.export;

import de.lanteno.injection.annotations.ImplementedBy;

import javax.swing.Action;

@ImplementedBy(ExportStillsCommand.class)
public interface ExportStillsAction extends Action {

}
