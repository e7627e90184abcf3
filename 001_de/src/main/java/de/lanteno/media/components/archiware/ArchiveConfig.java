/*
 * Holds the path of the command-line executable that Archiver gives to each client it builds.
 */
package de.lanteno.media.components.archiware;

public class ArchiveConfig {
	final String executablePath;

	public ArchiveConfig(String executablePaht) {
		this.executablePath = executablePaht;
	}
}
