/*
 * Exposes ImageIO's image-property keys to Java as shared, read-only CFStringRef constants. Each
 * public field is filled by the private native accessor declared just above it, and each accessor
 * is called once, from that initializer, when the class is initialized. The static block runs
 * loadLibraries before any of those calls. After initialization, reading a key is a plain field
 * access with no native call. The keys fall into three groups: top-level properties, names of
 * per-format sub-dictionaries, and keys used inside those sub-dictionaries.
 */
package de.lanteno.apple.frameworks.jni.imageio;

import de.lanteno.apple.frameworks.jni.corefoundation.CFString;
import de.lanteno.jni.Library;
import de.lanteno.jni.NativeFunction;
import de.lanteno.jni.NativeLibrary2;
import de.lanteno.jni.PlatformTarget;

/**
 * Every member is static and there is no instance state, so the class is used only through its
 * constants. The two annotations carry a library name and a header path as plain strings, and
 * nothing in the class body reads them.
 */
@NativeLibrary2(name = "AppleFrameworks")
@PlatformTarget(name = "ImageIO/CGImageProperties.h")
public class CGImageProperties extends Library {

	static {
		// Java runs static initializers in textual order, so this call finishes before any field
		// initializer below calls its native accessor. Moving a field above this block would make
		// its native call run first. If a native method is still unbound when called, the JVM
		// throws UnsatisfiedLinkError. During class initialization that error surfaces as
		// ExceptionInInitializerError, and every later use of the class then fails with
		// NoClassDefFoundError.
		loadLibraries(CGImageProperties.class);
	}
	/**
	 * This private, argument-free accessor is the pattern used for every key in the class. Its
	 * only caller is the field initializer after it, so it runs once per class initialization, and
	 * its result is kept in a final field rather than fetched again.
	 */
	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyTIFFDictionary();
	/**
	 * Top-level key whose value in an image's properties is a nested dictionary of TIFF tags. The
	 * tiff... keys further down, such as tiffMake, are looked up inside that nested dictionary,
	 * not beside it. The other ...Dictionary keys use the same two-level layout. The JVM guards
	 * class initialization, so this static final reference is visible to all threads without extra
	 * synchronization.
	 */
	public static final CFString.CFStringRef tiffDictionary = kCGImagePropertyTIFFDictionary();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyGIFDictionary();

	/**
	 * Names the nested GIF dictionary; the gif... keys (loop count, delay times, color map flags)
	 * are read from inside it.
	 */
	public static final CFString.CFStringRef gifDictionary = kCGImagePropertyGIFDictionary();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyJFIFDictionary();

	/**
	 * Names the nested JFIF dictionary that holds jfifVersion, the density keys and
	 * jfifIsProgressive.
	 */
	public static final CFString.CFStringRef jfifDictionary = kCGImagePropertyJFIFDictionary();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifDictionary();

	/**
	 * Names the nested Exif dictionary. The keys from exifExposureTime through exifGamma are read
	 * from it. The exifAux... keys live under exifAuxDictionary instead, which is a separate
	 * dictionary.
	 */
	public static final CFString.CFStringRef exifDictionary = kCGImagePropertyExifDictionary();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyPNGDictionary();

	/**
	 * Names the nested PNG dictionary for the png... keys: gamma, interlace, pixel density,
	 * rendering intent, chromaticities and the textual fields.
	 */
	public static final CFString.CFStringRef pngDictionary = kCGImagePropertyPNGDictionary();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyIPTCDictionary();

	/**
	 * Names the nested IPTC dictionary. The iptcContactInfo... keys sit one level deeper still,
	 * inside the dictionary stored under iptcCreatorContactInfo, not directly in this one.
	 */
	public static final CFString.CFStringRef iptcDictionary = kCGImagePropertyIPTCDictionary();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyGPSDictionary();

	/**
	 * Names the nested GPS dictionary. Most GPS values come in pairs here: a ...Ref key carries
	 * the direction or unit, and its partner carries the magnitude.
	 */
	public static final CFString.CFStringRef gpsDictionary = kCGImagePropertyGPSDictionary();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyRawDictionary();

	/**
	 * No keys for the contents of this dictionary are declared in the class. Callers can only
	 * fetch or test the nested dictionary as a whole.
	 */
	public static final CFString.CFStringRef rawDictionary = kCGImagePropertyRawDictionary();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyCIFFDictionary();

	/**
	 * Names the nested CIFF dictionary for the ciff... keys declared near the end of the class.
	 */
	public static final CFString.CFStringRef ciffDictionary = kCGImagePropertyCIFFDictionary();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyMakerCanonDictionary();

	/**
	 * Names the maker-note dictionary read with the makerCanon... keys at the bottom of the class.
	 */
	public static final CFString.CFStringRef makerCanonDictionary = kCGImagePropertyMakerCanonDictionary();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyMakerNikonDictionary();

	/**
	 * Names the maker-note dictionary read with the makerNikon... keys at the bottom of the class.
	 */
	public static final CFString.CFStringRef makerNikonDictionary = kCGImagePropertyMakerNikonDictionary();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyMakerMinoltaDictionary();

	/**
	 * As with the next three maker-note dictionaries, no keys for its contents are declared here,
	 * so it can only be handled as a whole dictionary.
	 */
	public static final CFString.CFStringRef makerMinoltaDictionary = kCGImagePropertyMakerMinoltaDictionary();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyMakerFujiDictionary();

	public static final CFString.CFStringRef makerFujiDictionary = kCGImagePropertyMakerFujiDictionary();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyMakerOlympusDictionary();

	public static final CFString.CFStringRef makerOlympusDictionary = kCGImagePropertyMakerOlympusDictionary();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyMakerPentaxDictionary();

	public static final CFString.CFStringRef makerPentaxDictionary = kCGImagePropertyMakerPentaxDictionary();

	@NativeFunction
	private static native CFString.CFStringRef kCGImageProperty8BIMDictionary();

	/**
	 * The only key declared for this dictionary's contents is photoshop8BIMLayerNames, which
	 * appears just before the DNG keys.
	 */
	public static final CFString.CFStringRef photoshop8BIMDictionary = kCGImageProperty8BIMDictionary();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyDNGDictionary();

	/**
	 * Names the nested DNG dictionary for dngVersion, dngBackwardVersion, the camera-model keys,
	 * the serial key and dngLensInfo.
	 */
	public static final CFString.CFStringRef dngDictionary = kCGImagePropertyDNGDictionary();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifAuxDictionary();

	/**
	 * A dictionary separate from exifDictionary. Some of its keys resemble Exif ones:
	 * exifAuxSerialNumber and exifBodySerialNumber are read from different dictionaries, so a
	 * lookup in the wrong one finds nothing.
	 */
	public static final CFString.CFStringRef exifAuxDictionary = kCGImagePropertyExifAuxDictionary();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyOpenEXRDictionary();

	/**
	 * Its only content key, openEXRAspectRatio, is declared last in the class, after all the
	 * maker-note keys.
	 */
	public static final CFString.CFStringRef openEXRDictionary = kCGImagePropertyOpenEXRDictionary();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyFileSize();

	/**
	 * Top-level key, not nested. ImageIO reports the file size among the container-wide properties
	 * of an image source rather than among the properties of each image in it.
	 */
	public static final CFString.CFStringRef fileSize = kCGImagePropertyFileSize();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyPixelHeight();

	/**
	 * The stored pixel grid, before any orientation is applied. A 4000 x 3000 frame with
	 * orientation 6 displays as 3000 wide and 4000 tall, yet this key still reads 3000.
	 */
	public static final CFString.CFStringRef pixelHeight = kCGImagePropertyPixelHeight();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyPixelWidth();

	/**
	 * Pairs with pixelHeight and measures the stored grid, not the displayed one. Swap the two
	 * when the orientation is 5 through 8.
	 */
	public static final CFString.CFStringRef pixelWidth = kCGImagePropertyPixelWidth();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyDPIHeight();

	/**
	 * Resolution in dots per inch, a unit-free summary of the TIFF and JFIF density keys. For
	 * example, tiffYResolution 118.11 with the centimetre unit gives 118.11 x 2.54 = 300 here.
	 */
	public static final CFString.CFStringRef dpiHeight = kCGImagePropertyDPIHeight();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyDPIWidth();

	/**
	 * Horizontal partner of dpiHeight. The two differ only for non-square pixels.
	 */
	public static final CFString.CFStringRef dpiWidth = kCGImagePropertyDPIWidth();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyDepth();

	/**
	 * Bits per color sample, not per pixel: an 8-bit RGB image reports 8, although a pixel takes 3
	 * x 8 = 24 bits.
	 */
	public static final CFString.CFStringRef depth = kCGImagePropertyDepth();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyOrientation();

	/**
	 * Top-level orientation on the TIFF/Exif 1–8 scale. 1 is upright, 3 needs a 180° turn, 6 needs
	 * 90° clockwise and 8 needs 90° counterclockwise to display. tiffOrientation carries the same
	 * scale inside the TIFF dictionary.
	 */
	public static final CFString.CFStringRef orientation = kCGImagePropertyOrientation();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyIsFloat();

