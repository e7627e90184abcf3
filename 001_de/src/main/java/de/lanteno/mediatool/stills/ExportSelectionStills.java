package de.lanteno.mediatool.stills;

import de.lanteno.mixins.binding.Binding2;

import javax.swing.Action;

@Binding2(ExportSelectionStillsAction.class)
public interface ExportSelectionStills extends Action {
}
