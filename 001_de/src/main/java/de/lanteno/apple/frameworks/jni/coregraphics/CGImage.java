package de.lanteno.apple.frameworks.jni.coregraphics;

import de.lanteno.apple.frameworks.jni.corefoundation.CFBase;
import de.lanteno.jni.Include;

/**
 * Core Graphics bitmap images (macOS). The native side lives in the AppleFrameworks library.
 */
@Include(value = "CoreGraphics/CGImage.h")
public class CGImage {

	@Include(value = "CoreGraphics/CGImage.h")
	public static class CGImageRef extends CFBase.CFTypeRef<CGImageRef> {

		private CGImageRef(long peerRef) {
			super(peerRef, CGImageRef.class);
		}
	}

	/** The CGBitmapInfo masks of CGImage.h. */
	public enum CGBitmapInfo {
		kCGBitmapAlphaInfoMask(0x1F);

		private final int value;

		CGBitmapInfo(int value) {
			this.value = value;
		}

		public int value() {
			return value;
		}
	}

	/** The CGImageAlphaInfo values of CGImage.h. */
	public enum CGImageAlphaInfo {
		kCGImageAlphaNone(0), kCGImageAlphaPremultipliedLast(1), kCGImageAlphaPremultipliedFirst(2),
		kCGImageAlphaLast(3), kCGImageAlphaFirst(4), kCGImageAlphaNoneSkipLast(5), kCGImageAlphaNoneSkipFirst(6);

		private final int value;

		CGImageAlphaInfo(int value) {
			this.value = value;
		}

		public int value() {
			return value;
		}
	}

	private CGImage() {
	}

	public static native long CGImageGetWidth(CGImageRef image);

	public static native long CGImageGetHeight(CGImageRef image);

	public static native long CGImageGetBytesPerRow(CGImageRef image);

	public static native long CGImageGetBitsPerPixel(CGImageRef image);

	public static native long CGImageGetBitsPerComponent(CGImageRef image);

	/** The image's CGBitmapInfo: alpha info, float and byte-order bits. */
	public static native int CGImageGetBitmapInfo(CGImageRef image);

	/** Under the Get rule, the caller does not own the returned color space. */
	public static native CGColorSpace.CGColorSpaceRef CGImageGetColorSpace(CGImageRef image);

	/** Under the Get rule, the caller does not own the returned data provider. */
	public static native CGDataProvider.CGDataProviderRef CGImageGetDataProvider(CGImageRef image);

	public static native void CGImageRelease(CGImageRef image);
}
