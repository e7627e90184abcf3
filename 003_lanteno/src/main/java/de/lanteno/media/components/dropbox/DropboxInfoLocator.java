/*
 * Finds the current user's Dropbox info.json and parses it into DropboxInfoJson. It returns empty
 * when no file is found or when reading or parsing fails.
 */
package de.lanteno.media.components.dropbox;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;

import de.lanteno.platform.HardwareSupport;

import java.io.File;
import java.io.FileReader;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DropboxInfoLocator {

	private static final Logger log = LoggerFactory.getLogger(DropboxInfoLocator.class);
	
	
	public Optional<DropboxInfoJson> detect() {
		try {
			File location;
			if (HardwareSupport.isWindows()) {
				// APPDATA is tried first, and LOCALAPPDATA only when no file is found there.
				location = new File(System.getenv("APPDATA"), "Dropbox/info.json");
				if (!location.exists()) {
					location = new File(System.getenv("LOCALAPPDATA"), "Dropbox/info.json");
				}
			}
			else {
				location = new File(System.getProperty("user.home"), ".dropbox/info.json");
			}
			
			if (location.exists()) {
				Gson gson = new GsonBuilder().create();
				return Optional.of(gson.fromJson(new JsonReader(new FileReader(location)), DropboxInfoJson.class));
			}
		}
		catch (Exception e) {
			log.warn("Dropbox detectipon failed", e);
		}
		return Optional.empty();
	}
}
