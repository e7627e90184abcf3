/*
 * Component variable whose value is the camera field of a MediaItem.
 */
package de.lanteno.mediatool.variables;

import de.lanteno.media.components.metadata.MediaItem;

import java.util.Set;

final class AngleVariable extends ComponentVariable {
	AngleVariable(String key, String title, String description, Set<Context> supportedContexts) {
		super(key, title, description, supportedContexts);
	}

	@Override
	protected Object extractComponent(MediaItem item) {
		// Returned unchanged, so the value has whatever type getCamera yields.
		return item.getCamera();
	}

}
