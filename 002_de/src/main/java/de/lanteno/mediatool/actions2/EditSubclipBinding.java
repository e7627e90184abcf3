package de.lanteno.mediatool.actions2;

import de.lanteno.mixins.binding.DefaultImplementation;

/**
 * Injection binding whose implementation is supplied by EditSubclipAction.
 */
@DefaultImplementation(EditSubclipAction.class)
public interface EditSubclipBinding extends PlayerAction {

}
