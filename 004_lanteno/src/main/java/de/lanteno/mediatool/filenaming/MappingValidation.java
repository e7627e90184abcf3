package de.lanteno.mediatool.filenaming;

import de.lanteno.items.MediaItem;

/**
 * Problem, severity and target for one mapping. params carry extra values, such as the failed key
 * for PatternEvaluationError.
 */
public class MappingValidation {

	private final ValidationProblem problem;
	private final Severity severity;
	private final MediaItem target;
	private final Object[] params;

	public MappingValidation(ValidationProblem problem, Severity severity, MediaItem evaluateResult, Object ...params) {
		this.problem = problem;
		this.severity = severity;
		this.target = evaluateResult;
		this.params = params;
	}

	public ValidationProblem getProblem() {
		return problem;
	}

	public Severity getSeverity() {
		return severity;
	}

	public MediaItem getTarget() {
		return target;
	}

	public Object[] getParams() {
		return params;
	}
}
