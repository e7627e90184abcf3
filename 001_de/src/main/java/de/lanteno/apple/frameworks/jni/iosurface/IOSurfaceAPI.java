/*
 * Java bindings for the IOSurface C API: create a surface from a property dictionary, lock and
 * unlock it, read its size, layout and pixel format for the whole surface or for each plane, and
 * track its use count. The static block registers the class first; the key and lock-option fields
 * are then filled in the order written, each by one call to a private native getter.
 * describeSurface is the only method written in Java. It calls the getters one after another and
 * joins their results into a multi-line text report.
 */
package de.lanteno.apple.frameworks.jni.iosurface;

import de.lanteno.apple.frameworks.jni.corefoundation.CFBase;
import de.lanteno.apple.frameworks.jni.corefoundation.CFDictionary;
import de.lanteno.apple.frameworks.jni.corefoundation.CFString;
import de.lanteno.base.LineSeparators;
import de.lanteno.jni.Header;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.Library;
import de.lanteno.jni.NativeConstant;
import de.lanteno.jni.NativeLibrary;
import de.lanteno.jni.NativeType;
import de.lanteno.jni.Pointer;
import de.lanteno.media.av.FourCC;

@NativeLibrary(
	value = "AppleFrameworks"
)
@Header(
	value = "IOSurface/IOSurfaceAPI.h"
)
public class IOSurfaceAPI extends Library {

	static {
		// Registers before the key fields below, whose initializers call the native getters.
		Library.register(IOSurfaceAPI.class);
	}

	/**
	 * Private getters for the dictionary keys; callers use the public fields below, which hold the
	 * values read once at class initialization.
	 */
	@NativeConstant
	private static native CFString.CFStringRef kIOSurfaceAllocSize(
	);

	@NativeConstant
	private static native CFString.CFStringRef kIOSurfaceWidth(
	);

	@NativeConstant
	private static native CFString.CFStringRef kIOSurfaceHeight(
	);

	@NativeConstant
	private static native CFString.CFStringRef kIOSurfaceBytesPerRow(
	);

	@NativeConstant
	private static native CFString.CFStringRef kIOSurfaceBytesPerElement(
	);

	@NativeConstant
	private static native CFString.CFStringRef kIOSurfaceElementWidth(
	);

	@NativeConstant
	private static native CFString.CFStringRef kIOSurfaceElementHeight(
	);

	@NativeConstant
	private static native CFString.CFStringRef kIOSurfaceOffset(
	);

	@NativeConstant
	private static native CFString.CFStringRef kIOSurfacePlaneInfo(
	);

	@NativeConstant
	private static native CFString.CFStringRef kIOSurfacePlaneWidth(
	);

	@NativeConstant
	private static native CFString.CFStringRef kIOSurfacePlaneHeight(
	);

	@NativeConstant
	private static native CFString.CFStringRef kIOSurfacePlaneBytesPerRow(
	);

	@NativeConstant
	private static native CFString.CFStringRef kIOSurfacePlaneOffset(
	);

	@NativeConstant
	private static native CFString.CFStringRef kIOSurfacePlaneSize(
	);

	@NativeConstant
	private static native CFString.CFStringRef kIOSurfacePlaneBase(
	);

	@NativeConstant
	private static native CFString.CFStringRef kIOSurfacePlaneBytesPerElement(
	);

	@NativeConstant
	private static native CFString.CFStringRef kIOSurfacePlaneElementWidth(
	);

	@NativeConstant
	private static native CFString.CFStringRef kIOSurfacePlaneElementHeight(
	);

	@NativeConstant
	private static native CFString.CFStringRef kIOSurfaceCacheMode(
	);

	@NativeConstant
	private static native CFString.CFStringRef kIOSurfacePixelFormat(
	);

	/**
	 * Lock options come back as plain ints rather than key strings, so they are exposed below as
	 * int fields.
	 */
	@NativeConstant
	private static native int kIOSurfaceLockReadOnly(
	);

	@NativeConstant
	private static native int kIOSurfaceLockAvoidSync(
	);

	/**
	 * Static initializers run after the registering block above, so each native getter runs once,
	 * on an already registered class.
	 */
	public static final CFString.CFStringRef allocSizeKey = kIOSurfaceAllocSize(
	);

	public static final CFString.CFStringRef widthKey = kIOSurfaceWidth(
	);

