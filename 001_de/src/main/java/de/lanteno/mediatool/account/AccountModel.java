/*
 * An account model that takes all its state from ConnectionSettings.
 */
package de.lanteno.mediatool.account;

import de.lanteno.mediatool.endpoint.ConnectionSettings;

public class AccountModel extends ConnectionSettings {
}
