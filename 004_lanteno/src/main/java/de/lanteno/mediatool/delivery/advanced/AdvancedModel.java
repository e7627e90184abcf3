package de.lanteno.mediatool.delivery.advanced;

import de.lanteno.mediatool.delivery.SimpleEndpointModel;

/**
 * Adds no fields beyond its base model.
 */
public class AdvancedModel extends SimpleEndpointModel {

}
