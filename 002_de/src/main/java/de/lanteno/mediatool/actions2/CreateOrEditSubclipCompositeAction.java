/*
 * Names CreateOrEditSubclipCompositeActionImpl as this composite's default implementation.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.mixins.binding.DefaultImplementation;

@DefaultImplementation(CreateOrEditSubclipCompositeActionImpl.class)
public interface CreateOrEditSubclipCompositeAction extends CompositeAction {
}
