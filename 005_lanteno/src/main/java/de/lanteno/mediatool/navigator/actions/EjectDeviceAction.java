package de.lanteno.mediatool.navigator.actions;

import de.lanteno.mixins.binding.DefaultImplementation;

import javax.swing.Action;

/**
 * Unmounts a device.
 */
@DefaultImplementation(value = EjectDeviceActionImpl.class)
public interface EjectDeviceAction extends Action {
}
