/*
 * Represents a video encoder backed by Apple media frameworks and checks whether VideoToolbox
 * reports an encoder of a given four-character codec type. supports() rebuilds the encoder list
 * through listEncoders() on every call. listEncoders() copies each native dictionary entry into an
 * EncoderDescriptor and then releases the native array.
 */
package de.lanteno.media.av;

import de.lanteno.apple.frameworks.corefoundation.CFArray;
import de.lanteno.apple.frameworks.corefoundation.CFDictionary;
import de.lanteno.apple.frameworks.corefoundation.CFNumber;
import de.lanteno.apple.frameworks.corefoundation.CFString;
import de.lanteno.apple.frameworks.videotoolbox.VideoToolbox;
import de.lanteno.collect.IterableUtils;
import de.lanteno.process.Platform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppleVideoEncoder extends VideoEncoder {

	/**
	 * Package-private, so only code in this package, such as AppleCodecs, creates instances; the
	 * family name is fixed.
	 */
	AppleVideoEncoder(VideoCodec codec, String name, List<PixelFormat> pixelFormats, boolean intraFrameOnly) {
		super(codec, "Apple Media Frameworks", name, pixelFormats, intraFrameOnly);
	}

	/**
	 * Not cached. Off macOS or below 10.8 the list is empty and the result is false. A non-zero
	 * VideoToolbox status surfaces as a RuntimeException.
	 */
	public static boolean supports(FourCC codecs) {

		return IterableUtils.any(listEncoders(), d -> d != null && d.encoderType.equals(codecs));
	}

	private static List<EncoderDescriptor> listEncoders() {

		List<EncoderDescriptor> descriptors = new ArrayList<>();

		// The native call is reached only when the platform check passes, so other systems get an
		// empty list without touching VideoToolbox.
		if(Platform.isMacOS() && Platform.isOsVersionAtLeast("10.8")) {
			CFArray.Ref arrayRef = CFArray.byReference();
			int error = VideoToolbox.INSTANCE.VTCopyVideoEncoderList(null, arrayRef);

			if(error != 0) {
				throw new RuntimeException("unable to " + error);
			}

			CFArray myArray = arrayRef.cfArray();

			for(int i = 0; i < myArray.size(); i++) {

				CFDictionary dict = (CFDictionary)myArray.get(i);

				CFString codecName = (CFString)dict.getValue(VideoToolbox.VTVideoEncoderList_CodecName.getValue());
				CFString encoderDisplayName = (CFString)dict.getValue(VideoToolbox.VTVideoEncoderList_DisplayName.getValue());
				// The codec type arrives as a number and becomes the FourCC that supports()
				// compares against.
				CFNumber fourCharCode = (CFNumber)dict.getValue(VideoToolbox.VTVideoEncoderList_CodecType.getValue());
				CFString encoderId = (CFString)dict.getValue(VideoToolbox.VTVideoEncoderList_EncoderID.getValue());
				CFString encoderName = (CFString)dict.getValue(VideoToolbox.VTVideoEncoderList_EncoderName.getValue());

				descriptors.add(new EncoderDescriptor(cfToString(codecName), cfToString(encoderDisplayName), cfToString(encoderName), cfToString(encoderId), FourCC.fromInt(fourCharCode.intValue())));
			}

			// Released once all values have been turned into Java strings, so the descriptors hold
			// no native references.
			myArray.release();
		}

		// Unmodifiable, so callers cannot alter the snapshot.
		return Collections.unmodifiableList(descriptors);
	}

	private static String cfToString(CFString string) {
		// kCFStringEncodingUTF8
		return string.getCString(134217984);
	}
}
