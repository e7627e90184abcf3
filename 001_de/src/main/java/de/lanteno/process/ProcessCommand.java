/*
 * Wraps ProcessRunner around one program and its arguments, with each setter passing straight to
 * the runner's own method and the exit value returned unchanged.
 */
package de.lanteno.process;

import java.util.List;

/**
 * Runs one external command line; call() returns the process's exit code.
 */
public class ProcessCommand extends ProcessRunner<Integer> {

	public ProcessCommand(String program, String... arguments) {
		super(program);
		addArguments(arguments);
	}

	public void setRedirectErrors(boolean redirect) {
		setRedirectStderr(redirect);
	}

	/** Receives standard output line by line. */
	public void setOutputListener(LineListener listener) {
		addStdoutConsumer(listener);
	}

	public void setStandardOutput(OutputBytesHandler output) {
		addStdoutHandler(output);
	}

	public void setErrorOutput(OutputBytesHandler output) {
		addStderrHandler(output);
	}

	public void setEnvironment(String key, String value) {
		putEnvironment(key, value);
	}

	public List<String> getCommandLine() {
		return getCommand();
	}

	public String toCommandLine() {
		// Joins the parts with single spaces and adds no quoting, so an argument containing a
		// space cannot be told apart in this text.
		return String.join(" ", getCommand());
	}

	@Override
	protected Integer handleExit(int exitValue) {
		return exitValue;
	}
}
