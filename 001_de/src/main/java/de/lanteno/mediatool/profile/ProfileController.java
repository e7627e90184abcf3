/*
 * Passes the injected protocol and endpoint, with a new ProfileModel, to the UrlBinding superclass
 * and adds nothing else.
 */
package de.lanteno.mediatool.profile;

import de.lanteno.media.components.endpoint.Endpoint;
import de.lanteno.media.components.endpoint.Protocol;
import de.lanteno.mediatool.endpoint.UrlBinding;

import javax.inject.Inject;

public class ProfileController extends UrlBinding<ProfileModel> {

    @Inject
    public ProfileController(Protocol protocol, Endpoint endpoint) {
        super(protocol, endpoint, new ProfileModel());
    }
}