	public static final CFString.CFStringRef heightKey = kIOSurfaceHeight(
	);

	public static final CFString.CFStringRef bytesPerRowKey = kIOSurfaceBytesPerRow(
	);

	public static final CFString.CFStringRef bytesPerElementKey = kIOSurfaceBytesPerElement(
	);

	public static final CFString.CFStringRef elementWidthKey = kIOSurfaceElementWidth(
	);

	public static final CFString.CFStringRef elementHeightKey = kIOSurfaceElementHeight(
	);

	public static final CFString.CFStringRef offsetKey = kIOSurfaceOffset(
	);

	/**
	 * The plane keys name the entries of each per-plane dictionary stored under planeInfoKey, for
	 * surfaces with more than one plane.
	 */
	public static final CFString.CFStringRef planeInfoKey = kIOSurfacePlaneInfo(
	);

	public static final CFString.CFStringRef planeWidthKey = kIOSurfacePlaneWidth(
	);

	public static final CFString.CFStringRef planeHeightKey = kIOSurfacePlaneHeight(
	);

	public static final CFString.CFStringRef planeBytesPerRowKey = kIOSurfacePlaneBytesPerRow(
	);

	public static final CFString.CFStringRef planeOffsetKey = kIOSurfacePlaneOffset(
	);

	public static final CFString.CFStringRef planeSizeKey = kIOSurfacePlaneSize(
	);

	public static final CFString.CFStringRef planeBaseKey = kIOSurfacePlaneBase(
	);

	public static final CFString.CFStringRef planeBytesPerElementKey = kIOSurfacePlaneBytesPerElement(
	);

	public static final CFString.CFStringRef planeElementWidthKey = kIOSurfacePlaneElementWidth(
	);

	public static final CFString.CFStringRef planeElementHeightKey = kIOSurfacePlaneElementHeight(
	);

	public static final CFString.CFStringRef cacheModeKey = kIOSurfaceCacheMode(
	);

	public static final CFString.CFStringRef pixelFormatKey = kIOSurfacePixelFormat(
	);

	/**
	 * Pass these as the options argument of IOSurfaceLock and IOSurfaceUnlock, or 0 for none.
	 */
	public static final int lockReadOnly = kIOSurfaceLockReadOnly(
	);

	public static final int lockAvoidSync = kIOSurfaceLockAvoidSync(
	);

	/**
	 * The properties dictionary is keyed by the fields above, for example widthKey, heightKey,
	 * bytesPerElementKey and pixelFormatKey.
	 */
	public static native IOSurfaceRef IOSurfaceCreate(
		CFDictionary.CFDictionaryRef properties
	);

	/**
	 * The int result is the kernel return code of the lock call, with 0 for success; seed points
	 * to a uint32_t that receives the surface's seed value.
	 */
	public static native int IOSurfaceLock(
		IOSurfaceRef surfaceref,
		int options,
		@NativeType(
			value = "uint32_t*"
		)
		IntPointer seed
	);

	/**
	 * Pairs with IOSurfaceLock on the same surface; seed again receives the seed value.
	 */
	public static native int IOSurfaceUnlock(
		IOSurfaceRef surfaceref,
		int options,
		@NativeType(
			value = "uint32_t*"
		)
		IntPointer seed
	);

	/**
	 * size_t results, like this width, are carried in a Java long.
	 */
	public static native long IOSurfaceGetWidth(
		IOSurfaceRef surfaceref
	);

	public static native long IOSurfaceGetHeight(
		IOSurfaceRef surfaceref
	);

	public static native long IOSurfaceGetBytesPerElement(
		IOSurfaceRef surfaceref
	);

	public static native long IOSurfaceGetBytesPerRow(
		IOSurfaceRef surfaceref
	);

	public static native long IOSurfaceGetAllocSize(
		IOSurfaceRef surfaceref
	);

	/**
	 * The returned Pointer may be null; describeSurface prints a null result as 0x0.
	 */
	public static native Pointer<Void> IOSurfaceGetBaseAddress(
		IOSurfaceRef surfaceref
	);

	public static native long IOSurfaceGetElementWidth(
		IOSurfaceRef surfaceref
	);

	public static native long IOSurfaceGetElementHeight(
		IOSurfaceRef surfaceref
	);

	/**
	 * The pixel format is a four-character code packed into an int; describeSurface shows it both
	 * as a number and through FourCC.
	 */
	public static native int IOSurfaceGetPixelFormat(
		IOSurfaceRef surfaceref
	);

