package de.lanteno.mediatool.stills;

import de.lanteno.mixins.binding.Binding2;

import javax.swing.Action;

@Binding2(ExportMarkersAsStillsAction.class)
public interface ExportMarkersAsStills extends Action {
}
