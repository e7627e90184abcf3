/*
 * Declares the Swing action for ejecting a device, which binds by default to
 * EjectDeviceActionImpl.
 */
package de.lanteno.mediatool.navigator.actions;

import javax.swing.Action;

import de.lanteno.mixins.binding.DefaultImplementation;

@DefaultImplementation(value = EjectDeviceActionImpl.class)
public interface EjectDeviceAction extends Action {
}
