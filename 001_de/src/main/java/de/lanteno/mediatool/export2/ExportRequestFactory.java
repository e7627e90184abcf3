/*
 * Injected factory that builds a new export request on each call, all of them sharing the one
 * metadata store it received.
 */
package de.lanteno.mediatool.export2;

import de.lanteno.media.components.metadata.DescriptiveMetadataStore;

import javax.inject.Inject;

public class ExportRequestFactory {

	private final DescriptiveMetadataStore services;

	@Inject
	public ExportRequestFactory(final DescriptiveMetadataStore services) {
		this.services = services;
	}

	public ExportRequest create() {
		return new ExportRequest(services);
	}

}
