/*
 * Accepts names whose extension is jpg or jpeg in any letter case and rejects names for which no
 * extension is found.
 */
package de.lanteno.media.qt.mjpeg;

import de.lanteno.file.FileUtils;

import java.io.File;
import java.io.FilenameFilter;

class JpegFileFilter implements FilenameFilter {
	
	@Override
	public boolean accept (File dir, String name) {
		String ext = FileUtils.getExtension(name);
		if (ext == null) {
			return false;
		}
		return 
				ext.equalsIgnoreCase("jpg") ||
				ext.equalsIgnoreCase("jpeg");
	}

}
