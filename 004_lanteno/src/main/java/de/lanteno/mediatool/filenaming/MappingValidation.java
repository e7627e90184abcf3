/*
 * Describes one finding for a computed output file: the problem, its severity, the target file and
 * optional extra values. For PatternEvaluationError the worker passes the failing variable key as
 * the only param.
 */
package de.lanteno.mediatool.filenaming;

import de.lanteno.content.RegularFile;

public class MappingValidation {

	private final ValidationProblem problem;
	private final Severity severity;
	private final RegularFile target;
	private final Object[] params;

	public MappingValidation(ValidationProblem problem, Severity severity, RegularFile evaluateResult, Object ...params) {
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

	public RegularFile getTarget() {
		return target;
	}

	public Object[] getParams() {
		return params;
	}
}
