package de.lanteno.mediatool.actions2;

import de.lanteno.mixins.binding.DefaultImplementation;

/**
 * Binding interface whose default implementation is PlayOrPauseToggleAction.
 */
@DefaultImplementation(PlayOrPauseToggleAction.class)
public interface PlayOrPauseToggleBinding extends CompositeAction {

}
