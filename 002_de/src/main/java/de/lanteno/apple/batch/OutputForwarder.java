/*
 * Line listener that hands each output line of the process to StatusPollProcess.handleOutputLine
 * for parsing.
 */
package de.lanteno.apple.batch;

import de.lanteno.process.LineListener;

class OutputForwarder implements LineListener {

	final StatusPollProcess poller;
	
	OutputForwarder(final StatusPollProcess poller) {
		this.poller = poller;
	}

	@Override
	public void lineAvailable(String line) {
		poller.handleOutputLine(line);
	}

}
