package de.lanteno.mediatool.navigator.actions;

import de.lanteno.injection.annotations.Binding;

import javax.swing.Action;

/**
 * Unmounts a device.
 */
@Binding(implementedBy=EjectDeviceActionImpl.class)
public interface EjectDeviceAction extends Action {
}
