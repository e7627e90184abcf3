/*
 * Binding interface whose default implementation is ExportStillFrameAction.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.mixins.binding.DefaultImplementation;

@DefaultImplementation(ExportStillFrameAction.class)
public interface ExportStillFrameBinding extends PlayerAction{

}
