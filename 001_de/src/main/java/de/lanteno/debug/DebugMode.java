/*
 * Keeps a debug switch on disk. The mode counts as enabled while an empty .debug file exists in
 * the app's storage directory, so the setting survives restarts and every check reads the file
 * system again.
 */
package de.lanteno.debug;

import com.google.common.base.Preconditions;

import de.lanteno.process.AppDirectories;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebugMode {

	private static final String DEBUG_FILE_NAME = ".debug";
	
	private static final Logger LOG = LoggerFactory.getLogger(DebugMode.class);

	/**
	 * This is built during class initialization, so if the app-name property is missing, loading
	 * the class fails instead of a later call.
	 */
	private static final File debugFile = new File(getStorageDirectory(), DEBUG_FILE_NAME);
	
	/**
	 * @return Returns true if the debug mode is enabled.
	 */
	public static boolean isDebugEnabled() {
		return debugFile.exists();
	}
	
	/**
	 * Enable or disable the debug mode.
	 * 
	 * @param enabled  If true the debug mode will be enabled, disabled otherwise.
	 */
	public static synchronized void setDebugEnabled(boolean enabled) {
		
		try {
			if (debugFile.exists() == enabled) {
				return;
			}
			if (enabled) {
				// Opening the stream creates the empty marker file, and closing it at once leaves
				// no handle open.
				new FileOutputStream(debugFile).close();
			} else {
				if (!debugFile.delete()) {
					LOG.warn("Unable to delete debug mode file {}", debugFile);
				}
			}
		} catch (IOException e) {
			LOG.warn("Unable to create debug mode file {}", debugFile, e);
		}
		
	}
	
	private static File getStorageDirectory() {
		return AppDirectories.getAppDirectory(getAppName());
	}
	
	private static String getAppName() {
		String appName = System.getProperty("de.lanteno.app.storage.appName");
		Preconditions.checkState(appName != null, "No app name set, use system property de.lanteno.app.storage.appName");
		return appName;
	}
	
}
