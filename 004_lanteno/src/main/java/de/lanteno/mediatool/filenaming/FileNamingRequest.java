/*
 * Holds the files and the naming settings. With only getters, both keep the values the injecting
 * constructor set.
 */
package de.lanteno.mediatool.filenaming;

import de.lanteno.media.components.MediaEntry;

import java.util.List;

import javax.inject.Inject;

public class FileNamingRequest {

	private List<MediaEntry> files;
	private FileNamingSettings settings;

	@Inject
	public FileNamingRequest(List<MediaEntry> files, FileNamingSettings settings) {
		this.files = files;
		this.settings = settings;
	}

	public List<MediaEntry> getFiles() {
		return files;
	}

	public FileNamingSettings getSettings() {
		return settings;
	}

}
