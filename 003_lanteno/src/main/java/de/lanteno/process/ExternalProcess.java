package de.lanteno.process;

import java.util.List;

/**
 * A program run with an argument list set before the run; each stdout line goes to the line
 * listeners, and the subclass turns the exit status into the run's result.
 */
public abstract class ExternalProcess extends ProcessRunner<Object> {

	protected ExternalProcess(String program) {
		super(program);
	}

	/**
	 * Replaces the arguments given earlier; the program stays first.
	 */
	public void setArguments(List<String> arguments) {
		initCommand();
		addArguments(arguments);
	}

	public void addLineListener(LineListener listener) {
		addStdoutConsumer(listener);
	}

	protected abstract Object createResult(int exitStatus);

	@Override
	protected Object handleExit(int exitValue) {
		return createResult(exitValue);
	}
}
