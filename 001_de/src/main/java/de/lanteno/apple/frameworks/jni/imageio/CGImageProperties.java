/*
 * Publishes the ImageIO image-property key strings to Java as public static final CFStringRef
 * constants, grouped by metadata family: group keys that select a nested dictionary, top-level
 * image keys, and the keys found inside each nested group. Each constant is filled during class
 * initialization by calling a private, parameterless native accessor declared earlier in the
 * class, so the key values come from native code rather than from Java string literals. The static
 * block registers the class with Library before any field initializer calls an accessor. Callers
 * then use the constants to look up or compare entries in ImageIO property dictionaries.
 */
package de.lanteno.apple.frameworks.jni.imageio;

import de.lanteno.apple.frameworks.jni.corefoundation.CFString.CFStringRef;
import de.lanteno.jni.Library;
import de.lanteno.jni.NativeConstant;
import de.lanteno.jni.NativeHeader;
import de.lanteno.jni.NativeLibrary;

/**
 * The two annotations name a native library and the ImageIO header whose keys are mirrored here.
 * The class keeps no instance state and declares no constructor of its own, so everything a caller
 * needs is reached through its static fields.
 */
@NativeLibrary(value = "AppleFrameworks")
@NativeHeader(value = "ImageIO/CGImageProperties.h")
public class CGImageProperties extends Library {


    /**
     * Every accessor in this class follows one pattern: private, static, native, no parameters,
     * CFStringRef result. Being private, an accessor can only be called from inside this class,
     * and here its use is the matching public field initializer further down. This first run of
     * accessors yields group keys: in an ImageIO properties dictionary, the value stored under one
     * of these keys is itself a dictionary, and the keys declared in the later groups are looked
     * up inside that nested dictionary rather than in the outer one.
     */
    @NativeConstant
    private static native CFStringRef kCGImagePropertyTIFFDictionary();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyGIFDictionary();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyJFIFDictionary();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifDictionary();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyPNGDictionary();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyIPTCDictionary();



    /**
     * The GPS group is a nested dictionary like the others, so reading a latitude takes two
     * lookups: first the value under this group key, then the latitude key inside that result.
     */
    @NativeConstant
    private static native CFStringRef kCGImagePropertyGPSDictionary();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyRawDictionary();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyCIFFDictionary();



    /**
     * The six maker group keys that start here each select a nested dictionary of maker-note data.
     * Only two of those six groups get member keys later in this class; the entries of the other
     * four groups have no keys declared here.
     */
    @NativeConstant
    private static native CFStringRef kCGImagePropertyMakerCanonDictionary();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyMakerNikonDictionary();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyMakerMinoltaDictionary();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyMakerFujiDictionary();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyMakerOlympusDictionary();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyMakerPentaxDictionary();



    /**
     * A Java identifier may contain digits after its first character, so this accessor name is
     * legal as written, while the field built from it further down must move the digits away from
     * the front of its name.
     */
    @NativeConstant
    private static native CFStringRef kCGImageProperty8BIMDictionary();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyDNGDictionary();



    /**
     * The ExifAux group is a separate nested dictionary from the main Exif group, so an entry
     * stored under ExifAux is not found by looking in the Exif dictionary, even when both groups
     * have a lens-model key.
     */
    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifAuxDictionary();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyOpenEXRDictionary();



    /**
     * From here to the profile-name accessor, the keys describe the image as a whole and are read
     * from the outer properties dictionary, not from inside a group dictionary.
     */
    @NativeConstant
    private static native CFStringRef kCGImagePropertyFileSize();



    /**
     * Pixel height and width count pixels along each axis; combined with the DPI keys that follow
     * they give a physical size, for example 3000 pixels at 300 DPI is 10 inches.
     */
    @NativeConstant
    private static native CFStringRef kCGImagePropertyPixelHeight();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyPixelWidth();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyDPIHeight();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyDPIWidth();



    /**
     * Depth is the number of bits per colour sample, so a typical 8-bit-per-channel RGB image
     * reports 8 and a 16-bit one reports 16, independent of how many channels there are.
     */
    @NativeConstant
    private static native CFStringRef kCGImagePropertyDepth();



    /**
     * The orientation value uses the TIFF/Exif codes 1 to 8: 1 means the stored pixels are already
     * upright, 3 means they must be turned 180 degrees to display, and 6 means they must be turned
     * 90 degrees clockwise.
     */
    @NativeConstant
    private static native CFStringRef kCGImagePropertyOrientation();



    /**
     * IsFloat, IsIndexed and HasAlpha are boolean flags: floating-point samples, palette-indexed
     * pixels, and presence of an alpha channel respectively.
     */
    @NativeConstant
    private static native CFStringRef kCGImagePropertyIsFloat();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyIsIndexed();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyHasAlpha();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyColorModel();



    /**
     * The profile-name key holds the name of the colour profile attached to the image as a string.
     */
    @NativeConstant
    private static native CFStringRef kCGImagePropertyProfileName();



    /**
     * The four colour-model accessors return values rather than keys: a caller reads the entry
     * stored under the colour-model key and compares it against one of these to decide which
     * colour model the image uses.
     */
    @NativeConstant
    private static native CFStringRef kCGImagePropertyColorModelRGB();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyColorModelGray();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyColorModelCMYK();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyColorModelLab();



    /**
     * TIFF keys are looked up inside the dictionary stored under the TIFF group key; a top-level
     * lookup with one of them does not reach that nested entry.
     */
    @NativeConstant
    private static native CFStringRef kCGImagePropertyTIFFCompression();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyTIFFPhotometricInterpretation();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyTIFFDocumentName();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyTIFFImageDescription();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyTIFFMake();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyTIFFModel();



    /**
     * The TIFF orientation carries the same 1-to-8 codes as the top-level orientation key, but
     * sits in the TIFF group, so a reader may find one, the other, or both.
     */
    @NativeConstant
    private static native CFStringRef kCGImagePropertyTIFFOrientation();



    /**
     * X and Y resolution are read together with the resolution unit, where unit 2 means inches and
     * unit 3 means centimetres. For example, a resolution of 118 with unit 3 is 118 pixels per
     * centimetre, roughly 300 pixels per inch.
     */
    @NativeConstant
    private static native CFStringRef kCGImagePropertyTIFFXResolution();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyTIFFYResolution();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyTIFFResolutionUnit();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyTIFFSoftware();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyTIFFTransferFunction();



    /**
     * The TIFF date-time entry is a string in the form "YYYY:MM:DD HH:MM:SS" with colons in the
     * date part, so parsers expecting dashes will not accept it unchanged.
     */
    @NativeConstant
    private static native CFStringRef kCGImagePropertyTIFFDateTime();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyTIFFArtist();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyTIFFHostComputer();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyTIFFCopyright();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyTIFFWhitePoint();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyTIFFPrimaryChromaticities();



    /**
     * JFIF keys live in the JFIF group. The density unit decides how X and Y density are read: 0
     * means they only give a pixel aspect ratio, 1 means dots per inch, 2 means dots per
     * centimetre. So densities 72 and 72 with unit 1 mean 72 DPI, while the same numbers with unit
     * 0 only say the pixels are square.
     */
    @NativeConstant
    private static native CFStringRef kCGImagePropertyJFIFVersion();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyJFIFXDensity();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyJFIFYDensity();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyJFIFDensityUnit();



