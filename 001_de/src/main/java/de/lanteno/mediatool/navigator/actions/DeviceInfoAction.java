/*
 * Declares the Swing action for showing device information, which binds by default to
 * DeviceInfoActionImpl.
 */
package de.lanteno.mediatool.navigator.actions;

import javax.swing.Action;

import de.lanteno.mixins.binding.DefaultImplementation;

@DefaultImplementation(value = DeviceInfoActionImpl.class)
public interface DeviceInfoAction extends Action {
}
