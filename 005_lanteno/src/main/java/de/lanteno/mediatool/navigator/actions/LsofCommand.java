/*
 * Runs lsof with output capture off and feeds each output line to an LsofLineListener that fills
 * commandName and pid. The result is commandName as it stands after the run.
 */
package de.lanteno.mediatool.navigator.actions;

import de.lanteno.platform.AbstractWorker;
import de.lanteno.platform.LineListener;

public class LsofCommand extends AbstractWorker {

	String commandName;

	int pid;

	private LineListener lineListener = new LsofLineListener(this);

	public LsofCommand() {
		super("lsof");
		addLineListener(lineListener);
		setCaptureOutput(false);
	}

	protected String outputText(int processResult) {
		return commandName;
	}

	public String getCommandName() {
		return commandName;
	}

	public int getPid() {
		return pid;
	}

	@Override
	protected Object getResult(int exitValue) {		
		return outputText(exitValue);
	}


}
