/*
 * Turns lsof output into the owning process. The header line is skipped, and each later line is
 * split on whitespace: its first token is stored as the name and its second is parsed as an
 * integer id, so the last line wins.
 */
package de.lanteno.mediatool.navigator.actions;

import de.lanteno.process.LineListener;

class LsofLineListener implements LineListener {

	final LsofCommand command;
	
	LsofLineListener(LsofCommand command) {
		this.command = command;
		this.firstLineSkipped = false;
	}

	/* Skip first line as it only provides the headers. */
	private boolean firstLineSkipped;
	@Override
	public void lineAvailable(String line) {
		if (firstLineSkipped)
			parseLine(line);
		else
			firstLineSkipped = true;
	}
	
	private void parseLine(String line) {
		String tok[] = line.split("\\s+");
		command.processName = tok[0];
		command.processId = Integer.parseInt(tok[1]);
	}

}
