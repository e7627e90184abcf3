package de.lanteno.mediatool.navigator.actions;

import de.lanteno.injection.annotations.Binding;

import javax.swing.Action;

/**
 * The Binding annotation ties this action interface to DeviceInfoActionImpl.
 */
@Binding(implementedBy=DeviceInfoActionImpl.class)
public interface DeviceInfoAction extends Action {
}
