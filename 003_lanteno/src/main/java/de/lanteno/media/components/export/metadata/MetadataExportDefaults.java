/*
 * Render options that turn off both default and subclip inclusion and inherit everything else.
 */
package de.lanteno.media.components.export.metadata;

import de.lanteno.media.components.sources.RenderOptions;

public class MetadataExportDefaults extends RenderOptions {

	@Override
	protected boolean includesDefault() {
		return false;
	}

	@Override
	protected boolean includesSubclips() {
		return false;
	}
}
