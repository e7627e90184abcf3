/*
 * Binds a fresh SettingsModel to the injected protocol and endpoint through UrlBinding, so each
 * controller instance edits its own model.
 */
package de.lanteno.mediatool.delivery.settings;

import de.lanteno.media.components.endpoint.Endpoint;
import de.lanteno.media.components.endpoint.Protocol;
import de.lanteno.mediatool.endpoint.UrlBinding;

import javax.inject.Inject;

public class SettingsController extends UrlBinding<SettingsModel> {

    @Inject
    public SettingsController(Protocol protocol, Endpoint endpoint) {
        super(protocol, endpoint, new SettingsModel());
    }

}
