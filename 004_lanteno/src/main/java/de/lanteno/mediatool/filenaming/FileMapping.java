/*
 * Couples one evaluated file pair with the status that validation produced for it; the status is
 * null when validation reported nothing, and the update worker creates these for the presenter's
 * list.
 */
package de.lanteno.mediatool.filenaming;

import de.lanteno.base.Pair;
import de.lanteno.content.RegularFile;

public class FileMapping {

	private final Pair<RegularFile, RegularFile> evaluation;
	private final MappingValidation status;

	public FileMapping(Pair<RegularFile, RegularFile> evaluation, MappingValidation status) {
		this.evaluation = evaluation;
		this.status = status;
	}

	public Pair<RegularFile, RegularFile> getEvaluation() {
		return evaluation;
	}

	public MappingValidation getStatus() {
		return status;
	}
}