	/**
	 * Boolean property, true when samples are floating-point rather than integers.
	 */
	public static final CFString.CFStringRef isFloat = kCGImagePropertyIsFloat();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyIsIndexed();

	/**
	 * Boolean property, true when pixels are palette indices rather than direct color values.
	 */
	public static final CFString.CFStringRef isIndexed = kCGImagePropertyIsIndexed();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyHasAlpha();

	/**
	 * Boolean property telling whether the image carries an alpha channel.
	 */
	public static final CFString.CFStringRef hasAlpha = kCGImagePropertyHasAlpha();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyColorModel();

	/**
	 * The value stored under this key is one of the four colorModel... constants below. Compare by
	 * string content, since reference identity between the stored value and the constant is not
	 * guaranteed.
	 */
	public static final CFString.CFStringRef colorModel = kCGImagePropertyColorModel();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyProfileName();

	/**
	 * Name of the image's embedded color profile, as a string.
	 */
	public static final CFString.CFStringRef profileName = kCGImagePropertyProfileName();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyColorModelRGB();

	/**
	 * A value constant, not a key: it is what colorModel holds for RGB images. The same applies to
	 * the next three fields.
	 */
	public static final CFString.CFStringRef colorModelRGB = kCGImagePropertyColorModelRGB();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyColorModelGray();

	public static final CFString.CFStringRef colorModelGray = kCGImagePropertyColorModelGray();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyColorModelCMYK();

	public static final CFString.CFStringRef colorModelCMYK = kCGImagePropertyColorModelCMYK();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyColorModelLab();

	public static final CFString.CFStringRef colorModelLab = kCGImagePropertyColorModelLab();

	/** Preceded by kCGImageProperty... */
	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyTIFFCompression();

	/**
	 * TIFF numeric code: 1 means uncompressed, 5 LZW, 7 JPEG and 32773 PackBits.
	 */
	public static final CFString.CFStringRef tiffCompression = kCGImagePropertyTIFFCompression();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyTIFFPhotometricInterpretation();

	/**
	 * TIFF photometric code: 0 means white is zero, 1 black is zero, and 2 RGB.
	 */
	public static final CFString.CFStringRef tiffPhotometricInterpretation = kCGImagePropertyTIFFPhotometricInterpretation();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyTIFFDocumentName();

	/**
	 * Free-text name of the scanned or source document.
	 */
	public static final CFString.CFStringRef tiffDocumentName = kCGImagePropertyTIFFDocumentName();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyTIFFImageDescription();

	/**
	 * Free-text caption of the image.
	 */
	public static final CFString.CFStringRef tiffImageDescription = kCGImagePropertyTIFFImageDescription();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyTIFFMake();

	/**
	 * Camera manufacturer string, normally read together with tiffModel to identify the device.
	 */
	public static final CFString.CFStringRef tiffMake = kCGImagePropertyTIFFMake();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyTIFFModel();

	/**
	 * Camera model string; see tiffMake.
	 */
	public static final CFString.CFStringRef tiffModel = kCGImagePropertyTIFFModel();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyTIFFOrientation();

	/**
	 * Same 1–8 scale as the top-level orientation key, but it is read from inside tiffDictionary.
	 */
	public static final CFString.CFStringRef tiffOrientation = kCGImagePropertyTIFFOrientation();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyTIFFXResolution();

	/**
	 * The value is measured in the unit selected by tiffResolutionUnit. 72 with the inch unit is
	 * 72 dpi, while 28.35 with the centimetre unit is also about 72 dpi (28.35 x 2.54 = 72.0).
	 */
	public static final CFString.CFStringRef tiffXResolution = kCGImagePropertyTIFFXResolution();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyTIFFYResolution();

	/**
	 * Vertical counterpart of tiffXResolution, in the same unit.
	 */
	public static final CFString.CFStringRef tiffYResolution = kCGImagePropertyTIFFYResolution();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyTIFFResolutionUnit();

	/**
	 * TIFF unit code: 1 means no absolute unit, 2 inch, 3 centimetre. It governs both resolution
	 * keys above and does nothing by itself.
	 */
	public static final CFString.CFStringRef tiffResolutionUnit = kCGImagePropertyTIFFResolutionUnit();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyTIFFSoftware();

	/**
	 * Name of the program that wrote or last processed the file.
	 */
	public static final CFString.CFStringRef tiffSoftware = kCGImagePropertyTIFFSoftware();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyTIFFTransferFunction();

	/**
	 * Transfer-function table for the image's tone response.
	 */
	public static final CFString.CFStringRef tiffTransferFunction = kCGImagePropertyTIFFTransferFunction();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyTIFFDateTime();

	/**
	 * Exif-style timestamp of 19 characters, "YYYY:MM:DD HH:MM:SS", with colons in the date part
	 * too. Java's ISO parsers reject it without a custom pattern.
	 */
	public static final CFString.CFStringRef tiffDateTime = kCGImagePropertyTIFFDateTime();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyTIFFArtist();

	/**
	 * Author of the image, as a string.
	 */
	public static final CFString.CFStringRef tiffArtist = kCGImagePropertyTIFFArtist();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyTIFFHostComputer();

	/**
	 * Computer or operating system used to create the image.
	 */
	public static final CFString.CFStringRef tiffHostComputer = kCGImagePropertyTIFFHostComputer();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyTIFFCopyright();

	public static final CFString.CFStringRef tiffCopyright = kCGImagePropertyTIFFCopyright();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyTIFFWhitePoint();

	/**
	 * Two chromaticity values, x and y, of the white point.
	 */
	public static final CFString.CFStringRef tiffWhitePoint = kCGImagePropertyTIFFWhitePoint();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyTIFFPrimaryChromaticities();

	/**
	 * Six chromaticity values: the x and y of the red, green and blue primaries, in that order.
	 */
	public static final CFString.CFStringRef tiffPrimaryChromaticities = kCGImagePropertyTIFFPrimaryChromaticities();

	/** Preceded by kCGImageProperty... */
	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyJFIFVersion();

	/**
	 * Version of the JFIF header present in the file.
	 */
	public static final CFString.CFStringRef jfifVersion = kCGImagePropertyJFIFVersion();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyJFIFXDensity();

	/**
	 * Horizontal density, interpreted through jfifDensityUnit.
	 */
	public static final CFString.CFStringRef jfifXDensity = kCGImagePropertyJFIFXDensity();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyJFIFYDensity();

	/**
	 * Vertical density, interpreted through jfifDensityUnit.
	 */
	public static final CFString.CFStringRef jfifYDensity = kCGImagePropertyJFIFYDensity();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyJFIFDensityUnit();

	/**
	 * JFIF unit code: 0 gives only the pixel aspect ratio, 1 means dots per inch, 2 dots per
	 * centimetre. Densities of 1 and 1 with unit 0 mean square pixels with no physical size.
	 */
	public static final CFString.CFStringRef jfifDensityUnit = kCGImagePropertyJFIFDensityUnit();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyJFIFIsProgressive();

	/**
	 * Boolean that reports whether a JPEG is progressive. It can also be set in properties given
	 * when writing, to ask for progressive encoding.
	 */
	public static final CFString.CFStringRef jfifIsProgressive = kCGImagePropertyJFIFIsProgressive();

	/** Preceded by kCGImageProperty... */
	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifExposureTime();

	/**
	 * Exposure time in seconds, so 1/250 s is stored as 0.004.
	 */
	public static final CFString.CFStringRef exifExposureTime = kCGImagePropertyExifExposureTime();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifFNumber();

	/**
	 * The f-number as a plain number, so f/2.8 is stored as 2.8.
	 */
	public static final CFString.CFStringRef exifFNumber = kCGImagePropertyExifFNumber();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifExposureProgram();

	/**
	 * Exif code: 1 means manual, 2 normal program, 3 aperture priority, 4 shutter priority; 0
	 * means not defined.
	 */
	public static final CFString.CFStringRef exifExposureProgram = kCGImagePropertyExifExposureProgram();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifSpectralSensitivity();

	/**
	 * Spectral sensitivity of each channel, as text.
	 */
	public static final CFString.CFStringRef exifSpectralSensitivity = kCGImagePropertyExifSpectralSensitivity();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifISOSpeedRatings();

	/**
	 * Holds an array rather than a single number, for example one element of 200 for ISO 200. Read
	 * the first element when a single value is wanted.
	 */
	public static final CFString.CFStringRef exifISOSpeedRatings = kCGImagePropertyExifISOSpeedRatings();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifOECF();

	/**
	 * Opto-electronic conversion function data, as stored by the camera.
	 */
	public static final CFString.CFStringRef exifOECF = kCGImagePropertyExifOECF();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifSensitivityType();

	/**
	 * Says which of the sensitivity keys below are filled. For example, 1 means only
	 * exifStandardOutputSensitivity, 2 only exifRecommendedExposureIndex and 3 only exifISOSpeed.
	 */
	public static final CFString.CFStringRef exifSensitivityType = kCGImagePropertyExifSensitivityType();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifStandardOutputSensitivity();

