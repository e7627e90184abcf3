/*
 * Injected form that shows the standard endpoint fields for a DefaultEndpointEditor without
 * changing the layout.
 */
package de.lanteno.mediatool.endpoint.editor;

import de.lanteno.mediatool.endpoint.EndpointFormPanel;

import javax.inject.Inject;

public class DefaultEndpointForm extends EndpointFormPanel<DefaultEndpoint> {
	@Inject
	public DefaultEndpointForm(DefaultEndpointEditor editor) {
		super(editor);
	}
}
