/*
 * Names CreateSubclipAction as the default implementation of this action type.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.mixins.binding.DefaultImplementation;

@DefaultImplementation(CreateSubclipAction.class)
public interface CreateSubclipAction2 extends PlayerAction {
}
