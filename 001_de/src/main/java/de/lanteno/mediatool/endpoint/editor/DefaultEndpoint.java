/*
 * ConnectionSettings with no added members, used as DefaultEndpointEditor's config.
 */
package de.lanteno.mediatool.endpoint.editor;

import de.lanteno.mediatool.endpoint.ConnectionSettings;

public class DefaultEndpoint extends ConnectionSettings {
}
