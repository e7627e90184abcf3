package de.lanteno.mediatool.browser.actions;

import javax.swing.Action;

import de.lanteno.mixins.binding.Binding2;

/**
 * Binding2 names CheckExtractionSpeedActionImpl as the class bound to this interface.
 */
@Binding2(value = CheckExtractionSpeedActionImpl.class)
public interface CheckExtractionSpeedAction extends Action
{
}
