/*
 * Binding for a filter toggle action, defaulting to FilterToggleAction, that syncs selection with
 * a filter.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.mixins.binding.DefaultImplementation;

@DefaultImplementation(FilterToggleAction.class)
public interface FilterToggleBinding extends PlayerAction {

    public abstract void updateSelected();

    void setFilter(FilterEntry entry);

}
