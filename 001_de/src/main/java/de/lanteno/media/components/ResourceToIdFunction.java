/*
 * Maps a node to its path; IndexItemsMatcher uses this to build its initial set of pending ids.
 */
package de.lanteno.media.components;

import com.google.common.base.Function;

import de.lanteno.content.FsNode;
import de.lanteno.content.FsPath;

class ResourceToIdFunction implements Function<FsNode, FsPath> {

	final IndexItemsMatcher parent;

	ResourceToIdFunction(final IndexItemsMatcher parent) {
		this.parent = parent;
	}

	public FsPath toId(final FsNode item) {
		return item.getPath();
	}

	@Override
	public FsPath apply(final FsNode input) {
		return toId(input);
	}
}