	/**
	 * Standard output sensitivity; meaningful when exifSensitivityType includes it.
	 */
	public static final CFString.CFStringRef exifStandardOutputSensitivity = kCGImagePropertyExifStandardOutputSensitivity();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifRecommendedExposureIndex();

	/**
	 * Recommended exposure index; meaningful when exifSensitivityType includes it.
	 */
	public static final CFString.CFStringRef exifRecommendedExposureIndex = kCGImagePropertyExifRecommendedExposureIndex();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifISOSpeed();

	/**
	 * ISO speed value; meaningful when exifSensitivityType includes it. The two keys that follow
	 * accompany it.
	 */
	public static final CFString.CFStringRef exifISOSpeed = kCGImagePropertyExifISOSpeed();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifISOSpeedLatitudeyyy();

	/**
	 * Companion of exifISOSpeed, read from the same Exif dictionary.
	 */
	public static final CFString.CFStringRef exifISOSpeedLatitudeyyy = kCGImagePropertyExifISOSpeedLatitudeyyy();
	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifISOSpeedLatitudezzz();

	/**
	 * Second companion of exifISOSpeed, read from the same Exif dictionary.
	 */
	public static final CFString.CFStringRef exifISOSpeedLatitudezzz = kCGImagePropertyExifISOSpeedLatitudezzz();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifVersion();

	/**
	 * Version of the Exif standard the data follows.
	 */
	public static final CFString.CFStringRef exifVersion = kCGImagePropertyExifVersion();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifDateTimeOriginal();

	/**
	 * When the picture was taken, in the same 19-character format as tiffDateTime. Fractions of a
	 * second are kept separately under exifSubsecTimeOrginal.
	 */
	public static final CFString.CFStringRef exifDateTimeOriginal = kCGImagePropertyExifDateTimeOriginal();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifDateTimeDigitized();

	/**
	 * When the image was stored digitally, in the same format. Its fraction is kept under
	 * exifSubsecTimeDigitized.
	 */
	public static final CFString.CFStringRef exifDateTimeDigitized = kCGImagePropertyExifDateTimeDigitized();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifComponentsConfiguration();

	/**
	 * Four component codes: 1 is Y, 2 Cb, 3 Cr, 4 to 6 are R, G and B, and 0 marks an unused slot.
	 * A typical JPEG reads 1, 2, 3, 0.
	 */
	public static final CFString.CFStringRef exifComponentsConfiguration = kCGImagePropertyExifComponentsConfiguration();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifCompressedBitsPerPixel();

	/**
	 * Average compressed bits per pixel, as recorded by the camera.
	 */
	public static final CFString.CFStringRef exifCompressedBitsPerPixel = kCGImagePropertyExifCompressedBitsPerPixel();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifShutterSpeedValue();

	/**
	 * Shutter speed in APEX units: exposure = 2^-Tv seconds. Tv 8 gives 1/256 s, close to the
	 * 0.004 s that exifExposureTime would show for 1/250 s.
	 */
	public static final CFString.CFStringRef exifShutterSpeedValue = kCGImagePropertyExifShutterSpeedValue();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifApertureValue();

	/**
	 * Aperture in APEX units: f-number = 2^(Av/2). Av 3 gives 2^1.5 ≈ 2.83, which exifFNumber
	 * records as 2.8.
	 */
	public static final CFString.CFStringRef exifApertureValue = kCGImagePropertyExifApertureValue();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifBrightnessValue();

	/**
	 * Scene brightness in APEX units.
	 */
	public static final CFString.CFStringRef exifBrightnessValue = kCGImagePropertyExifBrightnessValue();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifExposureBiasValue();

	/**
	 * Exposure compensation in EV; for example, -1 means one stop under.
	 */
	public static final CFString.CFStringRef exifExposureBiasValue = kCGImagePropertyExifExposureBiasValue();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifMaxApertureValue();

	/**
	 * The lens's widest aperture, in the same APEX units as exifApertureValue.
	 */
	public static final CFString.CFStringRef exifMaxApertureValue = kCGImagePropertyExifMaxApertureValue();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifSubjectDistance();

	/**
	 * Distance to the subject, in metres.
	 */
	public static final CFString.CFStringRef exifSubjectDistance = kCGImagePropertyExifSubjectDistance();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifMeteringMode();

	/**
	 * Exif code: 1 means average, 2 center-weighted average, 3 spot, 4 multi-spot, 5 pattern, 6
	 * partial; 0 means unknown.
	 */
	public static final CFString.CFStringRef exifMeteringMode = kCGImagePropertyExifMeteringMode();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifLightSource();

	/**
	 * Exif code for the light source; for example, 0 means unknown, 1 daylight and 4 flash.
	 */
	public static final CFString.CFStringRef exifLightSource = kCGImagePropertyExifLightSource();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifFlash();

	/**
	 * A bit field, not an enum. Bit 0 is set when the flash fired, and bits 3–4 give the mode. For
	 * example, 25 (binary 11001) means fired in auto mode, while 16 (binary 10000) means not fired
	 * with the flash suppressed. Test bits instead of comparing whole values.
	 */
	public static final CFString.CFStringRef exifFlash = kCGImagePropertyExifFlash();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifFocalLength();

	/**
	 * Actual focal length in millimetres, not the 35 mm equivalent; that one is
	 * exifFocalLenIn35mmFilm.
	 */
	public static final CFString.CFStringRef exifFocalLength = kCGImagePropertyExifFocalLength();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifSubjectArea();

	/**
	 * Its value count decides the shape: 2 values are a point, 3 a circle (center and diameter), 4
	 * a rectangle (center, width and height).
	 */
	public static final CFString.CFStringRef exifSubjectArea = kCGImagePropertyExifSubjectArea();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifMakerNote();

	/**
	 * The camera's raw maker-note data. Parsed parts of it appear in the maker dictionaries named
	 * near the top of the class.
	 */
	public static final CFString.CFStringRef exifMakerNote = kCGImagePropertyExifMakerNote();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifUserComment();

	/**
	 * Free-text comment written by the user.
	 */
	public static final CFString.CFStringRef exifUserComment = kCGImagePropertyExifUserComment();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifSubsecTime();

	/**
	 * Fraction of a second for tiffDateTime, held as a string of digits; "45" means .45 s.
	 */
	public static final CFString.CFStringRef exifSubsecTime = kCGImagePropertyExifSubsecTime();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifSubsecTimeOrginal();

	/**
	 * Fraction of a second for exifDateTimeOriginal, in the same digit-string form.
	 */
	public static final CFString.CFStringRef exifSubsecTimeOrginal = kCGImagePropertyExifSubsecTimeOrginal();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifSubsecTimeDigitized();

	/**
	 * Fraction of a second for exifDateTimeDigitized.
	 */
	public static final CFString.CFStringRef exifSubsecTimeDigitized = kCGImagePropertyExifSubsecTimeDigitized();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifFlashPixVersion();

	/**
	 * Version of the FlashPix format the data supports.
	 */
	public static final CFString.CFStringRef exifFlashPixVersion = kCGImagePropertyExifFlashPixVersion();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifColorSpace();

	/**
	 * Exif code: 1 means sRGB and 65535 means uncalibrated.
	 */
	public static final CFString.CFStringRef exifColorSpace = kCGImagePropertyExifColorSpace();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifPixelXDimension();

	/**
	 * Width recorded in the Exif block. It is stored separately from the top-level pixelWidth, so
	 * the two are read independently.
	 */
	public static final CFString.CFStringRef exifPixelXDimension = kCGImagePropertyExifPixelXDimension();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifPixelYDimension();

	/**
	 * Height recorded in the Exif block, independent of the top-level pixelHeight.
	 */
	public static final CFString.CFStringRef exifPixelYDimension = kCGImagePropertyExifPixelYDimension();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifRelatedSoundFile();

	/**
	 * Name of an audio file related to the image.
	 */
	public static final CFString.CFStringRef exifRelatedSoundFile = kCGImagePropertyExifRelatedSoundFile();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifFlashEnergy();

	/**
	 * Flash energy at capture.
	 */
	public static final CFString.CFStringRef exifFlashEnergy = kCGImagePropertyExifFlashEnergy();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifSpatialFrequencyResponse();

	/**
	 * Spatial frequency response table.
	 */
	public static final CFString.CFStringRef exifSpatialFrequencyResponse = kCGImagePropertyExifSpatialFrequencyResponse();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifFocalPlaneXResolution();

	/**
	 * Focal-plane pixels per unit; the unit comes from exifFocalPlaneResolutionUnit.
	 */
	public static final CFString.CFStringRef exifFocalPlaneXResolution = kCGImagePropertyExifFocalPlaneXResolution();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifFocalPlaneYResolution();

