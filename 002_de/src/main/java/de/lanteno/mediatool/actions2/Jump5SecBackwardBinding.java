/*
 * Binding interface whose default implementation is Jump5SecBackwardAction.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.mixins.binding.DefaultImplementation;

@DefaultImplementation(Jump5SecBackwardAction.class)
public interface Jump5SecBackwardBinding extends PlayerAction {

}
