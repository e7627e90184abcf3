/*
 * Names EditMarkerCompositeActionImpl as this composite's default implementation.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.mixins.binding.DefaultImplementation;

@DefaultImplementation(EditMarkerCompositeActionImpl.class)
public interface EditMarkerCompositeAction extends CompositeAction {
}
