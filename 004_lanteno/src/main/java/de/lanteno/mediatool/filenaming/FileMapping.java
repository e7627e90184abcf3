package de.lanteno.mediatool.filenaming;

import de.lanteno.base.Pair;
import de.lanteno.items.MediaItem;

/**
 * One preview row: the evaluated pair and its validation. A null status means no problem was
 * found.
 */
public class FileMapping {

	private final Pair<MediaItem, MediaItem> evaluation;
	private final MappingValidation status;

	public FileMapping(Pair<MediaItem, MediaItem> evaluation, MappingValidation status) {
		this.evaluation = evaluation;
		this.status = status;
	}

	public Pair<MediaItem, MediaItem> getEvaluation() {
		return evaluation;
	}

	public MappingValidation getStatus() {
		return status;
	}
}