	/**
	 * Vertical counterpart of exifFocalPlaneXResolution, in the same unit.
	 */
	public static final CFString.CFStringRef exifFocalPlaneYResolution = kCGImagePropertyExifFocalPlaneYResolution();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifFocalPlaneResolutionUnit();

	/**
	 * Uses the same unit codes as tiffResolutionUnit: 2 means inch, 3 centimetre.
	 */
	public static final CFString.CFStringRef exifFocalPlaneResolutionUnit = kCGImagePropertyExifFocalPlaneResolutionUnit();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifSubjectLocation();

	/**
	 * Two values, the x and y of the main subject in pixels.
	 */
	public static final CFString.CFStringRef exifSubjectLocation = kCGImagePropertyExifSubjectLocation();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifExposureIndex();

	/**
	 * Exposure index chosen at capture.
	 */
	public static final CFString.CFStringRef exifExposureIndex = kCGImagePropertyExifExposureIndex();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifSensingMethod();

	/**
	 * Exif code for the sensor type; for example, 2 means a one-chip color area sensor.
	 */
	public static final CFString.CFStringRef exifSensingMethod = kCGImagePropertyExifSensingMethod();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifFileSource();

	/**
	 * Exif code for the image source; 3 means a digital still camera.
	 */
	public static final CFString.CFStringRef exifFileSource = kCGImagePropertyExifFileSource();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifSceneType();

	/**
	 * Exif code; 1 means the image was photographed directly.
	 */
	public static final CFString.CFStringRef exifSceneType = kCGImagePropertyExifSceneType();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifCFAPattern();

	/**
	 * Color filter array layout of the sensor.
	 */
	public static final CFString.CFStringRef exifCFAPattern = kCGImagePropertyExifCFAPattern();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifCustomRendered();

	/**
	 * Exif code: 0 means normal processing, 1 means custom processing.
	 */
	public static final CFString.CFStringRef exifCustomRendered = kCGImagePropertyExifCustomRendered();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifExposureMode();

	/**
	 * Exif code: 0 means auto, 1 manual, 2 auto bracket.
	 */
	public static final CFString.CFStringRef exifExposureMode = kCGImagePropertyExifExposureMode();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifWhiteBalance();

	/**
	 * Exif code: 0 means auto white balance, 1 manual.
	 */
	public static final CFString.CFStringRef exifWhiteBalance = kCGImagePropertyExifWhiteBalance();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifDigitalZoomRatio();

	/**
	 * Digital zoom ratio; 0 means no digital zoom was used.
	 */
	public static final CFString.CFStringRef exifDigitalZoomRatio = kCGImagePropertyExifDigitalZoomRatio();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifFocalLenIn35mmFilm();

	/**
	 * Focal length in 35 mm-equivalent millimetres. For example, a 4.25 mm lens on a sensor with
	 * crop factor 6.12 records 4.25 x 6.12 ≈ 26.
	 */
	public static final CFString.CFStringRef exifFocalLenIn35mmFilm = kCGImagePropertyExifFocalLenIn35mmFilm();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifSceneCaptureType();

	/**
	 * Exif code: 0 means standard, 1 landscape, 2 portrait, 3 night scene.
	 */
	public static final CFString.CFStringRef exifSceneCaptureType = kCGImagePropertyExifSceneCaptureType();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifGainControl();

	/**
	 * Exif code: 0 means none, 1 low gain up, 2 high gain up, 3 low gain down, 4 high gain down.
	 */
	public static final CFString.CFStringRef exifGainControl = kCGImagePropertyExifGainControl();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifContrast();

	/**
	 * Exif code: 0 means normal, 1 soft, 2 hard.
	 */
	public static final CFString.CFStringRef exifContrast = kCGImagePropertyExifContrast();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifSaturation();

	/**
	 * Exif code: 0 means normal, 1 low, 2 high.
	 */
	public static final CFString.CFStringRef exifSaturation = kCGImagePropertyExifSaturation();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifSharpness();

	/**
	 * Exif code: 0 means normal, 1 soft, 2 hard.
	 */
	public static final CFString.CFStringRef exifSharpness = kCGImagePropertyExifSharpness();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifDeviceSettingDescription();

	/**
	 * Camera settings description, as recorded by the camera.
	 */
	public static final CFString.CFStringRef exifDeviceSettingDescription = kCGImagePropertyExifDeviceSettingDescription();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifSubjectDistRange();

	/**
	 * Exif code: 0 means unknown, 1 macro, 2 close view, 3 distant view.
	 */
	public static final CFString.CFStringRef exifSubjectDistRange = kCGImagePropertyExifSubjectDistRange();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifImageUniqueID();

	/**
	 * Unique image identifier: 32 hexadecimal characters encoding 128 bits.
	 */
	public static final CFString.CFStringRef exifImageUniqueID = kCGImagePropertyExifImageUniqueID();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifCameraOwnerName();

	/**
	 * Camera owner name from the Exif block. The Aux dictionary has its own owner key,
	 * exifAuxOwnerName.
	 */
	public static final CFString.CFStringRef exifCameraOwnerName = kCGImagePropertyExifCameraOwnerName();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifBodySerialNumber();

	/**
	 * Camera body serial number from the Exif block, distinct from exifAuxSerialNumber.
	 */
	public static final CFString.CFStringRef exifBodySerialNumber = kCGImagePropertyExifBodySerialNumber();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifLensSpecification();

	/**
	 * Four values: minimum focal length, maximum focal length, minimum f-number at the minimum
	 * focal length, and minimum f-number at the maximum focal length. A 24–70 mm f/2.8 zoom reads
	 * 24, 70, 2.8, 2.8.
	 */
	public static final CFString.CFStringRef exifLensSpecification = kCGImagePropertyExifLensSpecification();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifLensMake();

	/**
	 * Lens manufacturer string.
	 */
	public static final CFString.CFStringRef exifLensMake = kCGImagePropertyExifLensMake();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifLensModel();

	/**
	 * Lens model string.
	 */
	public static final CFString.CFStringRef exifLensModel = kCGImagePropertyExifLensModel();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifLensSerialNumber();

	/**
	 * Lens serial number string.
	 */
	public static final CFString.CFStringRef exifLensSerialNumber = kCGImagePropertyExifLensSerialNumber();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifGamma();

	/**
	 * Gamma coefficient recorded in the Exif block.
	 */
	public static final CFString.CFStringRef exifGamma = kCGImagePropertyExifGamma();

	/** Preceded by kCGImageProperty... */
	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifAuxLensInfo();

	/**
	 * Lens description read from exifAuxDictionary, not from the main Exif dictionary.
	 */
	public static final CFString.CFStringRef exifAuxLensInfo = kCGImagePropertyExifAuxLensInfo();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifAuxLensModel();

	/**
	 * Lens model as stored in the Aux dictionary; exifLensModel is a separate key in
	 * exifDictionary.
	 */
	public static final CFString.CFStringRef exifAuxLensModel = kCGImagePropertyExifAuxLensModel();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifAuxSerialNumber();

	/**
	 * Serial number from the Aux dictionary; compare exifBodySerialNumber in the Exif one.
	 */
	public static final CFString.CFStringRef exifAuxSerialNumber = kCGImagePropertyExifAuxSerialNumber();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifAuxLensID();

	/**
	 * Lens identifier from the Aux dictionary.
	 */
	public static final CFString.CFStringRef exifAuxLensID = kCGImagePropertyExifAuxLensID();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifAuxLensSerialNumber();

	/**
	 * Lens serial number from the Aux dictionary, separate from exifLensSerialNumber.
	 */
	public static final CFString.CFStringRef exifAuxLensSerialNumber = kCGImagePropertyExifAuxLensSerialNumber();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifAuxImageNumber();

	/**
	 * Image sequence number from the Aux dictionary.
	 */
	public static final CFString.CFStringRef exifAuxImageNumber = kCGImagePropertyExifAuxImageNumber();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifAuxFlashCompensation();

	/**
	 * Flash compensation from the Aux dictionary.
	 */
	public static final CFString.CFStringRef exifAuxFlashCompensation = kCGImagePropertyExifAuxFlashCompensation();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifAuxOwnerName();

	/**
	 * Owner name from the Aux dictionary, separate from exifCameraOwnerName.
	 */
	public static final CFString.CFStringRef exifAuxOwnerName = kCGImagePropertyExifAuxOwnerName();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyExifAuxFirmware();

	/**
	 * Firmware string from the Aux dictionary.
	 */
	public static final CFString.CFStringRef exifAuxFirmware = kCGImagePropertyExifAuxFirmware();

	/** Preceded by kCGImageProperty... */
	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyGIFLoopCount();

	/**
	 * Number of times an animation repeats; under the common GIF convention, 0 means it loops
	 * forever.
	 */
	public static final CFString.CFStringRef gifLoopCount = kCGImagePropertyGIFLoopCount();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyGIFDelayTime();

	/**
	 * Frame delay in seconds. GIF stores delays in hundredths of a second, so a stored value of 5
	 * reads back as 0.05.
	 */
	public static final CFString.CFStringRef gifDelayTime = kCGImagePropertyGIFDelayTime();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyGIFImageColorMap();

