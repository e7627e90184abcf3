/*
 * Passes the injected protocol and endpoint, with a new AccountModel, to the UrlBinding superclass
 * and adds nothing else.
 */
package de.lanteno.mediatool.account;

import de.lanteno.media.components.endpoint.Endpoint;
import de.lanteno.media.components.endpoint.Protocol;
import de.lanteno.mediatool.endpoint.UrlBinding;

import javax.inject.Inject;

public class AccountController extends UrlBinding<AccountModel> {

    @Inject
    public AccountController(Protocol protocol, Endpoint endpoint) {
        super(protocol, endpoint, new AccountModel());
    }
}
