package de.lanteno.mediatool.stills;

import de.lanteno.mixins.binding.DefaultImplementation;

import javax.swing.Action;

@DefaultImplementation(ExportSelectionStillsAction.class)
public interface ExportSelectionStills extends Action {
}
