/*
 * Names CreateOrEditMarkerCompositeActionImpl as this composite's default implementation.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.mixins.binding.DefaultImplementation;

@DefaultImplementation(CreateOrEditMarkerCompositeActionImpl.class)
public interface CreateOrEditMarkerCompositeAction extends CompositeAction {
}