	/**
	 * Plane-wise getters below take an index from 0 up to this count minus 1; describeSurface
	 * skips them entirely when the count is 0.
	 */
	public static native long IOSurfaceGetPlaneCount(
		IOSurfaceRef surfaceref
	);

	public static native long IOSurfaceGetWidthOfPlane(
		IOSurfaceRef surfaceref,
		@NativeType(
			value = "size_t"
		)
		long plane
	);

	public static native long IOSurfaceGetHeightOfPlane(
		IOSurfaceRef surfaceref,
		@NativeType(
			value = "size_t"
		)
		long plane
	);

	public static native long IOSurfaceGetBytesPerElementOfPlane(
		IOSurfaceRef surfaceref,
		@NativeType(
			value = "size_t"
		)
		long plane
	);

	public static native long IOSurfaceGetBytesPerRowOfPlane(
		IOSurfaceRef surfaceref,
		@NativeType(
			value = "size_t"
		)
		long plane
	);

	public static native Pointer<?> IOSurfaceGetBaseAddressOfPlane(
		IOSurfaceRef surfaceref,
		@NativeType(
			value = "size_t"
		)
		long plane
	);

	public static native long IOSurfaceGetElementWidthOfPlane(
		IOSurfaceRef surfaceref,
		@NativeType(
			value = "size_t"
		)
		long plane
	);

	public static native long IOSurfaceGetElementHeightOfPlane(
		IOSurfaceRef surfaceref,
		@NativeType(
			value = "size_t"
		)
		long plane
	);

