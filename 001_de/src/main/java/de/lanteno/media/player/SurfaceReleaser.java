/*
 * Counts the buffers sharing one IOSurface: retain adds one per buffer, each run() drops one, and
 * the surface is released once the count reaches zero or below.
 */
package de.lanteno.media.player;

import de.lanteno.apple.frameworks.jni.corefoundation.CFBase;
import de.lanteno.apple.frameworks.jni.iosurface.IOSurfaceAPI.IOSurfaceRef;

class SurfaceReleaser implements Runnable {
	private int refCount = 0;
	private IOSurfaceRef surface;

	SurfaceReleaser(IOSurfaceRef surface) {
		this.surface = surface;
	}

	void retain() {
		refCount += 1;
	}

	@Override
	public void run() {
		refCount -= 1;

		if (refCount <= 0) {
			CFBase.release(surface);
		}
	}
}
