/*
 * Reports rejected job inputs with one fixed message, and the workflow and inputs passed in are
 * not kept.
 */
package de.lanteno.media.components.telestream;

class VantageJobInputsException extends VantageException {

	VantageJobInputsException(VantageWorkflow workflow, VantageJobInputs jobInputs) {
		super("Error submitting job inputs to vantage workflow. Please check parameters.");
	}

}