    /**
     * The progressive flag is a boolean telling whether the JPEG data is stored progressively
     * rather than as a single baseline scan.
     */
    @NativeConstant
    private static native CFStringRef kCGImagePropertyJFIFIsProgressive();



    /**
     * Exif keys are read from the Exif group. Exposure time is in seconds, so 1/250 s is stored as
     * 0.004, and the f-number is the plain f-stop, for example 2.8.
     */
    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifExposureTime();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifFNumber();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifExposureProgram();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifSpectralSensitivity();



    /**
     * The ISO speed ratings entry holds an array of numbers rather than a single number, so a
     * reader usually takes its first element.
     */
    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifISOSpeedRatings();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifOECF();



    /**
     * Sensitivity type tells which of the sensitivity entries that follow (standard output
     * sensitivity, recommended exposure index, ISO speed and the two latitude entries) actually
     * carry the camera's sensitivity value.
     */
    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifSensitivityType();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifStandardOutputSensitivity();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifRecommendedExposureIndex();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifISOSpeed();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifISOSpeedLatitudeyyy();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifISOSpeedLatitudezzz();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifVersion();



    /**
     * The original and digitized date-times have one-second resolution; the matching sub-second
     * keys further down add the fraction as digit text, so a sub-second string "45" appended to a
     * date-time means 0.45 seconds past that second.
     */
    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifDateTimeOriginal();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifDateTimeDigitized();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifComponentsConfiguration();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifCompressedBitsPerPixel();



    /**
     * Shutter-speed and aperture values use the APEX logarithmic scale: shutter value is
     * -log2(exposure time), so 1/250 s gives about 7.97; aperture value is 2·log2(f-number), so
     * f/2.8 gives about 2.97. They restate the exposure time and f-number keys on another scale.
     */
    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifShutterSpeedValue();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifApertureValue();



    /**
     * Brightness and exposure bias are also APEX quantities; an exposure bias of -0.7 means the
     * exposure was set about two thirds of a stop below the metered value.
     */
    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifBrightnessValue();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifExposureBiasValue();



    /**
     * Max aperture uses the same APEX formula as the aperture value, so a widest opening of f/1.4
     * is stored as about 0.97.
     */
    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifMaxApertureValue();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifSubjectDistance();



    /**
     * Metering mode is a small code: 1 average, 2 centre-weighted average, 3 spot, 4 multi-spot, 5
     * pattern, 6 partial.
     */
    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifMeteringMode();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifLightSource();



    /**
     * The flash entry is a bit field: bit 0 set means the flash fired, so 1 means fired, while 16
     * means the flash was in its forced-off mode and did not fire.
     */
    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifFlash();



    /**
     * Focal length is the actual lens focal length in millimetres; the 35 mm-equivalent value is
     * held under a separate key further down.
     */
    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifFocalLength();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifSubjectArea();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifMakerNote();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifUserComment();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifSubsecTime();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifSubsecTimeOrginal();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifSubsecTimeDigitized();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifFlashPixVersion();



    /**
     * Colour space 1 means sRGB and 65535 means uncalibrated.
     */
    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifColorSpace();



    /**
     * The Exif pixel dimensions are stored apart from the top-level pixel width and height, so a
     * reader may see the two pairs disagree and has to choose which one to trust.
     */
    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifPixelXDimension();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifPixelYDimension();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifRelatedSoundFile();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifFlashEnergy();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifSpatialFrequencyResponse();



    /**
     * Focal-plane resolutions with their unit relate pixels to sensor size: 6000 pixels across at
     * 2500 pixels per centimetre means a sensor about 2.4 cm wide.
     */
    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifFocalPlaneXResolution();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifFocalPlaneYResolution();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifFocalPlaneResolutionUnit();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifSubjectLocation();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifExposureIndex();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifSensingMethod();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifFileSource();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifSceneType();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifCFAPattern();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifCustomRendered();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifExposureMode();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifWhiteBalance();



    /**
     * A digital-zoom ratio of 0 means digital zoom was not used; 2 means the frame was cropped to
     * half its width and height.
     */
    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifDigitalZoomRatio();



    /**
     * The 35 mm-equivalent focal length folds in the sensor crop factor, so a 50 mm lens on a
     * sensor with crop factor 1.5 is recorded as 75.
     */
    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifFocalLenIn35mmFilm();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifSceneCaptureType();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifGainControl();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifContrast();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifSaturation();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifSharpness();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifDeviceSettingDescription();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifSubjectDistRange();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifImageUniqueID();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifCameraOwnerName();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifBodySerialNumber();



    /**
     * Lens specification holds four numbers: minimum focal length, maximum focal length, and the
     * widest f-number at each of those two focal lengths; a 24–70 mm f/2.8 zoom gives 24, 70, 2.8,
     * 2.8.
     */
    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifLensSpecification();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifLensMake();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifLensModel();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifLensSerialNumber();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifGamma();



    /**
     * From here to the firmware accessor, every key belongs to the ExifAux group and has to be
     * looked up in that nested dictionary.
     */
    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifAuxLensInfo();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifAuxLensModel();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifAuxSerialNumber();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifAuxLensID();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifAuxLensSerialNumber();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifAuxImageNumber();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifAuxFlashCompensation();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifAuxOwnerName();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyExifAuxFirmware();



    /**
     * GIF keys live in the GIF group. A loop count of 0 means the animation repeats forever, and
     * the delay time is per frame in seconds, so 0.1 corresponds to 10 frames per second.
     */
    @NativeConstant
    private static native CFStringRef kCGImagePropertyGIFLoopCount();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyGIFDelayTime();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyGIFImageColorMap();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyGIFHasGlobalColorMap();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyGIFUnclampedDelayTime();



    /**
     * PNG keys live in the PNG group. The pixels-per-metre entries convert to DPI by multiplying
     * by 0.0254, so 2835 pixels per metre is about 72 DPI.
     */
    @NativeConstant
    private static native CFStringRef kCGImagePropertyPNGGamma();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyPNGInterlaceType();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyPNGXPixelsPerMeter();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyPNGYPixelsPerMeter();



    /**
     * The sRGB intent is a rendering-intent code from 0 to 3: perceptual, relative colorimetric,
     * saturation, absolute colorimetric.
     */
    @NativeConstant
    private static native CFStringRef kCGImagePropertyPNGsRGBIntent();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyPNGChromaticities();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyPNGAuthor();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyPNGCopyright();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyPNGCreationTime();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyPNGDescription();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyPNGModificationTime();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyPNGSoftware();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyPNGTitle();



    /**
     * GPS keys live in the GPS group. Latitude and longitude are stored as non-negative degrees,
     * and the hemisphere comes from the matching reference key: latitude 33.9 with reference "S"
     * means -33.9, and longitude reference "E" or "W" works the same way.
     */
    @NativeConstant
    private static native CFStringRef kCGImagePropertyGPSVersion();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyGPSLatitudeRef();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyGPSLatitude();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyGPSLongitudeRef();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyGPSLongitude();



