package de.lanteno.mediatool.actions2;

import de.lanteno.mixins.binding.DefaultImplementation;

/**
 * Binding interface whose default implementation is PlayOrPauseAction.
 */
@DefaultImplementation(PlayOrPauseAction.class)
public interface PlayOrPauseBinding extends PlayerAction {

}
