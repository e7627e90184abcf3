/*
 * Creates a new ExportTaskBuilder on each call and hands it the two services injected here, so
 * each export dialog starts from a new builder.
 */
package de.lanteno.mediatool.export.fcpxml;

import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.config.CustomConfigLoader;

import javax.inject.Inject;

public class ExportFactory {

	private final IndexControl mediaManager;
	private final CustomConfigLoader mediaStore;

	@Inject
	public ExportFactory(IndexControl mediaManager, CustomConfigLoader mediaStore) {
		this.mediaManager = mediaManager;
		this.mediaStore = mediaStore;
	}

	public ExportTaskBuilder createTask() {
		return new ExportTaskBuilder(this.mediaManager, this.mediaStore);
	}
}
