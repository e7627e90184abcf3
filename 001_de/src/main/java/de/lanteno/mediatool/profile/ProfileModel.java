/*
 * A profile model that takes all its state from ConnectionSettings.
 */
package de.lanteno.mediatool.profile;

import de.lanteno.mediatool.endpoint.ConnectionSettings;

public class ProfileModel extends ConnectionSettings {
}