	/**
	 * The frame's color table.
	 */
	public static final CFString.CFStringRef gifImageColorMap = kCGImagePropertyGIFImageColorMap();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyGIFHasGlobalColorMap();

	/**
	 * Boolean telling whether the file defines a global color table shared by its frames.
	 */
	public static final CFString.CFStringRef gifHasGlobalColorMap = kCGImagePropertyGIFHasGlobalColorMap();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyGIFUnclampedDelayTime();

	/**
	 * Delay in seconds without the low-end clamping that gifDelayTime applies. It can read 0 where
	 * gifDelayTime shows a larger value, so pick one key consistently for playback timing.
	 */
	public static final CFString.CFStringRef gifUnclampedDelayTime = kCGImagePropertyGIFUnclampedDelayTime();

	/** Preceded by kCGImageProperty... */
	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyPNGGamma();

	/**
	 * Gamma from the PNG header data; 0.45455 corresponds to 1/2.2.
	 */
	public static final CFString.CFStringRef pngGamma = kCGImagePropertyPNGGamma();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyPNGInterlaceType();

	/**
	 * PNG code: 0 means not interlaced, 1 Adam7 interlacing.
	 */
	public static final CFString.CFStringRef pngInterlaceType = kCGImagePropertyPNGInterlaceType();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyPNGXPixelsPerMeter();

	/**
	 * Pixel density per metre, not per inch. 2835 pixels per metre is 2835 x 0.0254 ≈ 72 dpi.
	 */
	public static final CFString.CFStringRef pngXPixelsPerMeter = kCGImagePropertyPNGXPixelsPerMeter();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyPNGYPixelsPerMeter();

	/**
	 * Vertical counterpart of pngXPixelsPerMeter, in the same unit.
	 */
	public static final CFString.CFStringRef pngYPixelsPerMeter = kCGImagePropertyPNGYPixelsPerMeter();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyPNGsRGBIntent();

	/**
	 * PNG code: 0 means perceptual, 1 relative colorimetric, 2 saturation, 3 absolute
	 * colorimetric.
	 */
	public static final CFString.CFStringRef pngsRGBIntent = kCGImagePropertyPNGsRGBIntent();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyPNGChromaticities();

	/**
	 * Chromaticities of the white point and the three primaries.
	 */
	public static final CFString.CFStringRef pngChromaticities = kCGImagePropertyPNGChromaticities();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyPNGAuthor();

	/**
	 * Textual PNG metadata giving the author. The keys through pngTitle are all textual fields of
	 * the same PNG dictionary.
	 */
	public static final CFString.CFStringRef pngAuthor = kCGImagePropertyPNGAuthor();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyPNGCopyright();

	public static final CFString.CFStringRef pngCopyright = kCGImagePropertyPNGCopyright();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyPNGCreationTime();

	/**
	 * Creation time as free text; PNG imposes no fixed format on it.
	 */
	public static final CFString.CFStringRef pngCreationTime = kCGImagePropertyPNGCreationTime();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyPNGDescription();

	/**
	 * Textual description of the image.
	 */
	public static final CFString.CFStringRef pngDescription = kCGImagePropertyPNGDescription();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyPNGModificationTime();

	/**
	 * Time the image was last modified.
	 */
	public static final CFString.CFStringRef pngModificationTime = kCGImagePropertyPNGModificationTime();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyPNGSoftware();

	/**
	 * Name of the software that wrote the file.
	 */
	public static final CFString.CFStringRef pngSoftware = kCGImagePropertyPNGSoftware();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyPNGTitle();

	/**
	 * Textual title of the image.
	 */
	public static final CFString.CFStringRef pngTitle = kCGImagePropertyPNGTitle();

	/** Preceded by kCGImageProperty... */
	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyGPSVersion();

	/**
	 * Version of the GPS tag set, as a sequence of numbers.
	 */
	public static final CFString.CFStringRef gpsVersion = kCGImagePropertyGPSVersion();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyGPSLatitudeRef();

	/**
	 * "N" or "S". gpsLatitude stores only the magnitude, so 12.5 with "S" means -12.5 degrees;
	 * dropping the reference flips points across the equator.
	 */
	public static final CFString.CFStringRef gpsLatitudeRef = kCGImagePropertyGPSLatitudeRef();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyGPSLatitude();

	/**
	 * Non-negative degrees whose hemisphere comes from gpsLatitudeRef.
	 */
	public static final CFString.CFStringRef gpsLatitude = kCGImagePropertyGPSLatitude();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyGPSLongitudeRef();

	/**
	 * "E" or "W". West turns the magnitude in gpsLongitude negative.
	 */
	public static final CFString.CFStringRef gpsLongitudeRef = kCGImagePropertyGPSLongitudeRef();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyGPSLongitude();

	/**
	 * Non-negative degrees whose sign comes from gpsLongitudeRef.
	 */
	public static final CFString.CFStringRef gpsLongitude = kCGImagePropertyGPSLongitude();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyGPSAltitudeRef();

	/**
	 * 0 means above sea level and 1 below, so 12 with reference 1 means 12 m below sea level.
	 */
	public static final CFString.CFStringRef gpsAltitudeRef = kCGImagePropertyGPSAltitudeRef();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyGPSAltitude();

	/**
	 * Altitude magnitude in metres, signed by gpsAltitudeRef.
	 */
	public static final CFString.CFStringRef gpsAltitude = kCGImagePropertyGPSAltitude();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyGPSTimeStamp();

	/**
	 * Time of day in UTC. Combine it with gpsDateStamp for a full instant, because neither key
	 * holds one alone.
	 */
	public static final CFString.CFStringRef gpsTimeStamp = kCGImagePropertyGPSTimeStamp();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyGPSSatellites();

	/**
	 * Satellites used for the fix, as text.
	 */
	public static final CFString.CFStringRef gpsSatellites = kCGImagePropertyGPSSatellites();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyGPSStatus();

	/**
	 * "A" while a measurement is active, "V" when it is void.
	 */
	public static final CFString.CFStringRef gpsStatus = kCGImagePropertyGPSStatus();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyGPSMeasureMode();

	/**
	 * "2" for a two-dimensional fix, "3" for a three-dimensional one.
	 */
	public static final CFString.CFStringRef gpsMeasureMode = kCGImagePropertyGPSMeasureMode();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyGPSDOP();

	/**
	 * Dilution of precision; smaller means a more precise fix.
	 */
	public static final CFString.CFStringRef gpsDOP = kCGImagePropertyGPSDOP();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyGPSSpeedRef();

	/**
	 * Speed unit: "K" means km/h, "M" miles per hour, "N" knots.
	 */
	public static final CFString.CFStringRef gpsSpeedRef = kCGImagePropertyGPSSpeedRef();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyGPSSpeed();

	/**
	 * Speed in the unit set by gpsSpeedRef.
	 */
	public static final CFString.CFStringRef gpsSpeed = kCGImagePropertyGPSSpeed();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyGPSTrackRef();

	/**
	 * "T" for true north, "M" for magnetic north, applied to gpsTrack.
	 */
	public static final CFString.CFStringRef gpsTrackRef = kCGImagePropertyGPSTrackRef();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyGPSTrack();

	/**
	 * Direction of movement in degrees, 0 to less than 360.
	 */
	public static final CFString.CFStringRef gpsTrack = kCGImagePropertyGPSTrack();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyGPSImgDirectionRef();

	/**
	 * "T" or "M", with the same meaning as gpsTrackRef, applied to gpsImgDirection.
	 */
	public static final CFString.CFStringRef gpsImgDirectionRef = kCGImagePropertyGPSImgDirectionRef();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyGPSImgDirection();

	/**
	 * Direction the camera faced, in degrees.
	 */
	public static final CFString.CFStringRef gpsImgDirection = kCGImagePropertyGPSImgDirection();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyGPSMapDatum();

	/**
	 * Geodetic datum of the coordinates, as text.
	 */
	public static final CFString.CFStringRef gpsMapDatum = kCGImagePropertyGPSMapDatum();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyGPSDestLatitudeRef();

	/**
	 * Hemisphere of gpsDestLatitude, following the same rule as gpsLatitudeRef.
	 */
	public static final CFString.CFStringRef gpsDestLatitudeRef = kCGImagePropertyGPSDestLatitudeRef();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyGPSDestLatitude();

	/**
	 * Destination latitude magnitude, signed by gpsDestLatitudeRef.
	 */
	public static final CFString.CFStringRef gpsDestLatitude = kCGImagePropertyGPSDestLatitude();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyGPSDestLongitudeRef();

	/**
	 * Side of gpsDestLongitude, following the same rule as gpsLongitudeRef.
	 */
	public static final CFString.CFStringRef gpsDestLongitudeRef = kCGImagePropertyGPSDestLongitudeRef();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyGPSDestLongitude();

	/**
	 * Destination longitude magnitude, signed by gpsDestLongitudeRef.
	 */
	public static final CFString.CFStringRef gpsDestLongitude = kCGImagePropertyGPSDestLongitude();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyGPSDestBearingRef();