    /**
     * The altitude reference is 0 for above sea level and 1 for below, so altitude 12 with
     * reference 1 means 12 metres below sea level.
     */
    @NativeConstant
    private static native CFStringRef kCGImagePropertyGPSAltitudeRef();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyGPSAltitude();



    /**
     * The GPS time stamp is a UTC time of day without a date; the date-stamp key further down
     * supplies the date, so both are needed for a full instant.
     */
    @NativeConstant
    private static native CFStringRef kCGImagePropertyGPSTimeStamp();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyGPSSatellites();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyGPSStatus();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyGPSMeasureMode();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyGPSDOP();



    /**
     * The speed reference picks the unit for the speed value: "K" kilometres per hour, "M" miles
     * per hour, "N" knots.
     */
    @NativeConstant
    private static native CFStringRef kCGImagePropertyGPSSpeedRef();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyGPSSpeed();



    /**
     * The track and image-direction references choose the north used by their angles: "T" for true
     * north, "M" for magnetic north.
     */
    @NativeConstant
    private static native CFStringRef kCGImagePropertyGPSTrackRef();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyGPSTrack();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyGPSImgDirectionRef();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyGPSImgDirection();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyGPSMapDatum();



    /**
     * The destination keys repeat the reference-plus-value pattern of the position keys, so a
     * destination latitude also needs its own reference key to get its sign.
     */
    @NativeConstant
    private static native CFStringRef kCGImagePropertyGPSDestLatitudeRef();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyGPSDestLatitude();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyGPSDestLongitudeRef();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyGPSDestLongitude();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyGPSDestBearingRef();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyGPSDestBearing();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyGPSDestDistanceRef();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyGPSDestDistance();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyGPSProcessingMethod();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyGPSAreaInformation();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyGPSDateStamp();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyGPSDifferental();



    /**
     * IPTC keys live in the IPTC group and cover descriptive and rights metadata rather than
     * capture settings.
     */
    @NativeConstant
    private static native CFStringRef kCGImagePropertyIPTCObjectTypeReference();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyIPTCObjectAttributeReference();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyIPTCObjectName();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyIPTCEditStatus();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyIPTCEditorialUpdate();



    /**
     * IPTC urgency runs from 1, most urgent, to 8, least urgent.
     */
    @NativeConstant
    private static native CFStringRef kCGImagePropertyIPTCUrgency();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyIPTCSubjectReference();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyIPTCCategory();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyIPTCSupplementalCategory();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyIPTCFixtureIdentifier();



    /**
     * Keywords and supplemental categories hold arrays of strings, so a reader iterates the value
     * rather than treating it as one string.
     */
    @NativeConstant
    private static native CFStringRef kCGImagePropertyIPTCKeywords();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyIPTCContentLocationCode();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyIPTCContentLocationName();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyIPTCReleaseDate();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyIPTCReleaseTime();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyIPTCExpirationDate();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyIPTCExpirationTime();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyIPTCSpecialInstructions();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyIPTCActionAdvised();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyIPTCReferenceService();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyIPTCReferenceDate();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyIPTCReferenceNumber();



    /**
     * IPTC date and time of creation are separate entries; a caller needs both to form one
     * timestamp, and the time part may also carry a UTC offset.
     */
    @NativeConstant
    private static native CFStringRef kCGImagePropertyIPTCDateCreated();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyIPTCTimeCreated();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyIPTCDigitalCreationDate();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyIPTCDigitalCreationTime();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyIPTCOriginatingProgram();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyIPTCProgramVersion();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyIPTCObjectCycle();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyIPTCByline();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyIPTCBylineTitle();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyIPTCCity();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyIPTCSubLocation();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyIPTCProvinceState();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyIPTCCountryPrimaryLocationCode();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyIPTCCountryPrimaryLocationName();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyIPTCOriginalTransmissionReference();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyIPTCHeadline();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyIPTCCredit();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyIPTCSource();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyIPTCCopyrightNotice();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyIPTCContact();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyIPTCCaptionAbstract();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyIPTCWriterEditor();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyIPTCImageType();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyIPTCImageOrientation();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyIPTCLanguageIdentifier();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyIPTCStarRating();



    /**
     * The creator-contact-info entry is itself a dictionary, and the contact-info keys declared
     * next are looked up inside it, one level below the IPTC group.
     */
    @NativeConstant
    private static native CFStringRef kCGImagePropertyIPTCCreatorContactInfo();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyIPTCRightsUsageTerms();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyIPTCScene();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyIPTCContactInfoCity();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyIPTCContactInfoCountry();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyIPTCContactInfoAddress();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyIPTCContactInfoPostalCode();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyIPTCContactInfoStateProvince();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyIPTCContactInfoEmails();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyIPTCContactInfoPhones();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyIPTCContactInfoWebURLs();



    /**
     * The 8BIM group has a single member key here, the list of layer names.
     */
    @NativeConstant
    private static native CFStringRef kCGImageProperty8BIMLayerNames();



    /**
     * DNG keys live in the DNG group; the version and backward-version entries record which DNG
     * specification the file follows and the oldest one a reader needs to support.
     */
    @NativeConstant
    private static native CFStringRef kCGImagePropertyDNGVersion();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyDNGBackwardVersion();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyDNGUniqueCameraModel();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyDNGLocalizedCameraModel();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyDNGCameraSerialNumber();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyDNGLensInfo();



    /**
     * CIFF keys live in the CIFF group and are read from that nested dictionary, not from the Exif
     * group, even where a name such as metering mode also exists there.
     */
    @NativeConstant
    private static native CFStringRef kCGImagePropertyCIFFDescription();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyCIFFFirmware();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyCIFFOwnerName();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyCIFFImageName();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyCIFFImageFileName();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyCIFFReleaseMethod();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyCIFFReleaseTiming();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyCIFFRecordID();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyCIFFSelfTimingTime();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyCIFFCameraSerialNumber();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyCIFFImageSerialNumber();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyCIFFContinuousDrive();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyCIFFFocusMode();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyCIFFMeteringMode();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyCIFFShootingMode();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyCIFFLensModel();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyCIFFLensMaxMM();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyCIFFLensMinMM();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyCIFFWhiteBalanceIndex();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyCIFFFlashExposureComp();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyCIFFMeasuredEV();



    /**
     * From here to the shutter-count accessor the keys belong to one maker-note group, and the
     * block after that to a second one; each is looked up inside the dictionary returned for its
     * own maker group key.
     */
    @NativeConstant
    private static native CFStringRef kCGImagePropertyMakerNikonISOSetting();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyMakerNikonColorMode();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyMakerNikonQuality();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyMakerNikonWhiteBalanceMode();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyMakerNikonSharpenMode();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyMakerNikonFocusMode();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyMakerNikonFlashSetting();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyMakerNikonISOSelection();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyMakerNikonFlashExposureComp();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyMakerNikonImageAdjustment();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyMakerNikonLensAdapter();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyMakerNikonLensType();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyMakerNikonLensInfo();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyMakerNikonFocusDistance();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyMakerNikonDigitalZoom();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyMakerNikonShootingMode();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyMakerNikonCameraSerialNumber();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyMakerNikonShutterCount();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyMakerCanonOwnerName();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyMakerCanonCameraSerialNumber();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyMakerCanonImageSerialNumber();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyMakerCanonFlashExposureComp();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyMakerCanonContinuousDrive();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyMakerCanonLensModel();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyMakerCanonFirmware();



