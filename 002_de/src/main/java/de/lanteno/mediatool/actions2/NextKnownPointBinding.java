package de.lanteno.mediatool.actions2;

import de.lanteno.mixins.binding.DefaultImplementation;

/**
 * Binding interface whose default implementation is NextKnownPointAction.
 */
@DefaultImplementation(NextKnownPointAction.class)
public interface NextKnownPointBinding extends PlayerAction {

}
