package de.lanteno.process;

/**
 * The exit value of one run of an external program.
 */
public class ProcessResult {

	private final int exitValue;

	protected ProcessResult(int exitValue) {
		this.exitValue = exitValue;
	}

	public int getExitValue() {
		return exitValue;
	}
}
