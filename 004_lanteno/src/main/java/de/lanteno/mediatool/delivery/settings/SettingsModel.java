package de.lanteno.mediatool.delivery.settings;

import de.lanteno.mediatool.delivery.SimpleEndpointModel;

/**
 * Adds no fields beyond its base model.
 */
public class SettingsModel extends SimpleEndpointModel {

}
