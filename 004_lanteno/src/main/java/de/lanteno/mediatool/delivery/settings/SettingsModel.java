/*
 * Takes all its state from ConnectionSettings and adds no members of its own.
 */
package de.lanteno.mediatool.delivery.settings;

import de.lanteno.mediatool.endpoint.ConnectionSettings;

public class SettingsModel extends ConnectionSettings {

}
