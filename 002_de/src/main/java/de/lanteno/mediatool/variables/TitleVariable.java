/*
 * Component variable whose value is the description field of a MediaItem, returned unchanged.
 */
package de.lanteno.mediatool.variables;

import de.lanteno.media.components.metadata.MediaItem;

import java.util.Set;

final class TitleVariable extends ComponentVariable {

	TitleVariable(String key, String title, String description, Set<Context> supportedContexts) {
		super(key, title, description, supportedContexts);
	}

	@Override
	protected Object extractComponent(MediaItem item) {
		return item.getDescription();
	}

}
