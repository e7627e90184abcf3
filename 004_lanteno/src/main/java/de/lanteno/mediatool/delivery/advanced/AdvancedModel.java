/*
 * Takes all its state from ConnectionSettings and adds no members of its own.
 */
package de.lanteno.mediatool.delivery.advanced;

import de.lanteno.mediatool.endpoint.ConnectionSettings;

public class AdvancedModel extends ConnectionSettings {

}
