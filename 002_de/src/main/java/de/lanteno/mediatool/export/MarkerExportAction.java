package de.lanteno.mediatool.export;

import de.lanteno.mixins.binding.DefaultImplementation;

import javax.swing.Action;

@DefaultImplementation(ExportStillsCommand.class)
public interface MarkerExportAction extends Action {

}
