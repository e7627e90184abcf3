/*
 * Skips the first line of lsof output as the header. For each later line it stores the first
 * whitespace-separated token as the process name and the second as the PID, so the last line wins.
 */
package de.lanteno.mediatool.navigator.actions;

import de.lanteno.process.LineListener;

class LsofLineParser implements LineListener {

    private boolean headerSeen;

    final LsofCommand command;

    LsofLineParser(LsofCommand command) {
	this.command = command;
	headerSeen = false;
    }

    @Override
    public void lineAvailable(String line) {
	if (headerSeen) {
	    parseLine(line);
	} else {
	    headerSeen = true;
	}
    }

    private void parseLine(String line) {
	String[] tokens = line.split("\\s+");
	command.processName = tokens[0];
	// A second token that is not a number makes parseInt throw a NumberFormatException.
	command.processId = Integer.parseInt(tokens[1]);
    }

}