	/**
	 * Builds the report by calling each whole-surface getter, then each per-plane getter for every
	 * plane, writing one "Label: value" line per call. Lines end with
	 * LineSeparators.lineSeparator(), and a dashed line closes the report. The surface is never
	 * locked here, so the base addresses shown are whatever the getters return at call time. For a
	 * 1920 by 1080 surface with one plane, the report begins with "Width: 1920", then "Height:
	 * 1080", and later holds "PlaneCount: 1" followed by one block of plane lines.
	 */
	public static String describeSurface(
		IOSurfaceRef surfaceref
	) {
		StringBuilder builder = new StringBuilder(
			"IOSurfaceToString:"
		).append(
			LineSeparators.lineSeparator()
		);

		builder.append(
			"Width: "
		).append(
			IOSurfaceAPI.IOSurfaceGetWidth(
				surfaceref
			)
		);

		builder.append(
			LineSeparators.lineSeparator()
		);

		builder.append(
			"Height: "
		).append(
			IOSurfaceAPI.IOSurfaceGetHeight(
				surfaceref
			)
		);

		builder.append(
			LineSeparators.lineSeparator()
		);

		builder.append(
			"BytesPerElement: "
		).append(
			IOSurfaceAPI.IOSurfaceGetBytesPerElement(
				surfaceref
			)
		);

		builder.append(
			LineSeparators.lineSeparator()
		);

		builder.append(
			"BytesPerRow: "
		).append(
			IOSurfaceAPI.IOSurfaceGetBytesPerRow(
				surfaceref
			)
		);

		builder.append(
			LineSeparators.lineSeparator()
		);

		builder.append(
			"AllocSize: "
		).append(
			IOSurfaceAPI.IOSurfaceGetAllocSize(
				surfaceref
			)
		);

		builder.append(
			LineSeparators.lineSeparator()
		);

		Pointer<Void> pointer = IOSurfaceAPI.IOSurfaceGetBaseAddress(
			surfaceref
		);

		// Prints the raw peer address in lower-case hex without padding; a peer of 4096 gives
		// "0x1000", and a null pointer gives "0x0" without touching getPeer.
		builder.append(
			"BaseAddress: "
		).append(
			pointer != null ? "0x" + Long.toHexString(
				pointer.getPeer()
			) : "0x0"
		);

		builder.append(
			LineSeparators.lineSeparator()
		);

		builder.append(
			"ElementWidth: "
		).append(
			IOSurfaceAPI.IOSurfaceGetElementWidth(
				surfaceref
			)
		);

		builder.append(
			LineSeparators.lineSeparator()
		);

		builder.append(
			"ElementHeight: "
		).append(
			IOSurfaceAPI.IOSurfaceGetElementHeight(
				surfaceref
			)
		);

		builder.append(
			LineSeparators.lineSeparator()
		);

		int pixelFormat = IOSurfaceAPI.IOSurfaceGetPixelFormat(
			surfaceref
		);

		// The number is printed in decimal, followed by its FourCC text in quotes and brackets.
		builder.append(
			"PixelFormat: "
		).append(
			pixelFormat
		).append(
			" ('" + FourCC.toFourCcString(
				pixelFormat
			) + "')"
		);

		builder.append(
			LineSeparators.lineSeparator()
		);

		long planeCount = IOSurfaceAPI.IOSurfaceGetPlaneCount(
			surfaceref
		);

		builder.append(
			"PlaneCount: "
		).append(
			planeCount
		);

		builder.append(
			LineSeparators.lineSeparator()
		);

		// The int counter is compared with the long count, and each i is widened to long for the
		// size_t plane argument; a count of 0 adds no plane lines.
		for (int i = 0; i < planeCount; i++) {
			builder.append(
				"WidthOfPlane" + i + ": "
			).append(
				IOSurfaceAPI.IOSurfaceGetWidthOfPlane(
					surfaceref,
					i
				)
			);

			builder.append(
				LineSeparators.lineSeparator()
			);

			builder.append(
				"HeightOfPlane" + i + ": "
			).append(
				IOSurfaceAPI.IOSurfaceGetHeightOfPlane(
					surfaceref,
					i
				)
			);

			builder.append(
				LineSeparators.lineSeparator()
			);

			builder.append(
				"BytesPerElementOfPlane" + i + ": "
			).append(
				IOSurfaceAPI.IOSurfaceGetBytesPerElementOfPlane(
					surfaceref,
					i
				)
			);

			builder.append(
				LineSeparators.lineSeparator()
			);

			builder.append(
				"BytesPerRowOfPlane" + i + ": "
			).append(
				IOSurfaceAPI.IOSurfaceGetBytesPerRowOfPlane(
					surfaceref,
					i
				)
			);

			builder.append(
				LineSeparators.lineSeparator()
			);

			// Null handling matches the whole-surface base address above: a null pointer is
			// printed as 0x0.
			Pointer<?> planePointer = IOSurfaceAPI.IOSurfaceGetBaseAddressOfPlane(
				surfaceref,
				i
			);

			builder.append(
				"BaseAddressOfPlane: "
			).append(
				planePointer != null ? "0x" + Long.toHexString(
					planePointer.getPeer()
				) : "0x0"
			);

			builder.append(
				LineSeparators.lineSeparator()
			);

			builder.append(
				"ElementWidthOfPlane" + i + ": "
			).append(
				IOSurfaceAPI.IOSurfaceGetElementWidthOfPlane(
					surfaceref,
					i
				)
			);

			builder.append(
				LineSeparators.lineSeparator()
			);

			builder.append(
				"ElementHeightOfPlane" + i + ": "
			).append(
				IOSurfaceAPI.IOSurfaceGetElementHeightOfPlane(
					surfaceref,
					i
				)
			);

			builder.append(
				LineSeparators.lineSeparator()
			);
		}

		// The closing dashed line also ends with a separator, so reports written one after another
		// stay on separate lines.
		builder.append(
			"-----------------------------------------"
		).append(
			LineSeparators.lineSeparator()
		);

		return builder.toString();
	}

	/**
	 * Calls to increment and decrement the use count are meant to be paired; IOSurfaceGetUseCount
	 * and IOSurfaceIsInUse read the current count.
	 */
	public static native void IOSurfaceIncrementUseCount(
		IOSurfaceRef surfaceref
	);

	public static native void IOSurfaceDecrementUseCount(
		IOSurfaceRef surfaceref
	);

	public static native int IOSurfaceGetUseCount(
		IOSurfaceRef surfaceref
	);

	public static native boolean IOSurfaceIsInUse(
		IOSurfaceRef surfaceref
	);

	/**
	 * Typed handle for an IOSurface, built like CGImageSourceRef: a private constructor that
	 * passes its own class to CFTypeRef.
	 */
	@Header(
		value = "IOSurface/IOSurfaceAPI.h"
	)
	public static class IOSurfaceRef extends CFBase.CFTypeRef<IOSurfaceRef> {
		private IOSurfaceRef(
			long peer
		) {
			super(
				peer,
				IOSurfaceRef.class
			);
		}
	}
}
