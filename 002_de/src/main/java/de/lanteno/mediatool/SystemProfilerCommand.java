/*
 * Runs the macOS system_profiler tool at mini detail level for hardware and software data, and
 * returns everything it printed as one String.
 */
package de.lanteno.mediatool;

import de.lanteno.process.ProcessRunner;
import de.lanteno.process.OutputCollector;

class SystemProfilerCommand extends ProcessRunner<Object> {
	
	private OutputCollector profiler = new OutputCollector();
	
	public SystemProfilerCommand() {
		super("system_profiler");
		addArguments("-detailLevel", "mini", "SPHardwareDataType", "SPSoftwareDataType");
		addStdoutConsumer(profiler);
		setRedirectStderr(true);
	}
	
	protected String getOutput(int exitCode) {
		return profiler.toString();
	}
	
	@Override
	protected Object handleExit(int exitCode) {
		// The collected output is returned whatever the exit code, and it is empty if nothing was
		// printed.
		return getOutput(exitCode);
	}
}
