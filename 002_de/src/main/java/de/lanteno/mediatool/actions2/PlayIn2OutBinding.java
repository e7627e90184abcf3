package de.lanteno.mediatool.actions2;

import de.lanteno.mixins.binding.DefaultImplementation;

/**
 * Binding interface whose default implementation is PlayIn2OutAction.
 */
@DefaultImplementation(PlayIn2OutAction.class)
public interface PlayIn2OutBinding extends PlayerAction {

}
