/*
 * Adds nothing beyond handing the injected AccountController to EndpointFormPanel.
 */
package de.lanteno.mediatool.account;

import de.lanteno.mediatool.endpoint.EndpointFormPanel;

import javax.inject.Inject;

public class AccountView extends EndpointFormPanel<AccountModel> {

    @Inject
    public AccountView(AccountController controller) {
        super(controller);
    }
}
