/*
 * Holds a LUT base folder together with the creative and camera sub-paths that LutSyncService
 * passes to StartupLauncher.register. The factories fill an unused array with an empty array
 * rather than null, and forCamera leaves both arrays empty.
 */
package de.lanteno.mediatool.lutmenu;

import de.lanteno.content.Folder;

class LutLocation {

	final Folder resource;
	final String[] creativePaths;
	final String[] cameraPaths;

	private LutLocation(Folder resource, String[] creativePaths, String[] cameraPaths) {
		super();
		this.resource = resource;
		this.creativePaths = creativePaths;
		this.cameraPaths = cameraPaths;
	}

	static LutLocation forCamera(Folder base) {
		return new LutLocation(base, new String[0], new String[0]);
	}

	static LutLocation forCameraWithPaths(Folder base, String... cameraPaths) {
		return new LutLocation(base, new String[0], cameraPaths);
	}

	static LutLocation forCreative(Folder base, String... creativePaths) {
		return new LutLocation(base, creativePaths, new String[0]);
	}
}
