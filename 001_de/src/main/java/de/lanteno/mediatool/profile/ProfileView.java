/*
 * Adds nothing beyond handing the injected ProfileController to EndpointFormPanel.
 */
package de.lanteno.mediatool.profile;

import de.lanteno.mediatool.endpoint.EndpointFormPanel;

import javax.inject.Inject;

public class ProfileView extends EndpointFormPanel<ProfileModel> {

    @Inject
    public ProfileView(ProfileController controller) {
        super(controller);
    }
}
