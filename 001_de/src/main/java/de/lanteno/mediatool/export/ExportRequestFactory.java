/*
 * Keeps the injected IndexControl and CustomConfigLoader and returns a new ExportRequest on each
 * createRequest call, so every export starts from a fresh builder that already carries those two
 * dependencies.
 */
package de.lanteno.mediatool.export;

import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.index.IndexControl;

import javax.inject.Inject;

public class ExportRequestFactory {
	private final IndexControl library;
	private final CustomConfigLoader settings;

	@Inject
	public ExportRequestFactory(IndexControl library, CustomConfigLoader settings) {
		this.library = library;
		this.settings = settings;
	}

	public ExportRequest createRequest() {
		return new ExportRequest(library, settings);
	}
}
