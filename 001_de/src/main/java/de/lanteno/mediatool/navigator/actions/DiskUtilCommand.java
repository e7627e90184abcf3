/*
 * Runs diskutil info on the owning dialog's device path. Stdout is collected in an
 * OutputCollector, and handleExit returns that text. Exit-value checking is switched on.
 */
package de.lanteno.mediatool.navigator.actions;

import de.lanteno.process.OutputCollector;
import de.lanteno.process.ProcessRunner;

class DiskUtilCommand extends ProcessRunner {

    private OutputCollector output = new OutputCollector();

    final DeviceInfoDialog owner;

    public DiskUtilCommand(DeviceInfoDialog owner) {
	super("diskutil");
	this.owner = owner;
	// owner.device must be non-null here, or the constructor throws a NullPointerException.
	addArguments("info", owner.device.getPath());
	addStdoutConsumer(output);
	setCheckExitValue(true);
    }

    protected String getOutput(int exitValue) {
	return output.toString();
    }

    @Override
    protected Object handleExit(int exitValue) {
	return getOutput(exitValue);
    }
}
