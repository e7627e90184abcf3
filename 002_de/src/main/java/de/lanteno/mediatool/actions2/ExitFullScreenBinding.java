/*
 * Binding interface whose default implementation is ExitFullScreenAction.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.mixins.binding.DefaultImplementation;

@DefaultImplementation(ExitFullScreenAction.class)
public interface ExitFullScreenBinding extends PlayerAction {

}