    @NativeConstant
    private static native CFStringRef kCGImagePropertyMakerCanonAspectRatioInfo();



    /**
     * This is the last accessor; its field is the final declaration in the class, so it is also
     * the last native call made during class initialization.
     */
    @NativeConstant
    private static native CFStringRef kCGImagePropertyOpenEXRAspectRatio();

    // Registers the native accessors before the constants below are read.
    static {
        // Static blocks and static field initializers run in source order, so this call precedes
        // every accessor call below; a field declared above this block would call its accessor
        // before registration. If registration or any accessor throws, class initialization fails:
        // the first access gets ExceptionInInitializerError and every later access
        // NoClassDefFoundError.
        Library.register(CGImageProperties.class);
    }
    
    /**
     * Dictionary
     */
    public static final CFStringRef tiffDictionary = kCGImagePropertyTIFFDictionary();
    /**
     * Each constant is assigned once, during class initialization, and never reassigned. Touching
     * any one of them initializes the whole class and so calls every accessor, and
     * class-initialization locking makes the stored references visible to every thread that reads
     * them afterwards.
     */
    public static final CFStringRef gifDictionary = kCGImagePropertyGIFDictionary();
    public static final CFStringRef jfifDictionary = kCGImagePropertyJFIFDictionary();
    public static final CFStringRef exifDictionary = kCGImagePropertyExifDictionary();
    public static final CFStringRef pngDictionary = kCGImagePropertyPNGDictionary();
    public static final CFStringRef iptcDictionary = kCGImagePropertyIPTCDictionary();
    public static final CFStringRef gpsDictionary = kCGImagePropertyGPSDictionary();
    public static final CFStringRef rawDictionary = kCGImagePropertyRawDictionary();
    public static final CFStringRef ciffDictionary = kCGImagePropertyCIFFDictionary();
    public static final CFStringRef makerCanonDictionary = kCGImagePropertyMakerCanonDictionary();
    public static final CFStringRef makerNikonDictionary = kCGImagePropertyMakerNikonDictionary();
    public static final CFStringRef makerMinoltaDictionary = kCGImagePropertyMakerMinoltaDictionary();
    public static final CFStringRef makerFujiDictionary = kCGImagePropertyMakerFujiDictionary();
    public static final CFStringRef makerOlympusDictionary = kCGImagePropertyMakerOlympusDictionary();
    public static final CFStringRef makerPentaxDictionary = kCGImagePropertyMakerPentaxDictionary();
    /**
     * Names that would start with a digit after dropping the "kCGImageProperty" prefix keep the
     * digits at the end instead: 8BIMDictionary becomes dictionary8BIM, because a Java identifier
     * cannot begin with a digit.
     */
    public static final CFStringRef dictionary8BIM = kCGImageProperty8BIMDictionary();
    public static final CFStringRef dngDictionary = kCGImagePropertyDNGDictionary();
    public static final CFStringRef exifAuxDictionary = kCGImagePropertyExifAuxDictionary();
    public static final CFStringRef openEXRDictionary = kCGImagePropertyOpenEXRDictionary();

    /**
     * Image Properties
     */
    public static final CFStringRef fileSize = kCGImagePropertyFileSize();
    /**
     * These top-level keys are read straight from the outer properties dictionary; dividing
     * pixelWidth by dpiWidth gives the printed width in inches, for example 2400 pixels at 240 DPI
     * is 10 inches.
     */
    public static final CFStringRef pixelHeight = kCGImagePropertyPixelHeight();
    public static final CFStringRef pixelWidth = kCGImagePropertyPixelWidth();
    public static final CFStringRef dpiHeight = kCGImagePropertyDPIHeight();
    public static final CFStringRef dpiWidth = kCGImagePropertyDPIWidth();
    public static final CFStringRef depth = kCGImagePropertyDepth();
    /**
     * When both this and the TIFF orientation are present, they use the same code range, so code 6
     * in either one calls for a 90-degree clockwise turn before display.
     */
    public static final CFStringRef orientation = kCGImagePropertyOrientation();
    public static final CFStringRef isFloat = kCGImagePropertyIsFloat();
    public static final CFStringRef isIndexed = kCGImagePropertyIsIndexed();
    public static final CFStringRef hasAlpha = kCGImagePropertyHasAlpha();
    public static final CFStringRef colorModel = kCGImagePropertyColorModel();
    public static final CFStringRef profileName = kCGImagePropertyProfileName();

    /**
     * Values of kCGImagePropertyColorModel.
     */
    public static final CFStringRef colorModelRGB = kCGImagePropertyColorModelRGB();
    /**
     * These are compared against the entry read with colorModel, for example to branch differently
     * for a CMYK image than for an RGB one; they are never used as lookup keys.
     */
    public static final CFStringRef colorModelGray = kCGImagePropertyColorModelGray();
    public static final CFStringRef colorModelCMYK = kCGImagePropertyColorModelCMYK();
    public static final CFStringRef colorModelLab = kCGImagePropertyColorModelLab();

    /**
     * TIFF Properties
     */
    public static final CFStringRef tiffCompression = kCGImagePropertyTIFFCompression();
    /**
     * Field names drop the "kCGImageProperty" prefix and lower-case the group acronym, so
     * kCGImagePropertyTIFFMake becomes tiffMake; all of these fields are used against the
     * dictionary obtained with tiffDictionary.
     */
    public static final CFStringRef tiffPhotometricInterpretation = kCGImagePropertyTIFFPhotometricInterpretation();
    public static final CFStringRef tiffDocumentName = kCGImagePropertyTIFFDocumentName();
    public static final CFStringRef tiffImageDescription = kCGImagePropertyTIFFImageDescription();
    public static final CFStringRef tiffMake = kCGImagePropertyTIFFMake();
    public static final CFStringRef tiffModel = kCGImagePropertyTIFFModel();
    public static final CFStringRef tiffOrientation = kCGImagePropertyTIFFOrientation();
    /**
     * Read tiffXResolution and tiffYResolution only together with tiffResolutionUnit, since the
     * same number means pixels per inch under unit 2 and pixels per centimetre under unit 3.
     */
    public static final CFStringRef tiffXResolution = kCGImagePropertyTIFFXResolution();
    public static final CFStringRef tiffYResolution = kCGImagePropertyTIFFYResolution();
    public static final CFStringRef tiffResolutionUnit = kCGImagePropertyTIFFResolutionUnit();
    public static final CFStringRef tiffSoftware = kCGImagePropertyTIFFSoftware();
    public static final CFStringRef tiffTransferFunction = kCGImagePropertyTIFFTransferFunction();
    public static final CFStringRef tiffDateTime = kCGImagePropertyTIFFDateTime();
    public static final CFStringRef tiffArtist = kCGImagePropertyTIFFArtist();
    public static final CFStringRef tiffHostComputer = kCGImagePropertyTIFFHostComputer();
    public static final CFStringRef tiffCopyright = kCGImagePropertyTIFFCopyright();
    public static final CFStringRef tiffWhitePoint = kCGImagePropertyTIFFWhitePoint();
    public static final CFStringRef tiffPrimaryChromaticities = kCGImagePropertyTIFFPrimaryChromaticities();