	/**
	 * "T" or "M" reference for gpsDestBearing.
	 */
	public static final CFString.CFStringRef gpsDestBearingRef = kCGImagePropertyGPSDestBearingRef();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyGPSDestBearing();

	/**
	 * Bearing to the destination, in degrees.
	 */
	public static final CFString.CFStringRef gpsDestBearing = kCGImagePropertyGPSDestBearing();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyGPSDestDistanceRef();

	/**
	 * Distance unit: "K" means kilometres, "M" miles, "N" nautical miles.
	 */
	public static final CFString.CFStringRef gpsDestDistanceRef = kCGImagePropertyGPSDestDistanceRef();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyGPSDestDistance();

	/**
	 * Distance to the destination, in the unit set by gpsDestDistanceRef.
	 */
	public static final CFString.CFStringRef gpsDestDistance = kCGImagePropertyGPSDestDistance();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyGPSProcessingMethod();

	/**
	 * Name of the positioning method, as encoded text.
	 */
	public static final CFString.CFStringRef gpsProcessingMethod = kCGImagePropertyGPSProcessingMethod();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyGPSAreaInformation();

	/**
	 * Name of the area, as encoded text.
	 */
	public static final CFString.CFStringRef gpsAreaInformation = kCGImagePropertyGPSAreaInformation();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyGPSDateStamp();

	/**
	 * UTC date as "YYYY:MM:DD"; pair it with gpsTimeStamp.
	 */
	public static final CFString.CFStringRef gpsDateStamp = kCGImagePropertyGPSDateStamp();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyGPSDifferental();

	/**
	 * 0 means no differential correction, 1 means correction applied.
	 */
	public static final CFString.CFStringRef gpsDifferental = kCGImagePropertyGPSDifferental();

	/** Preceded by kCGImageProperty... */
	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyIPTCObjectTypeReference();

	/**
	 * Type of the object, in the IPTC sense.
	 */
	public static final CFString.CFStringRef iptcObjectTypeReference = kCGImagePropertyIPTCObjectTypeReference();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyIPTCObjectAttributeReference();

	/**
	 * Attribute references for the object.
	 */
	public static final CFString.CFStringRef iptcObjectAttributeReference = kCGImagePropertyIPTCObjectAttributeReference();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyIPTCObjectName();

	/**
	 * Short name of the object.
	 */
	public static final CFString.CFStringRef iptcObjectName = kCGImagePropertyIPTCObjectName();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyIPTCEditStatus();

	/**
	 * Editorial status of the object.
	 */
	public static final CFString.CFStringRef iptcEditStatus = kCGImagePropertyIPTCEditStatus();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyIPTCEditorialUpdate();

	/**
	 * Editorial update indicator.
	 */
	public static final CFString.CFStringRef iptcEditorialUpdate = kCGImagePropertyIPTCEditorialUpdate();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyIPTCUrgency();

	/**
	 * IPTC urgency from 1 to 8, where 1 is the most urgent.
	 */
	public static final CFString.CFStringRef iptcUrgency = kCGImagePropertyIPTCUrgency();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyIPTCSubjectReference();

	/**
	 * Subject references.
	 */
	public static final CFString.CFStringRef iptcSubjectReference = kCGImagePropertyIPTCSubjectReference();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyIPTCCategory();

	/**
	 * Category as a short code.
	 */
	public static final CFString.CFStringRef iptcCategory = kCGImagePropertyIPTCCategory();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyIPTCSupplementalCategory();

	/**
	 * Supplemental categories; more than one may be present.
	 */
	public static final CFString.CFStringRef iptcSupplementalCategory = kCGImagePropertyIPTCSupplementalCategory();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyIPTCFixtureIdentifier();

	/**
	 * Fixture identifier.
	 */
	public static final CFString.CFStringRef iptcFixtureIdentifier = kCGImagePropertyIPTCFixtureIdentifier();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyIPTCKeywords();

	/**
	 * Keywords. The field repeats in IPTC, so expect a list of strings rather than one string.
	 */
	public static final CFString.CFStringRef iptcKeywords = kCGImagePropertyIPTCKeywords();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyIPTCContentLocationCode();

	/**
	 * Content location code.
	 */
	public static final CFString.CFStringRef iptcContentLocationCode = kCGImagePropertyIPTCContentLocationCode();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyIPTCContentLocationName();

	/**
	 * Content location name.
	 */
	public static final CFString.CFStringRef iptcContentLocationName = kCGImagePropertyIPTCContentLocationName();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyIPTCReleaseDate();

	/**
	 * IPTC date, written as eight digits CCYYMMDD.
	 */
	public static final CFString.CFStringRef iptcReleaseDate = kCGImagePropertyIPTCReleaseDate();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyIPTCReleaseTime();

	/**
	 * IPTC time, written as HHMMSS followed by a UTC offset of the form ±HHMM.
	 */
	public static final CFString.CFStringRef iptcReleaseTime = kCGImagePropertyIPTCReleaseTime();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyIPTCExpirationDate();

	/**
	 * Expiration date, in the same eight-digit form as iptcReleaseDate.
	 */
	public static final CFString.CFStringRef iptcExpirationDate = kCGImagePropertyIPTCExpirationDate();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyIPTCExpirationTime();

	/**
	 * Expiration time, in the same form as iptcReleaseTime.
	 */
	public static final CFString.CFStringRef iptcExpirationTime = kCGImagePropertyIPTCExpirationTime();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyIPTCSpecialInstructions();

	/**
	 * Special instructions, as text.
	 */
	public static final CFString.CFStringRef iptcSpecialInstructions = kCGImagePropertyIPTCSpecialInstructions();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyIPTCActionAdvised();

	/**
	 * Action advised for the object.
	 */
	public static final CFString.CFStringRef iptcActionAdvised = kCGImagePropertyIPTCActionAdvised();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyIPTCReferenceService();

	/**
	 * Reference service.
	 */
	public static final CFString.CFStringRef iptcReferenceService = kCGImagePropertyIPTCReferenceService();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyIPTCReferenceDate();

	/**
	 * Reference date.
	 */
	public static final CFString.CFStringRef iptcReferenceDate = kCGImagePropertyIPTCReferenceDate();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyIPTCReferenceNumber();

	/**
	 * Reference number.
	 */
	public static final CFString.CFStringRef iptcReferenceNumber = kCGImagePropertyIPTCReferenceNumber();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyIPTCDateCreated();

	/**
	 * Date of creation, in the eight-digit IPTC date form.
	 */
	public static final CFString.CFStringRef iptcDateCreated = kCGImagePropertyIPTCDateCreated();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyIPTCTimeCreated();

	/**
	 * Time of creation, in the IPTC time form with a UTC offset.
	 */
	public static final CFString.CFStringRef iptcTimeCreated = kCGImagePropertyIPTCTimeCreated();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyIPTCDigitalCreationDate();

	/**
	 * Date the digital representation was created, which can differ from iptcDateCreated.
	 */
	public static final CFString.CFStringRef iptcDigitalCreationDate = kCGImagePropertyIPTCDigitalCreationDate();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyIPTCDigitalCreationTime();

	/**
	 * Time of the digital creation.
	 */
	public static final CFString.CFStringRef iptcDigitalCreationTime = kCGImagePropertyIPTCDigitalCreationTime();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyIPTCOriginatingProgram();

	/**
	 * Program that produced the object.
	 */
	public static final CFString.CFStringRef iptcOriginatingProgram = kCGImagePropertyIPTCOriginatingProgram();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyIPTCProgramVersion();

	/**
	 * Version of that program.
	 */
	public static final CFString.CFStringRef iptcProgramVersion = kCGImagePropertyIPTCProgramVersion();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyIPTCObjectCycle();

	/**
	 * Object cycle code: "a" means morning, "p" evening, "b" both.
	 */
	public static final CFString.CFStringRef iptcObjectCycle = kCGImagePropertyIPTCObjectCycle();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyIPTCByline();

	/**
	 * Creator of the object.
	 */
	public static final CFString.CFStringRef iptcByline = kCGImagePropertyIPTCByline();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyIPTCBylineTitle();

	/**
	 * Title of the creator.
	 */
	public static final CFString.CFStringRef iptcBylineTitle = kCGImagePropertyIPTCBylineTitle();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyIPTCCity();

	/**
	 * City of origin.
	 */
	public static final CFString.CFStringRef iptcCity = kCGImagePropertyIPTCCity();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyIPTCSubLocation();

	/**
	 * Place within the city.
	 */
	public static final CFString.CFStringRef iptcSubLocation = kCGImagePropertyIPTCSubLocation();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyIPTCProvinceState();

	/**
	 * Province or state of origin.
	 */
	public static final CFString.CFStringRef iptcProvinceState = kCGImagePropertyIPTCProvinceState();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyIPTCCountryPrimaryLocationCode();

