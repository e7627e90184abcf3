/*
 * Component-bound action that carries one ExtensionFilter, whose selected state can be
 * resynchronised from that filter.
 */
package de.lanteno.mediatool.controls;

import de.lanteno.mixins.binding.DefaultImplementation;

@DefaultImplementation(FilterActionImpl.class)
public interface FilterAction extends ComponentAwareAction {

    ExtensionFilter getFilter();

    void setFilter(ExtensionFilter filter);

    void refreshSelectedState();
}
