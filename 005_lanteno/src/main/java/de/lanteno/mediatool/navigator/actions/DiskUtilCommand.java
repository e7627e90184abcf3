/*
 * Process wrapper that runs diskutil info on the dialog's device path and returns its captured
 * standard output as one string.
 */
package de.lanteno.mediatool.navigator.actions;

import de.lanteno.platform.AbstractWorker;
import de.lanteno.platform.OutputBuffer;

class DiskUtilCommand extends AbstractWorker {

	private OutputBuffer output = new OutputBuffer();
	
	
	
	public DiskUtilCommand(DeviceInfoDialog actionDeviceInfoDialog) {
		super("diskutil");
		addArguments("info", actionDeviceInfoDialog.device.getPath());
		setOutput(output);
		setCaptureOutput(true);
	}

	protected String outputText(int exitValue) {
		return output.toString();
	}

	/**
	 * The exit value is ignored, so a failing run still yields whatever output was captured.
	 */
	@Override
	protected Object getResult(int exitValue) {
		return outputText(exitValue);
	}

}