	/**
	 * Country code of three letters.
	 */
	public static final CFString.CFStringRef iptcCountryPrimaryLocationCode = kCGImagePropertyIPTCCountryPrimaryLocationCode();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyIPTCCountryPrimaryLocationName();

	/**
	 * Country name.
	 */
	public static final CFString.CFStringRef iptcCountryPrimaryLocationName = kCGImagePropertyIPTCCountryPrimaryLocationName();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyIPTCOriginalTransmissionReference();

	/**
	 * Original transmission reference.
	 */
	public static final CFString.CFStringRef iptcOriginalTransmissionReference = kCGImagePropertyIPTCOriginalTransmissionReference();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyIPTCHeadline();

	/**
	 * Headline.
	 */
	public static final CFString.CFStringRef iptcHeadline = kCGImagePropertyIPTCHeadline();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyIPTCCredit();

	/**
	 * Credit line.
	 */
	public static final CFString.CFStringRef iptcCredit = kCGImagePropertyIPTCCredit();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyIPTCSource();

	/**
	 * Source of the object.
	 */
	public static final CFString.CFStringRef iptcSource = kCGImagePropertyIPTCSource();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyIPTCCopyrightNotice();

	public static final CFString.CFStringRef iptcCopyrightNotice = kCGImagePropertyIPTCCopyrightNotice();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyIPTCContact();

	/**
	 * Contact, as a name string. This is not the nested dictionary under iptcCreatorContactInfo.
	 */
	public static final CFString.CFStringRef iptcContact = kCGImagePropertyIPTCContact();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyIPTCCaptionAbstract();

	/**
	 * Caption or abstract text.
	 */
	public static final CFString.CFStringRef iptcCaptionAbstract = kCGImagePropertyIPTCCaptionAbstract();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyIPTCWriterEditor();

	/**
	 * Writer or editor of the caption.
	 */
	public static final CFString.CFStringRef iptcWriterEditor = kCGImagePropertyIPTCWriterEditor();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyIPTCImageType();

	/**
	 * Image type.
	 */
	public static final CFString.CFStringRef iptcImageType = kCGImagePropertyIPTCImageType();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyIPTCImageOrientation();

	/**
	 * "P" means portrait, "L" landscape, "S" square.
	 */
	public static final CFString.CFStringRef iptcImageOrientation = kCGImagePropertyIPTCImageOrientation();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyIPTCLanguageIdentifier();

	/**
	 * Language of the text.
	 */
	public static final CFString.CFStringRef iptcLanguageIdentifier = kCGImagePropertyIPTCLanguageIdentifier();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyIPTCStarRating();

	/**
	 * Star rating.
	 */
	public static final CFString.CFStringRef iptcStarRating = kCGImagePropertyIPTCStarRating();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyIPTCCreatorContactInfo();

	/**
	 * Its value is itself a dictionary. The iptcContactInfo... keys below are looked up inside it,
	 * not in iptcDictionary.
	 */
	public static final CFString.CFStringRef iptcCreatorContactInfo = kCGImagePropertyIPTCCreatorContactInfo();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyIPTCRightsUsageTerms();

	/**
	 * Rights usage terms.
	 */
	public static final CFString.CFStringRef iptcRightsUsageTerms = kCGImagePropertyIPTCRightsUsageTerms();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyIPTCScene();

	/**
	 * Scene codes.
	 */
	public static final CFString.CFStringRef iptcScene = kCGImagePropertyIPTCScene();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyIPTCContactInfoCity();

	/**
	 * Read inside the dictionary under iptcCreatorContactInfo, like every iptcContactInfo... key
	 * that follows.
	 */
	public static final CFString.CFStringRef iptcContactInfoCity = kCGImagePropertyIPTCContactInfoCity();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyIPTCContactInfoCountry();

	/**
	 * Country field of the creator contact dictionary.
	 */
	public static final CFString.CFStringRef iptcContactInfoCountry = kCGImagePropertyIPTCContactInfoCountry();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyIPTCContactInfoAddress();

	/**
	 * Address field of the creator contact dictionary.
	 */
	public static final CFString.CFStringRef iptcContactInfoAddress = kCGImagePropertyIPTCContactInfoAddress();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyIPTCContactInfoPostalCode();

	/**
	 * Postal code field of the creator contact dictionary.
	 */
	public static final CFString.CFStringRef iptcContactInfoPostalCode = kCGImagePropertyIPTCContactInfoPostalCode();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyIPTCContactInfoStateProvince();

	/**
	 * State or province field of the creator contact dictionary.
	 */
	public static final CFString.CFStringRef iptcContactInfoStateProvince = kCGImagePropertyIPTCContactInfoStateProvince();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyIPTCContactInfoEmails();

	/**
	 * E-mail field of the creator contact dictionary.
	 */
	public static final CFString.CFStringRef iptcContactInfoEmails = kCGImagePropertyIPTCContactInfoEmails();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyIPTCContactInfoPhones();

	/**
	 * Phone field of the creator contact dictionary.
	 */
	public static final CFString.CFStringRef iptcContactInfoPhones = kCGImagePropertyIPTCContactInfoPhones();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyIPTCContactInfoWebURLs();

	/**
	 * Web address field of the creator contact dictionary.
	 */
	public static final CFString.CFStringRef iptcContactInfoWebURLs = kCGImagePropertyIPTCContactInfoWebURLs();

	@NativeFunction
	private static native CFString.CFStringRef kCGImageProperty8BIMLayerNames();

	/**
	 * Layer names, read from inside photoshop8BIMDictionary.
	 */
	public static final CFString.CFStringRef photoshop8BIMLayerNames = kCGImageProperty8BIMLayerNames();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyDNGVersion();

	/**
	 * DNG version as four numbers, such as 1, 4, 0, 0.
	 */
	public static final CFString.CFStringRef dngVersion = kCGImagePropertyDNGVersion();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyDNGBackwardVersion();

	/**
	 * Oldest DNG version able to read the file, in the same four-number form.
	 */
	public static final CFString.CFStringRef dngBackwardVersion = kCGImagePropertyDNGBackwardVersion();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyDNGUniqueCameraModel();

	/**
	 * Camera model that does not depend on language.
	 */
	public static final CFString.CFStringRef dngUniqueCameraModel = kCGImagePropertyDNGUniqueCameraModel();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyDNGLocalizedCameraModel();

	/**
	 * Camera model as localized text.
	 */
	public static final CFString.CFStringRef dngLocalizedCameraModel = kCGImagePropertyDNGLocalizedCameraModel();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyDNGCameraSerialNumber();

	/**
	 * Camera serial number from the DNG dictionary.
	 */
	public static final CFString.CFStringRef dngCameraSerialNumber = kCGImagePropertyDNGCameraSerialNumber();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyDNGLensInfo();

	/**
	 * Four lens values, in the same order as exifLensSpecification.
	 */
	public static final CFString.CFStringRef dngLensInfo = kCGImagePropertyDNGLensInfo();

	/** Preceded by kCGImageProperty... */
	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyCIFFDescription();

	/**
	 * Description from the CIFF dictionary. The keys through ciffMeasuredEV are all read from that
	 * dictionary.
	 */
	public static final CFString.CFStringRef ciffDescription = kCGImagePropertyCIFFDescription();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyCIFFFirmware();

	/**
	 * Firmware string from the CIFF dictionary.
	 */
	public static final CFString.CFStringRef ciffFirmware = kCGImagePropertyCIFFFirmware();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyCIFFOwnerName();

	/**
	 * Owner name from the CIFF dictionary, separate from the Exif and Aux owner keys.
	 */
	public static final CFString.CFStringRef ciffOwnerName = kCGImagePropertyCIFFOwnerName();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyCIFFImageName();

	/**
	 * Image name from the CIFF dictionary.
	 */
	public static final CFString.CFStringRef ciffImageName = kCGImagePropertyCIFFImageName();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyCIFFImageFileName();

	/**
	 * Image file name from the CIFF dictionary.
	 */
	public static final CFString.CFStringRef ciffImageFileName = kCGImagePropertyCIFFImageFileName();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyCIFFReleaseMethod();

	/**
	 * Release method from the CIFF dictionary.
	 */
	public static final CFString.CFStringRef ciffReleaseMethod = kCGImagePropertyCIFFReleaseMethod();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyCIFFReleaseTiming();

	/**
	 * Release timing from the CIFF dictionary.
	 */
	public static final CFString.CFStringRef ciffReleaseTiming = kCGImagePropertyCIFFReleaseTiming();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyCIFFRecordID();

	/**
	 * Record identifier from the CIFF dictionary.
	 */
	public static final CFString.CFStringRef ciffRecordID = kCGImagePropertyCIFFRecordID();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyCIFFSelfTimingTime();

	/**
	 * Self-timer time from the CIFF dictionary.
	 */
	public static final CFString.CFStringRef ciffSelfTimingTime = kCGImagePropertyCIFFSelfTimingTime();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyCIFFCameraSerialNumber();

	/**
	 * Camera serial number from the CIFF dictionary.
	 */
	public static final CFString.CFStringRef ciffCameraSerialNumber = kCGImagePropertyCIFFCameraSerialNumber();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyCIFFImageSerialNumber();

