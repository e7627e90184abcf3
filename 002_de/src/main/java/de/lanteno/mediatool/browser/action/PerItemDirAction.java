package de.lanteno.mediatool.browser.action;

import de.lanteno.inject.binding.ImplementedBy;

import javax.swing.Action;

/**
 * Injection resolves this interface to PerItemDirActionImpl by default.
 */
@ImplementedBy(PerItemDirActionImpl.class)
public interface PerItemDirAction
    extends Action
{
}