    /**
     * JFIF Properties
     */
    public static final CFStringRef jfifVersion = kCGImagePropertyJFIFVersion();
    /**
     * jfifXDensity and jfifYDensity are meaningful as DPI only when jfifDensityUnit is 1; with
     * unit 0 only their ratio matters.
     */
    public static final CFStringRef jfifXDensity = kCGImagePropertyJFIFXDensity();
    public static final CFStringRef jfifYDensity = kCGImagePropertyJFIFYDensity();
    public static final CFStringRef jfifDensityUnit = kCGImagePropertyJFIFDensityUnit();
    public static final CFStringRef jfifIsProgressive = kCGImagePropertyJFIFIsProgressive();

    /**
     * Exif Properties
     */
    public static final CFStringRef exifExposureTime = kCGImagePropertyExifExposureTime();
    /**
     * These fields are used against the dictionary obtained with exifDictionary; exifExposureTime
     * and exifFNumber give the same exposure as exifShutterSpeedValue and exifApertureValue, in
     * linear rather than APEX units.
     */
    public static final CFStringRef exifFNumber = kCGImagePropertyExifFNumber();
    public static final CFStringRef exifExposureProgram = kCGImagePropertyExifExposureProgram();
    public static final CFStringRef exifSpectralSensitivity = kCGImagePropertyExifSpectralSensitivity();
    public static final CFStringRef exifISOSpeedRatings = kCGImagePropertyExifISOSpeedRatings();
    public static final CFStringRef exifOECF = kCGImagePropertyExifOECF();
    public static final CFStringRef exifSensitivityType = kCGImagePropertyExifSensitivityType();
    public static final CFStringRef exifStandardOutputSensitivity = kCGImagePropertyExifStandardOutputSensitivity();
    public static final CFStringRef exifRecommendedExposureIndex = kCGImagePropertyExifRecommendedExposureIndex();
    public static final CFStringRef exifISOSpeed = kCGImagePropertyExifISOSpeed();
    public static final CFStringRef exifISOSpeedLatitudeyyy = kCGImagePropertyExifISOSpeedLatitudeyyy();
    public static final CFStringRef exifISOSpeedLatitudezzz = kCGImagePropertyExifISOSpeedLatitudezzz();
    public static final CFStringRef exifVersion = kCGImagePropertyExifVersion();
    public static final CFStringRef exifDateTimeOriginal = kCGImagePropertyExifDateTimeOriginal();
    public static final CFStringRef exifDateTimeDigitized = kCGImagePropertyExifDateTimeDigitized();
    public static final CFStringRef exifComponentsConfiguration = kCGImagePropertyExifComponentsConfiguration();
    public static final CFStringRef exifCompressedBitsPerPixel = kCGImagePropertyExifCompressedBitsPerPixel();
    /**
     * Converting back from APEX: exposure time is 2 to the power of minus the shutter value, and
     * f-number is 2 to the power of half the aperture value, so 7.97 gives about 1/250 s and 2.97
     * gives about f/2.8.
     */
    public static final CFStringRef exifShutterSpeedValue = kCGImagePropertyExifShutterSpeedValue();
    public static final CFStringRef exifApertureValue = kCGImagePropertyExifApertureValue();
    public static final CFStringRef exifBrightnessValue = kCGImagePropertyExifBrightnessValue();
    public static final CFStringRef exifExposureBiasValue = kCGImagePropertyExifExposureBiasValue();
    public static final CFStringRef exifMaxApertureValue = kCGImagePropertyExifMaxApertureValue();
    public static final CFStringRef exifSubjectDistance = kCGImagePropertyExifSubjectDistance();
    public static final CFStringRef exifMeteringMode = kCGImagePropertyExifMeteringMode();
    public static final CFStringRef exifLightSource = kCGImagePropertyExifLightSource();
    public static final CFStringRef exifFlash = kCGImagePropertyExifFlash();
    public static final CFStringRef exifFocalLength = kCGImagePropertyExifFocalLength();
    public static final CFStringRef exifSubjectArea = kCGImagePropertyExifSubjectArea();
    public static final CFStringRef exifMakerNote = kCGImagePropertyExifMakerNote();
    public static final CFStringRef exifUserComment = kCGImagePropertyExifUserComment();
    public static final CFStringRef exifSubsecTime = kCGImagePropertyExifSubsecTime();
    public static final CFStringRef exifSubsecTimeOrginal = kCGImagePropertyExifSubsecTimeOrginal();
    public static final CFStringRef exifSubsecTimeDigitized = kCGImagePropertyExifSubsecTimeDigitized();
    public static final CFStringRef exifFlashPixVersion = kCGImagePropertyExifFlashPixVersion();
    public static final CFStringRef exifColorSpace = kCGImagePropertyExifColorSpace();
    /**
     * exifPixelXDimension and exifPixelYDimension are separate from the top-level pixelWidth and
     * pixelHeight; the two pairs can hold different numbers, and each must be read from its own
     * dictionary.
     */
    public static final CFStringRef exifPixelXDimension = kCGImagePropertyExifPixelXDimension();
    public static final CFStringRef exifPixelYDimension = kCGImagePropertyExifPixelYDimension();
    public static final CFStringRef exifRelatedSoundFile = kCGImagePropertyExifRelatedSoundFile();
    public static final CFStringRef exifFlashEnergy = kCGImagePropertyExifFlashEnergy();
    public static final CFStringRef exifSpatialFrequencyResponse = kCGImagePropertyExifSpatialFrequencyResponse();
    public static final CFStringRef exifFocalPlaneXResolution = kCGImagePropertyExifFocalPlaneXResolution();
    public static final CFStringRef exifFocalPlaneYResolution = kCGImagePropertyExifFocalPlaneYResolution();
    public static final CFStringRef exifFocalPlaneResolutionUnit = kCGImagePropertyExifFocalPlaneResolutionUnit();
    public static final CFStringRef exifSubjectLocation = kCGImagePropertyExifSubjectLocation();
    public static final CFStringRef exifExposureIndex = kCGImagePropertyExifExposureIndex();
    public static final CFStringRef exifSensingMethod = kCGImagePropertyExifSensingMethod();
    public static final CFStringRef exifFileSource = kCGImagePropertyExifFileSource();
    public static final CFStringRef exifSceneType = kCGImagePropertyExifSceneType();
    public static final CFStringRef exifCFAPattern = kCGImagePropertyExifCFAPattern();
    public static final CFStringRef exifCustomRendered = kCGImagePropertyExifCustomRendered();
    public static final CFStringRef exifExposureMode = kCGImagePropertyExifExposureMode();
    public static final CFStringRef exifWhiteBalance = kCGImagePropertyExifWhiteBalance();
    public static final CFStringRef exifDigitalZoomRatio = kCGImagePropertyExifDigitalZoomRatio();
    public static final CFStringRef exifFocalLenIn35mmFilm = kCGImagePropertyExifFocalLenIn35mmFilm();
    public static final CFStringRef exifSceneCaptureType = kCGImagePropertyExifSceneCaptureType();
    public static final CFStringRef exifGainControl = kCGImagePropertyExifGainControl();
    public static final CFStringRef exifContrast = kCGImagePropertyExifContrast();
    public static final CFStringRef exifSaturation = kCGImagePropertyExifSaturation();
    public static final CFStringRef exifSharpness = kCGImagePropertyExifSharpness();
    public static final CFStringRef exifDeviceSettingDescription = kCGImagePropertyExifDeviceSettingDescription();
    public static final CFStringRef exifSubjectDistRange = kCGImagePropertyExifSubjectDistRange();
    public static final CFStringRef exifImageUniqueID = kCGImagePropertyExifImageUniqueID();
    public static final CFStringRef exifCameraOwnerName = kCGImagePropertyExifCameraOwnerName();
    public static final CFStringRef exifBodySerialNumber = kCGImagePropertyExifBodySerialNumber();
    public static final CFStringRef exifLensSpecification = kCGImagePropertyExifLensSpecification();
    public static final CFStringRef exifLensMake = kCGImagePropertyExifLensMake();
    public static final CFStringRef exifLensModel = kCGImagePropertyExifLensModel();
    public static final CFStringRef exifLensSerialNumber = kCGImagePropertyExifLensSerialNumber();
    public static final CFStringRef exifGamma = kCGImagePropertyExifGamma();

