/*
 * Names ClearInAndOutActionImpl as the default implementation of this action type.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.mixins.binding.DefaultImplementation;

@DefaultImplementation(ClearInAndOutActionImpl.class)
public interface ClearInAndOutAction extends PlayerAction {
}