	/**
	 * Image serial number from the CIFF dictionary.
	 */
	public static final CFString.CFStringRef ciffImageSerialNumber = kCGImagePropertyCIFFImageSerialNumber();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyCIFFContinuousDrive();

	/**
	 * Continuous drive setting from the CIFF dictionary.
	 */
	public static final CFString.CFStringRef ciffContinuousDrive = kCGImagePropertyCIFFContinuousDrive();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyCIFFFocusMode();

	/**
	 * Focus mode from the CIFF dictionary.
	 */
	public static final CFString.CFStringRef ciffFocusMode = kCGImagePropertyCIFFFocusMode();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyCIFFMeteringMode();

	/**
	 * Metering mode from the CIFF dictionary, separate from exifMeteringMode.
	 */
	public static final CFString.CFStringRef ciffMeteringMode = kCGImagePropertyCIFFMeteringMode();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyCIFFShootingMode();

	/**
	 * Shooting mode from the CIFF dictionary.
	 */
	public static final CFString.CFStringRef ciffShootingMode = kCGImagePropertyCIFFShootingMode();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyCIFFLensModel();

	/**
	 * Lens model from the CIFF dictionary.
	 */
	public static final CFString.CFStringRef ciffLensModel = kCGImagePropertyCIFFLensModel();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyCIFFLensMaxMM();

	/**
	 * Longest focal length of the lens, in millimetres; read with ciffLensMinMM for the zoom
	 * range.
	 */
	public static final CFString.CFStringRef ciffLensMaxMM = kCGImagePropertyCIFFLensMaxMM();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyCIFFLensMinMM();

	/**
	 * Shortest focal length of the lens, in millimetres.
	 */
	public static final CFString.CFStringRef ciffLensMinMM = kCGImagePropertyCIFFLensMinMM();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyCIFFWhiteBalanceIndex();

	/**
	 * White balance index from the CIFF dictionary.
	 */
	public static final CFString.CFStringRef ciffWhiteBalanceIndex = kCGImagePropertyCIFFWhiteBalanceIndex();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyCIFFFlashExposureComp();

	/**
	 * Flash exposure compensation from the CIFF dictionary.
	 */
	public static final CFString.CFStringRef ciffFlashExposureComp = kCGImagePropertyCIFFFlashExposureComp();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyCIFFMeasuredEV();

	/**
	 * Measured exposure value from the CIFF dictionary.
	 */
	public static final CFString.CFStringRef ciffMeasuredEV = kCGImagePropertyCIFFMeasuredEV();

	/** Preceded by kCGImageProperty... */
	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyMakerNikonISOSetting();

	/**
	 * ISO setting from the makerNikonDictionary maker note. The keys through
	 * makerNikonShutterCount are all read from that dictionary.
	 */
	public static final CFString.CFStringRef makerNikonISOSetting = kCGImagePropertyMakerNikonISOSetting();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyMakerNikonColorMode();

	/**
	 * Color mode from the same maker note.
	 */
	public static final CFString.CFStringRef makerNikonColorMode = kCGImagePropertyMakerNikonColorMode();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyMakerNikonQuality();

	/**
	 * Quality setting from the same maker note.
	 */
	public static final CFString.CFStringRef makerNikonQuality = kCGImagePropertyMakerNikonQuality();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyMakerNikonWhiteBalanceMode();

	/**
	 * White balance mode from the same maker note.
	 */
	public static final CFString.CFStringRef makerNikonWhiteBalanceMode = kCGImagePropertyMakerNikonWhiteBalanceMode();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyMakerNikonSharpenMode();

	/**
	 * Sharpening mode from the same maker note.
	 */
	public static final CFString.CFStringRef makerNikonSharpenMode = kCGImagePropertyMakerNikonSharpenMode();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyMakerNikonFocusMode();

	/**
	 * Focus mode from the same maker note.
	 */
	public static final CFString.CFStringRef makerNikonFocusMode = kCGImagePropertyMakerNikonFocusMode();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyMakerNikonFlashSetting();

	/**
	 * Flash setting from the same maker note.
	 */
	public static final CFString.CFStringRef makerNikonFlashSetting = kCGImagePropertyMakerNikonFlashSetting();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyMakerNikonISOSelection();

	/**
	 * ISO selection from the same maker note; it is separate from makerNikonISOSetting.
	 */
	public static final CFString.CFStringRef makerNikonISOSelection = kCGImagePropertyMakerNikonISOSelection();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyMakerNikonFlashExposureComp();

	/**
	 * Flash exposure compensation from the same maker note.
	 */
	public static final CFString.CFStringRef makerNikonFlashExposureComp = kCGImagePropertyMakerNikonFlashExposureComp();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyMakerNikonImageAdjustment();

	/**
	 * Image adjustment setting from the same maker note.
	 */
	public static final CFString.CFStringRef makerNikonImageAdjustment = kCGImagePropertyMakerNikonImageAdjustment();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyMakerNikonLensAdapter();

	/**
	 * Lens adapter from the same maker note.
	 */
	public static final CFString.CFStringRef makerNikonLensAdapter = kCGImagePropertyMakerNikonLensAdapter();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyMakerNikonLensType();

	/**
	 * Lens type from the same maker note.
	 */
	public static final CFString.CFStringRef makerNikonLensType = kCGImagePropertyMakerNikonLensType();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyMakerNikonLensInfo();

	/**
	 * Lens information from the same maker note.
	 */
	public static final CFString.CFStringRef makerNikonLensInfo = kCGImagePropertyMakerNikonLensInfo();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyMakerNikonFocusDistance();

	/**
	 * Focus distance from the same maker note.
	 */
	public static final CFString.CFStringRef makerNikonFocusDistance = kCGImagePropertyMakerNikonFocusDistance();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyMakerNikonDigitalZoom();

	/**
	 * Digital zoom from the same maker note.
	 */
	public static final CFString.CFStringRef makerNikonDigitalZoom = kCGImagePropertyMakerNikonDigitalZoom();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyMakerNikonShootingMode();

	/**
	 * Shooting mode from the same maker note.
	 */
	public static final CFString.CFStringRef makerNikonShootingMode = kCGImagePropertyMakerNikonShootingMode();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyMakerNikonCameraSerialNumber();

	/**
	 * Camera serial number from the same maker note.
	 */
	public static final CFString.CFStringRef makerNikonCameraSerialNumber = kCGImagePropertyMakerNikonCameraSerialNumber();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyMakerNikonShutterCount();

	/**
	 * Shutter count from the same maker note.
	 */
	public static final CFString.CFStringRef makerNikonShutterCount = kCGImagePropertyMakerNikonShutterCount();

	/** Preceded by kCGImageProperty... */
	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyMakerCanonOwnerName();

	/**
	 * Owner name from the makerCanonDictionary maker note. The keys through
	 * makerCanonAspectRatioInfo are all read from that dictionary.
	 */
	public static final CFString.CFStringRef makerCanonOwnerName = kCGImagePropertyMakerCanonOwnerName();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyMakerCanonCameraSerialNumber();

	/**
	 * Camera serial number from the same maker note.
	 */
	public static final CFString.CFStringRef makerCanonCameraSerialNumber = kCGImagePropertyMakerCanonCameraSerialNumber();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyMakerCanonImageSerialNumber();

	/**
	 * Image serial number from the same maker note.
	 */
	public static final CFString.CFStringRef makerCanonImageSerialNumber = kCGImagePropertyMakerCanonImageSerialNumber();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyMakerCanonFlashExposureComp();

	/**
	 * Flash exposure compensation from the same maker note.
	 */
	public static final CFString.CFStringRef makerCanonFlashExposureComp = kCGImagePropertyMakerCanonFlashExposureComp();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyMakerCanonContinuousDrive();

	/**
	 * Continuous drive setting from the same maker note.
	 */
	public static final CFString.CFStringRef makerCanonContinuousDrive = kCGImagePropertyMakerCanonContinuousDrive();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyMakerCanonLensModel();

	/**
	 * Lens model from the same maker note.
	 */
	public static final CFString.CFStringRef makerCanonLensModel = kCGImagePropertyMakerCanonLensModel();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyMakerCanonFirmware();

	/**
	 * Firmware from the same maker note.
	 */
	public static final CFString.CFStringRef makerCanonFirmware = kCGImagePropertyMakerCanonFirmware();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyMakerCanonAspectRatioInfo();

	/**
	 * Aspect ratio information from the same maker note.
	 */
	public static final CFString.CFStringRef makerCanonAspectRatioInfo = kCGImagePropertyMakerCanonAspectRatioInfo();

	@NativeFunction
	private static native CFString.CFStringRef kCGImagePropertyOpenEXRAspectRatio();

	/**
	 * Read from inside openEXRDictionary, not from a maker note, even though it is declared after
	 * them. As the last initializer in the class, its native call is the final one made during
	 * class initialization.
	 */
	public static final CFString.CFStringRef openEXRAspectRatio = kCGImagePropertyOpenEXRAspectRatio();

}