    /**
     * Exif Auxillary Properties
     */
    public static final CFStringRef exifAuxLensInfo = kCGImagePropertyExifAuxLensInfo();
    /**
     * These fields are used against the dictionary obtained with exifAuxDictionary, not
     * exifDictionary.
     */
    public static final CFStringRef exifAuxLensModel = kCGImagePropertyExifAuxLensModel();
    public static final CFStringRef exifAuxSerialNumber = kCGImagePropertyExifAuxSerialNumber();
    public static final CFStringRef exifAuxLensID = kCGImagePropertyExifAuxLensID();
    public static final CFStringRef exifAuxLensSerialNumber = kCGImagePropertyExifAuxLensSerialNumber();
    public static final CFStringRef exifAuxImageNumber = kCGImagePropertyExifAuxImageNumber();
    public static final CFStringRef exifAuxFlashCompensation = kCGImagePropertyExifAuxFlashCompensation();
    public static final CFStringRef exifAuxOwnerName = kCGImagePropertyExifAuxOwnerName();
    public static final CFStringRef exifAuxFirmware = kCGImagePropertyExifAuxFirmware();

    /**
     * GIF Properties
     */
    public static final CFStringRef gifLoopCount = kCGImagePropertyGIFLoopCount();
    /**
     * gifLoopCount and gifDelayTime are used against the dictionary obtained with gifDictionary;
     * for an animated image each frame has its own properties, so a delay read for one frame says
     * nothing about the others.
     */
    public static final CFStringRef gifDelayTime = kCGImagePropertyGIFDelayTime();
    public static final CFStringRef gifImageColorMap = kCGImagePropertyGIFImageColorMap();
    public static final CFStringRef gifHasGlobalColorMap = kCGImagePropertyGIFHasGlobalColorMap();
    public static final CFStringRef gifUnclampedDelayTime = kCGImagePropertyGIFUnclampedDelayTime();

    /**
     * PNG Properties
     */
    public static final CFStringRef pngGamma = kCGImagePropertyPNGGamma();
    public static final CFStringRef pngInterlaceType = kCGImagePropertyPNGInterlaceType();
    /**
     * pngXPixelsPerMeter and pngYPixelsPerMeter are per metre, unlike the top-level DPI keys: 3780
     * pixels per metre is about 96 DPI.
     */
    public static final CFStringRef pngXPixelsPerMeter = kCGImagePropertyPNGXPixelsPerMeter();
    public static final CFStringRef pngYPixelsPerMeter = kCGImagePropertyPNGYPixelsPerMeter();
    public static final CFStringRef pngsRGBIntent = kCGImagePropertyPNGsRGBIntent();
    public static final CFStringRef pngChromaticities = kCGImagePropertyPNGChromaticities();
    public static final CFStringRef pngAuthor = kCGImagePropertyPNGAuthor();
    public static final CFStringRef pngCopyright = kCGImagePropertyPNGCopyright();
    public static final CFStringRef pngCreationTime = kCGImagePropertyPNGCreationTime();
    public static final CFStringRef pngDescription = kCGImagePropertyPNGDescription();
    public static final CFStringRef pngModificationTime = kCGImagePropertyPNGModificationTime();
    public static final CFStringRef pngSoftware = kCGImagePropertyPNGSoftware();
    public static final CFStringRef pngTitle = kCGImagePropertyPNGTitle();

    /**
     * GPS Properties
     */
    public static final CFStringRef gpsVersion = kCGImagePropertyGPSVersion();
    /**
     * To build a signed coordinate, read gpsLatitude and gpsLatitudeRef together from
     * gpsDictionary and negate the value when the reference is "S"; do the same with gpsLongitude
     * and "W".
     */
    public static final CFStringRef gpsLatitudeRef = kCGImagePropertyGPSLatitudeRef();
    public static final CFStringRef gpsLatitude = kCGImagePropertyGPSLatitude();
    public static final CFStringRef gpsLongitudeRef = kCGImagePropertyGPSLongitudeRef();
    public static final CFStringRef gpsLongitude = kCGImagePropertyGPSLongitude();
    public static final CFStringRef gpsAltitudeRef = kCGImagePropertyGPSAltitudeRef();
    public static final CFStringRef gpsAltitude = kCGImagePropertyGPSAltitude();
    public static final CFStringRef gpsTimeStamp = kCGImagePropertyGPSTimeStamp();
    public static final CFStringRef gpsSatellites = kCGImagePropertyGPSSatellites();
    public static final CFStringRef gpsStatus = kCGImagePropertyGPSStatus();
    public static final CFStringRef gpsMeasureMode = kCGImagePropertyGPSMeasureMode();
    public static final CFStringRef gpsDOP = kCGImagePropertyGPSDOP();
    public static final CFStringRef gpsSpeedRef = kCGImagePropertyGPSSpeedRef();
    public static final CFStringRef gpsSpeed = kCGImagePropertyGPSSpeed();
    public static final CFStringRef gpsTrackRef = kCGImagePropertyGPSTrackRef();
    public static final CFStringRef gpsTrack = kCGImagePropertyGPSTrack();
    public static final CFStringRef gpsImgDirectionRef = kCGImagePropertyGPSImgDirectionRef();
    public static final CFStringRef gpsImgDirection = kCGImagePropertyGPSImgDirection();
    public static final CFStringRef gpsMapDatum = kCGImagePropertyGPSMapDatum();
    public static final CFStringRef gpsDestLatitudeRef = kCGImagePropertyGPSDestLatitudeRef();
    public static final CFStringRef gpsDestLatitude = kCGImagePropertyGPSDestLatitude();
    public static final CFStringRef gpsDestLongitudeRef = kCGImagePropertyGPSDestLongitudeRef();
    public static final CFStringRef gpsDestLongitude = kCGImagePropertyGPSDestLongitude();
    public static final CFStringRef gpsDestBearingRef = kCGImagePropertyGPSDestBearingRef();
    public static final CFStringRef gpsDestBearing = kCGImagePropertyGPSDestBearing();
    public static final CFStringRef gpsDestDistanceRef = kCGImagePropertyGPSDestDistanceRef();
    public static final CFStringRef gpsDestDistance = kCGImagePropertyGPSDestDistance();
    public static final CFStringRef gpsProcessingMethod = kCGImagePropertyGPSProcessingMethod();
    public static final CFStringRef gpsAreaInformation = kCGImagePropertyGPSAreaInformation();
    public static final CFStringRef gpsDateStamp = kCGImagePropertyGPSDateStamp();
    public static final CFStringRef gpsDifferental = kCGImagePropertyGPSDifferental();

