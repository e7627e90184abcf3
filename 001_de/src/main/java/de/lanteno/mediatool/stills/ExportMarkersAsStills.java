package de.lanteno.mediatool.stills;

import de.lanteno.mixins.binding.DefaultImplementation;

import javax.swing.Action;

@DefaultImplementation(ExportMarkersAsStillsAction.class)
public interface ExportMarkersAsStills extends Action {
}
