package de.lanteno.apple.frameworks.jni.coregraphics;

import de.lanteno.apple.frameworks.jni.corefoundation.CFBase;
import de.lanteno.jni.Include;
import de.lanteno.jni.Pointer;

/**
 * Core Graphics color spaces (macOS). The native side lives in the AppleFrameworks library.
 */
@Include(value = "CoreGraphics/CGColorSpace.h")
public class CGColorSpace {

	@Include(value = "CoreGraphics/CGColorSpace.h")
	public static class CGColorSpaceRef extends CFBase.CFTypeRef<CGColorSpaceRef> {

		private CGColorSpaceRef(long peerRef) {
			super(peerRef, CGColorSpaceRef.class);
		}
	}

	/** The CGColorSpaceModel values of CGColorSpace.h. */
	public enum CGColorSpaceModel {
		kCGColorSpaceModelUnknown(-1), kCGColorSpaceModelMonochrome(0), kCGColorSpaceModelRGB(1),
		kCGColorSpaceModelCMYK(2), kCGColorSpaceModelLab(3), kCGColorSpaceModelDeviceN(4),
		kCGColorSpaceModelIndexed(5), kCGColorSpaceModelPattern(6), kCGColorSpaceModelXYZ(7);

		private final int value;

		CGColorSpaceModel(int value) {
			this.value = value;
		}

		public int value() {
			return value;
		}
	}

	private CGColorSpace() {
	}

	/** CGColorSpaceGetModel as its int value. */
	private static native int modelValue(CGColorSpaceRef space);

	/** The space's model; a value this binding does not list counts as unknown. */
	public static CGColorSpaceModel CGColorSpaceGetModel(CGColorSpaceRef space) {
		int value = modelValue(space);
		for (CGColorSpaceModel model : CGColorSpaceModel.values()) {
			if (model.value() == value) {
				return model;
			}
		}
		return CGColorSpaceModel.kCGColorSpaceModelUnknown;
	}

	public static native long CGColorSpaceGetNumberOfComponents(CGColorSpaceRef space);

	/** The base space of an indexed or pattern space; the caller does not own it. */
	public static native CGColorSpaceRef CGColorSpaceGetBaseColorSpace(CGColorSpaceRef space);

	public static native long CGColorSpaceGetColorTableCount(CGColorSpaceRef space);

	/** Copies the color table of an indexed space, count times the base components bytes, into table. */
	public static native void CGColorSpaceGetColorTable(CGColorSpaceRef space, Pointer<Byte> table);
}