    /**
     * IPTC Properties
     */
    public static final CFStringRef iptcObjectTypeReference = kCGImagePropertyIPTCObjectTypeReference();
    /**
     * These fields are used against the dictionary obtained with iptcDictionary; several of them,
     * such as iptcKeywords, hold arrays rather than single strings.
     */
    public static final CFStringRef iptcObjectAttributeReference = kCGImagePropertyIPTCObjectAttributeReference();
    public static final CFStringRef iptcObjectName = kCGImagePropertyIPTCObjectName();
    public static final CFStringRef iptcEditStatus = kCGImagePropertyIPTCEditStatus();
    public static final CFStringRef iptcEditorialUpdate = kCGImagePropertyIPTCEditorialUpdate();
    public static final CFStringRef iptcUrgency = kCGImagePropertyIPTCUrgency();
    public static final CFStringRef iptcSubjectReference = kCGImagePropertyIPTCSubjectReference();
    public static final CFStringRef iptcCategory = kCGImagePropertyIPTCCategory();
    public static final CFStringRef iptcSupplementalCategory = kCGImagePropertyIPTCSupplementalCategory();
    public static final CFStringRef iptcFixtureIdentifier = kCGImagePropertyIPTCFixtureIdentifier();
    public static final CFStringRef iptcKeywords = kCGImagePropertyIPTCKeywords();
    public static final CFStringRef iptcContentLocationCode = kCGImagePropertyIPTCContentLocationCode();
    public static final CFStringRef iptcContentLocationName = kCGImagePropertyIPTCContentLocationName();
    public static final CFStringRef iptcReleaseDate = kCGImagePropertyIPTCReleaseDate();
    public static final CFStringRef iptcReleaseTime = kCGImagePropertyIPTCReleaseTime();
    public static final CFStringRef iptcExpirationDate = kCGImagePropertyIPTCExpirationDate();
    public static final CFStringRef iptcExpirationTime = kCGImagePropertyIPTCExpirationTime();
    public static final CFStringRef iptcSpecialInstructions = kCGImagePropertyIPTCSpecialInstructions();
    public static final CFStringRef iptcActionAdvised = kCGImagePropertyIPTCActionAdvised();
    public static final CFStringRef iptcReferenceService = kCGImagePropertyIPTCReferenceService();
    public static final CFStringRef iptcReferenceDate = kCGImagePropertyIPTCReferenceDate();
    public static final CFStringRef iptcReferenceNumber = kCGImagePropertyIPTCReferenceNumber();
    public static final CFStringRef iptcDateCreated = kCGImagePropertyIPTCDateCreated();
    public static final CFStringRef iptcTimeCreated = kCGImagePropertyIPTCTimeCreated();
    public static final CFStringRef iptcDigitalCreationDate = kCGImagePropertyIPTCDigitalCreationDate();
    public static final CFStringRef iptcDigitalCreationTime = kCGImagePropertyIPTCDigitalCreationTime();
    public static final CFStringRef iptcOriginatingProgram = kCGImagePropertyIPTCOriginatingProgram();
    public static final CFStringRef iptcProgramVersion = kCGImagePropertyIPTCProgramVersion();
    public static final CFStringRef iptcObjectCycle = kCGImagePropertyIPTCObjectCycle();
    public static final CFStringRef iptcByline = kCGImagePropertyIPTCByline();
    public static final CFStringRef iptcBylineTitle = kCGImagePropertyIPTCBylineTitle();
    public static final CFStringRef iptcCity = kCGImagePropertyIPTCCity();
    public static final CFStringRef iptcSubLocation = kCGImagePropertyIPTCSubLocation();
    public static final CFStringRef iptcProvinceState = kCGImagePropertyIPTCProvinceState();
    public static final CFStringRef iptcCountryPrimaryLocationCode = kCGImagePropertyIPTCCountryPrimaryLocationCode();
    public static final CFStringRef iptcCountryPrimaryLocationName = kCGImagePropertyIPTCCountryPrimaryLocationName();
    public static final CFStringRef iptcOriginalTransmissionReference = kCGImagePropertyIPTCOriginalTransmissionReference();
    public static final CFStringRef iptcHeadline = kCGImagePropertyIPTCHeadline();
    public static final CFStringRef iptcCredit = kCGImagePropertyIPTCCredit();
    public static final CFStringRef iptcSource = kCGImagePropertyIPTCSource();
    public static final CFStringRef iptcCopyrightNotice = kCGImagePropertyIPTCCopyrightNotice();
    public static final CFStringRef iptcContact = kCGImagePropertyIPTCContact();
    public static final CFStringRef iptcCaptionAbstract = kCGImagePropertyIPTCCaptionAbstract();
    public static final CFStringRef iptcWriterEditor = kCGImagePropertyIPTCWriterEditor();
    public static final CFStringRef iptcImageType = kCGImagePropertyIPTCImageType();
    public static final CFStringRef iptcImageOrientation = kCGImagePropertyIPTCImageOrientation();
    public static final CFStringRef iptcLanguageIdentifier = kCGImagePropertyIPTCLanguageIdentifier();
    public static final CFStringRef iptcStarRating = kCGImagePropertyIPTCStarRating();
    public static final CFStringRef iptcCreatorContactInfo = kCGImagePropertyIPTCCreatorContactInfo();
    public static final CFStringRef iptcRightsUsageTerms = kCGImagePropertyIPTCRightsUsageTerms();
    public static final CFStringRef iptcScene = kCGImagePropertyIPTCScene();
    /**
     * The contact-info fields from here to iptcContactInfoWebURLs are looked up inside the
     * dictionary stored under iptcCreatorContactInfo, not directly in the IPTC group.
     */
    public static final CFStringRef iptcContactInfoCity = kCGImagePropertyIPTCContactInfoCity();
    public static final CFStringRef iptcContactInfoCountry = kCGImagePropertyIPTCContactInfoCountry();
    public static final CFStringRef iptcContactInfoAddress = kCGImagePropertyIPTCContactInfoAddress();
    public static final CFStringRef iptcContactInfoPostalCode = kCGImagePropertyIPTCContactInfoPostalCode();
    public static final CFStringRef iptcContactInfoStateProvince = kCGImagePropertyIPTCContactInfoStateProvince();
    public static final CFStringRef iptcContactInfoEmails = kCGImagePropertyIPTCContactInfoEmails();
    public static final CFStringRef iptcContactInfoPhones = kCGImagePropertyIPTCContactInfoPhones();
    public static final CFStringRef iptcContactInfoWebURLs = kCGImagePropertyIPTCContactInfoWebURLs();

