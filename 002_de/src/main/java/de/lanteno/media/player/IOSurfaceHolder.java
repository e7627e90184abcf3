package de.lanteno.media.player;

import de.lanteno.apple.frameworks.jni.corefoundation.CFBase;
import de.lanteno.apple.frameworks.jni.iosurface.IOSurfaceAPI;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;

// Releases the IOSurface once every plane buffer referencing it has been freed.
class IOSurfaceHolder implements AVUtilLib.FreeAVBufferCallback {

	private int refCount = 0;
	private IOSurfaceAPI.IOSurfaceRef surface;

	IOSurfaceHolder(IOSurfaceAPI.IOSurfaceRef surface) {
		this.surface = surface;
	}

	/**
	 * Called once per plane buffer that references the surface.
	 */
	void retain() {
		refCount++;
	}

	@Override
	public void free() {
		if(--refCount <= 0) {
			CFBase.release(surface);
		}
	}
}
