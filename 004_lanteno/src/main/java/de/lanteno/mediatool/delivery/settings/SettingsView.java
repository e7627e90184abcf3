/*
 * Wraps the injected SettingsController in the inherited EndpointFormPanel and adds no components
 * or behaviour.
 */
package de.lanteno.mediatool.delivery.settings;

import de.lanteno.mediatool.endpoint.EndpointFormPanel;

import javax.inject.Inject;

public class SettingsView extends EndpointFormPanel<SettingsModel> {

    @Inject
    public SettingsView(SettingsController controller) {
        super(controller);
    }


}