    /**
     * 8BIM Properties
     */
    public static final CFStringRef layerNames8BIM = kCGImageProperty8BIMLayerNames();

    /**
     * DNG Properties
     */
    public static final CFStringRef dngVersion = kCGImagePropertyDNGVersion();
    /**
     * These fields are used against the dictionary obtained with dngDictionary.
     */
    public static final CFStringRef dngBackwardVersion = kCGImagePropertyDNGBackwardVersion();
    public static final CFStringRef dngUniqueCameraModel = kCGImagePropertyDNGUniqueCameraModel();
    public static final CFStringRef dngLocalizedCameraModel = kCGImagePropertyDNGLocalizedCameraModel();
    public static final CFStringRef dngCameraSerialNumber = kCGImagePropertyDNGCameraSerialNumber();
    public static final CFStringRef dngLensInfo = kCGImagePropertyDNGLensInfo();

    /**
     * CIFF Properties
     */
    public static final CFStringRef ciffDescription = kCGImagePropertyCIFFDescription();
    /**
     * These fields are used against the dictionary obtained with ciffDictionary.
     */
    public static final CFStringRef ciffFirmware = kCGImagePropertyCIFFFirmware();
    public static final CFStringRef ciffOwnerName = kCGImagePropertyCIFFOwnerName();
    public static final CFStringRef ciffImageName = kCGImagePropertyCIFFImageName();
    public static final CFStringRef ciffImageFileName = kCGImagePropertyCIFFImageFileName();
    public static final CFStringRef ciffReleaseMethod = kCGImagePropertyCIFFReleaseMethod();
    public static final CFStringRef ciffReleaseTiming = kCGImagePropertyCIFFReleaseTiming();
    public static final CFStringRef ciffRecordID = kCGImagePropertyCIFFRecordID();
    public static final CFStringRef ciffSelfTimingTime = kCGImagePropertyCIFFSelfTimingTime();
    public static final CFStringRef ciffCameraSerialNumber = kCGImagePropertyCIFFCameraSerialNumber();
    public static final CFStringRef ciffImageSerialNumber = kCGImagePropertyCIFFImageSerialNumber();
    public static final CFStringRef ciffContinuousDrive = kCGImagePropertyCIFFContinuousDrive();
    public static final CFStringRef ciffFocusMode = kCGImagePropertyCIFFFocusMode();
    public static final CFStringRef ciffMeteringMode = kCGImagePropertyCIFFMeteringMode();
    public static final CFStringRef ciffShootingMode = kCGImagePropertyCIFFShootingMode();
    public static final CFStringRef ciffLensModel = kCGImagePropertyCIFFLensModel();
    public static final CFStringRef ciffLensMaxMM = kCGImagePropertyCIFFLensMaxMM();
    public static final CFStringRef ciffLensMinMM = kCGImagePropertyCIFFLensMinMM();
    public static final CFStringRef ciffWhiteBalanceIndex = kCGImagePropertyCIFFWhiteBalanceIndex();
    public static final CFStringRef ciffFlashExposureComp = kCGImagePropertyCIFFFlashExposureComp();
    public static final CFStringRef ciffMeasuredEV = kCGImagePropertyCIFFMeasuredEV();

    /**
     * Nikon Maker Note Properties
     */
    public static final CFStringRef makerNikonISOSetting = kCGImagePropertyMakerNikonISOSetting();
    /**
     * These fields are used against the dictionary returned for their own maker group key; looking
     * them up in the Exif group does not find them.
     */
    public static final CFStringRef makerNikonColorMode = kCGImagePropertyMakerNikonColorMode();
    public static final CFStringRef makerNikonQuality = kCGImagePropertyMakerNikonQuality();
    public static final CFStringRef makerNikonWhiteBalanceMode = kCGImagePropertyMakerNikonWhiteBalanceMode();
    public static final CFStringRef makerNikonSharpenMode = kCGImagePropertyMakerNikonSharpenMode();
    public static final CFStringRef makerNikonFocusMode = kCGImagePropertyMakerNikonFocusMode();
    public static final CFStringRef makerNikonFlashSetting = kCGImagePropertyMakerNikonFlashSetting();
    public static final CFStringRef makerNikonISOSelection = kCGImagePropertyMakerNikonISOSelection();
    public static final CFStringRef makerNikonFlashExposureComp = kCGImagePropertyMakerNikonFlashExposureComp();
    public static final CFStringRef makerNikonImageAdjustment = kCGImagePropertyMakerNikonImageAdjustment();
    public static final CFStringRef makerNikonLensAdapter = kCGImagePropertyMakerNikonLensAdapter();
    public static final CFStringRef makerNikonLensType = kCGImagePropertyMakerNikonLensType();
    public static final CFStringRef makerNikonLensInfo = kCGImagePropertyMakerNikonLensInfo();
    public static final CFStringRef makerNikonFocusDistance = kCGImagePropertyMakerNikonFocusDistance();
    public static final CFStringRef makerNikonDigitalZoom = kCGImagePropertyMakerNikonDigitalZoom();
    public static final CFStringRef makerNikonShootingMode = kCGImagePropertyMakerNikonShootingMode();
    public static final CFStringRef makerNikonCameraSerialNumber = kCGImagePropertyMakerNikonCameraSerialNumber();
    public static final CFStringRef makerNikonShutterCount = kCGImagePropertyMakerNikonShutterCount();

    /**
     * Canon Maker Note Properties
     */
    public static final CFStringRef makerCanonOwnerName = kCGImagePropertyMakerCanonOwnerName();
    /**
     * Like the previous block, these are read from their own maker group dictionary, with one
     * field per accessor declared above.
     */
    public static final CFStringRef makerCanonCameraSerialNumber = kCGImagePropertyMakerCanonCameraSerialNumber();
    public static final CFStringRef makerCanonImageSerialNumber = kCGImagePropertyMakerCanonImageSerialNumber();
    public static final CFStringRef makerCanonFlashExposureComp = kCGImagePropertyMakerCanonFlashExposureComp();
    public static final CFStringRef makerCanonContinuousDrive = kCGImagePropertyMakerCanonContinuousDrive();
    public static final CFStringRef makerCanonLensModel = kCGImagePropertyMakerCanonLensModel();
    public static final CFStringRef makerCanonFirmware = kCGImagePropertyMakerCanonFirmware();
    /**
     * A new key needs both a private accessor above and a public field here, and the field has to
     * stay below the static block so that registration still happens before its accessor is
     * called.
     */
    public static final CFStringRef makerCanonAspectRatioInfo = kCGImagePropertyMakerCanonAspectRatioInfo();

    /**
     * OpenEXR Properties
     */
    public static final CFStringRef openEXRAspectRatio = kCGImagePropertyOpenEXRAspectRatio();
}
