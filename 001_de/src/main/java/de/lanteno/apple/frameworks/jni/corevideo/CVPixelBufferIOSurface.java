package de.lanteno.apple.frameworks.jni.corevideo;

import de.lanteno.apple.frameworks.jni.iosurface.IOSurfaceAPI;
import de.lanteno.jni.Include;
import de.lanteno.jni.Library;
import de.lanteno.jni.NativeLibrary;

/**
 * The IOSurface behind a pixel buffer.
 */
@NativeLibrary(value = "AppleFrameworks")
@Include(value = "CoreVideo/CVPixelBufferIOSurface.h")
public class CVPixelBufferIOSurface extends Library {

	static {
		Library.register(CVPixelBufferIOSurface.class);
	}

	/**
	 * A Get call: the surface belongs to the pixel buffer and lives as long as it; null when the
	 * buffer is not backed by an IOSurface.
	 */
	public static native IOSurfaceAPI.IOSurfaceRef CVPixelBufferGetIOSurface(CVPixelBuffer.CVPixelBufferRef pixelBuffer);
}
