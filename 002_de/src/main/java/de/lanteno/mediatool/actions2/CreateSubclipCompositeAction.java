/*
 * Names CreateSubclipCompositeActionImpl as this composite's default implementation.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.mixins.binding.DefaultImplementation;

@DefaultImplementation(CreateSubclipCompositeActionImpl.class)
public interface CreateSubclipCompositeAction extends CompositeAction {
}
