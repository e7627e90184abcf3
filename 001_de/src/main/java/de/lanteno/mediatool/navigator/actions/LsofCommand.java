/*
 * Runs lsof with exit-value checking off and feeds stdout to an LsofLineParser. The parser writes
 * each data line's process name and PID into this command, and handleExit returns the name.
 */
package de.lanteno.mediatool.navigator.actions;

import de.lanteno.process.LineListener;
import de.lanteno.process.ProcessRunner;

public class LsofCommand extends ProcessRunner {

    String processName;
    /**
     * Stays 0 when no data line was parsed, because it is never set otherwise.
     */
    int processId;

    private LineListener listener = new LsofLineParser(
	    this);

    public LsofCommand() {
	super("lsof");
	addStdoutConsumer(listener);
	setCheckExitValue(false);
    }

    protected String currentProcessName(int exitValue) {
	return processName;
    }

    public String checkNotRunning() {
	return processName;
    }

    public int checkRunning() {
	return processId;
    }

    @Override
    protected Object handleExit(int exitValue) {
	return currentProcessName(exitValue);
    }
}
