package de.lanteno.media.components.metadata;

import java.util.List;

/**
 * Holds media IDs; addAll takes varargs, so zero items are allowed.
 */
public interface CueCollection {

	void addAll(MediaItemId... items);

	void add(MediaItemId item);

	/**
	 * A list of media IDs
	 *
	 * @return list of media IDs
	 */
	List<MediaItemId> getItems();
}
