/*
 * Swing action contract whose default binding is PerItemDirActionImpl.
 */
package de.lanteno.mediatool.browser.action;

import de.lanteno.mixins.binding.DefaultImplementation;

import javax.swing.Action;

@DefaultImplementation(PerItemDirActionImpl.class)
public interface PerItemDirAction
    extends Action
{
}
