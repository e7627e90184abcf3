/*
 * Action type whose default implementation, per its binding annotation, is DeviceInfoActionImpl.
 */
package de.lanteno.mediatool.navigator.actions;

import de.lanteno.mixins.binding.DefaultImplementation;

import javax.swing.Action;

@DefaultImplementation(value = DeviceInfoActionImpl.class)
public interface DeviceInfoAction extends Action {
}
