/*
 * Handles to Uniform Type Identifier string constants exported by the CoreServices library, each
 * bound by its exact symbol name through GlobalVariable.of. The values are CFStrings meant for the
 * UniformTypes calls. For example, one can be the second argument of conformsTo to test whether an
 * identifier belongs to a family such as images or movies. The class holds only these static final
 * fields and has no methods.
 */
package de.lanteno.apple.frameworks.coreservices;

import de.lanteno.apple.frameworks.corefoundation.CFString;
import de.lanteno.apple.frameworks.util.GlobalVariable;

public class UtiConstants {

	/**
	 * Document formats start here: PDF, RTFD, the text-and-multimedia data type and web archives.
	 */
	public static final GlobalVariable<CFString> pdfType = GlobalVariable.of(
	    CoreServices.LIB_NAME, "kUTTypePDF", CFString.class);

	public static final GlobalVariable<CFString> rtfdType = GlobalVariable.of(
	    CoreServices.LIB_NAME, "kUTTypeRTFD", CFString.class);

	/**
	 * RTFD has two identifiers, a directory package and a flattened single file, so code that
	 * accepts both forms must check each one.
	 */
	public static final GlobalVariable<CFString> flatRtfdType = GlobalVariable.of(
	    CoreServices.LIB_NAME, "kUTTypeFlatRTFD", CFString.class);

	public static final GlobalVariable<CFString> textAndMultimediaDataType = GlobalVariable.of(
	    CoreServices.LIB_NAME, "kUTTypeTXNTextAndMultimediaData", CFString.class);

	public static final GlobalVariable<CFString> webArchiveType = GlobalVariable.of(
	    CoreServices.LIB_NAME, "kUTTypeWebArchive", CFString.class);

	/**
	 * imageType is the broad image family; in the system UTI hierarchy conformsTo(jpeg, image) is
	 * true, and likewise for the specific image formats listed after it.
	 */
	public static final GlobalVariable<CFString> imageType = GlobalVariable.of(
	    CoreServices.LIB_NAME, "kUTTypeImage", CFString.class);

	public static final GlobalVariable<CFString> jpegType = GlobalVariable.of(
	    CoreServices.LIB_NAME, "kUTTypeJPEG", CFString.class);

	public static final GlobalVariable<CFString> jpeg2000Type = GlobalVariable.of(
	    CoreServices.LIB_NAME, "kUTTypeJPEG2000", CFString.class);

	public static final GlobalVariable<CFString> tiffType = GlobalVariable.of(
	    CoreServices.LIB_NAME, "kUTTypeTIFF", CFString.class);

	public static final GlobalVariable<CFString> pictType = GlobalVariable.of(
	    CoreServices.LIB_NAME, "kUTTypePICT", CFString.class);

	public static final GlobalVariable<CFString> gifType = GlobalVariable.of(
	    CoreServices.LIB_NAME, "kUTTypeGIF", CFString.class);

	public static final GlobalVariable<CFString> pngType = GlobalVariable.of(
	    CoreServices.LIB_NAME, "kUTTypePNG", CFString.class);

	public static final GlobalVariable<CFString> quickTimeImageType = GlobalVariable.of(
	    CoreServices.LIB_NAME, "kUTTypeQuickTimeImage", CFString.class);

	public static final GlobalVariable<CFString> appleIcnsType = GlobalVariable.of(
	    CoreServices.LIB_NAME, "kUTTypeAppleICNS", CFString.class);

	public static final GlobalVariable<CFString> bmpType = GlobalVariable.of(
	    CoreServices.LIB_NAME, "kUTTypeBMP", CFString.class);

	public static final GlobalVariable<CFString> icoType = GlobalVariable.of(
	    CoreServices.LIB_NAME, "kUTTypeICO", CFString.class);

	/**
	 * audiovisualContentType heads the media group; in the system UTI hierarchy movieType conforms
	 * to it and videoType conforms to movieType.
	 */
	public static final GlobalVariable<CFString> audiovisualContentType = GlobalVariable.of(
	    CoreServices.LIB_NAME, "kUTTypeAudiovisualContent", CFString.class);

	public static final GlobalVariable<CFString> movieType = GlobalVariable.of(
	    CoreServices.LIB_NAME, "kUTTypeMovie", CFString.class);

	public static final GlobalVariable<CFString> videoType = GlobalVariable.of(
	    CoreServices.LIB_NAME, "kUTTypeVideo", CFString.class);

	public static final GlobalVariable<CFString> audioType = GlobalVariable.of(
	    CoreServices.LIB_NAME, "kUTTypeAudio", CFString.class);

	public static final GlobalVariable<CFString> quickTimeMovieType = GlobalVariable.of(
	    CoreServices.LIB_NAME, "kUTTypeQuickTimeMovie", CFString.class);

	public static final GlobalVariable<CFString> mpegType = GlobalVariable.of(
	    CoreServices.LIB_NAME, "kUTTypeMPEG", CFString.class);

	public static final GlobalVariable<CFString> mpeg4Type = GlobalVariable.of(
	    CoreServices.LIB_NAME, "kUTTypeMPEG4", CFString.class);

	/**
	 * mp3Type and the two MPEG-4 audio constants are audio formats, so a conformsTo test against
	 * audioType covers them.
	 */
	public static final GlobalVariable<CFString> mp3Type = GlobalVariable.of(
	    CoreServices.LIB_NAME, "kUTTypeMP3", CFString.class);

	public static final GlobalVariable<CFString> mpeg4AudioType = GlobalVariable.of(
	    CoreServices.LIB_NAME, "kUTTypeMPEG4Audio", CFString.class);

	public static final GlobalVariable<CFString> appleProtectedMpeg4AudioType = GlobalVariable.of(
	    CoreServices.LIB_NAME, "kUTTypeAppleProtectedMPEG4Audio", CFString.class);

	/**
	 * File system container types: folders and volumes are directories, while packageType,
	 * bundleType and frameworkType describe directory-based items, with a framework conforming to
	 * bundle.
	 */
	public static final GlobalVariable<CFString> folderType = GlobalVariable.of(
	    CoreServices.LIB_NAME, "kUTTypeFolder", CFString.class);

	public static final GlobalVariable<CFString> volumeType = GlobalVariable.of(
	    CoreServices.LIB_NAME, "kUTTypeVolume", CFString.class);

	public static final GlobalVariable<CFString> packageType = GlobalVariable.of(
	    CoreServices.LIB_NAME, "kUTTypePackage", CFString.class);

	public static final GlobalVariable<CFString> bundleType = GlobalVariable.of(
	    CoreServices.LIB_NAME, "kUTTypeBundle", CFString.class);

	public static final GlobalVariable<CFString> frameworkType = GlobalVariable.of(
	    CoreServices.LIB_NAME, "kUTTypeFramework", CFString.class);
}
