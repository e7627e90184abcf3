package de.lanteno.mediatool.browser.actions;

import javax.swing.Action;

import de.lanteno.mixins.binding.DefaultImplementation;

/**
 * DefaultImplementation names CheckExtractionSpeedActionImpl as the class bound to this interface.
 */
@DefaultImplementation(value = CheckExtractionSpeedActionImpl.class)
public interface CheckExtractionSpeedAction extends Action
{
}
