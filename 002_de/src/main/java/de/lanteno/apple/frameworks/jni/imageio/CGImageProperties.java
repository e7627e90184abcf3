/*
 * Publishes ImageIO's image-property key strings as Java constants. Each public static final
 * CFStringRef field is filled once, during class initialization, by a private static native method
 * that has no Java body. Java runs static blocks and static field initializers in textual order,
 * so the load call in the static block completes before the first native method is invoked. The
 * keys form two levels: top-level keys, some of whose values are nested dictionaries, and
 * format-specific keys that name entries inside those nested dictionaries. Every declared member
 * is static and the class holds no instance state, so it serves only as a holder for these keys.
 */
package de.lanteno.apple.frameworks.jni.imageio;

import de.lanteno.apple.frameworks.jni.corefoundation.CFString.CFStringRef;
import de.lanteno.jni.Imports;
import de.lanteno.jni.NativeLibrary2;
import de.lanteno.jni.NativeLoader;
import de.lanteno.jni.Tagged;

/**
 * Extends NativeLoader; the only member of it used here is the static load method called below. No
 * constructor is declared, so Java supplies a public no-argument one, but nothing here needs an
 * instance because every declared field and method is static.
 */
@NativeLibrary2("libAppleFrameworks")
@Imports("ImageIO/CGImageProperties.h")
public class CGImageProperties extends NativeLoader {
    
    static {
        // Keep this block above the field declarations. Static initialization proceeds top to
        // bottom, so this load runs before tiffDictionary's initializer makes the first native
        // call. If load or any later native call throws, initialization aborts with
        // ExceptionInInitializerError and the fields below the failing one are never assigned.
        // After that, every later use of the class throws NoClassDefFoundError instead of
        // retrying.
        load(CGImageProperties.class);
    }
    
    /**
     * Keys ending in Dictionary name top-level entries whose values are themselves dictionaries.
     * The TIFF entry, for example, holds the tiff-prefixed keys declared further down, such as
     * tiffMake and tiffOrientation. To read a camera model you first look up tiffDictionary in the
     * image properties, then look up tiffModel inside that result, not in the top-level
     * dictionary.
     */
    public static final CFStringRef tiffDictionary = kCGImagePropertyTIFFDictionary();
    /**
     * Holds the gif-prefixed keys, such as gifLoopCount and gifDelayTime, which describe animation
     * and palette rather than pixel size.
     */
    public static final CFStringRef gifDictionary = kCGImagePropertyGIFDictionary();
    /**
     * Holds the jfif-prefixed keys, which carry the version, density and progressive flag of a
     * JPEG file's JFIF header.
     */
    public static final CFStringRef jfifDictionary = kCGImagePropertyJFIFDictionary();
    /**
     * Holds the exif-prefixed keys that lack the Aux part. The exifAux keys are looked up under
     * exifAuxDictionary instead, even though their names also begin with exif.
     */
    public static final CFStringRef exifDictionary = kCGImagePropertyExifDictionary();
    /**
     * Holds the png-prefixed keys, among them gamma, interlace, density in pixels per meter and
     * text values such as pngAuthor and pngTitle.
     */
    public static final CFStringRef pngDictionary = kCGImagePropertyPNGDictionary();
    /**
     * Holds the iptc-prefixed keys. One of them, iptcCreatorContactInfo, is a further nested
     * dictionary, so the iptcContactInfo keys sit three levels deep.
     */
    public static final CFStringRef iptcDictionary = kCGImagePropertyIPTCDictionary();
    /**
     * Holds the gps-prefixed keys. Most positional values there come as a non-negative magnitude
     * plus a matching Ref key that supplies the sign, hemisphere or unit.
     */
    public static final CFStringRef gpsDictionary = kCGImagePropertyGPSDictionary();
    /**
     * No member keys for this dictionary are declared in this class. Its entries can therefore
     * only be reached with keys defined outside it.
     */
    public static final CFStringRef rawDictionary = kCGImagePropertyRawDictionary();
    /**
     * Holds the ciff-prefixed keys declared near the end of the field list.
     */
    public static final CFStringRef ciffDictionary = kCGImagePropertyCIFFDictionary();
    /**
     * Of the five maker dictionaries, member keys are declared here only for makerCanonDictionary
     * and makerNikonDictionary. The other three can be fetched as whole dictionaries, but their
     * contents have no named keys in this class.
     */
    public static final CFStringRef makerCanonDictionary = kCGImagePropertyMakerCanonDictionary();
    public static final CFStringRef makerNikonDictionary = kCGImagePropertyMakerNikonDictionary();
    public static final CFStringRef makerMinoltaDictionary = kCGImagePropertyMakerMinoltaDictionary();
    public static final CFStringRef makerFujiDictionary = kCGImagePropertyMakerFujiDictionary();
    public static final CFStringRef makerOlympusDictionary = kCGImagePropertyMakerOlympusDictionary();
    public static final CFStringRef makerPentaxDictionary = kCGImagePropertyMakerPentaxDictionary();
    /**
     * Its one declared member key is photoshop8BIMLayerNames.
     */
    public static final CFStringRef photoshop8BIMDictionary = kCGImageProperty8BIMDictionary();
    /**
     * Holds the dng-prefixed keys, from dngVersion through dngLensInfo.
     */
    public static final CFStringRef dngDictionary = kCGImagePropertyDNGDictionary();
    /**
     * Holds the exifAux-prefixed keys, from exifAuxLensInfo through exifAuxFirmware.
     */
    public static final CFStringRef exifAuxDictionary = kCGImagePropertyExifAuxDictionary();
    /**
     * Last of the dictionary keys; its one declared member is openEXRAspectRatio, and the
     * top-level keys start on the next line.
     */
    public static final CFStringRef openEXRDictionary = kCGImagePropertyOpenEXRDictionary();
    /**
     * Top-level keys start here and sit directly in the properties dictionary, not inside a nested
     * one. This key's value is the file's length in bytes.
     */
    public static final CFStringRef fileSize = kCGImagePropertyFileSize();
    /**
     * Height in pixels. Together with pixelWidth it gives the pixel count, e.g. 4000 by 3000 is
     * 12,000,000 pixels. When orientation is 5 through 8, the displayed width and height swap, so
     * that image shows 3000 wide and 4000 tall.
     */
    public static final CFStringRef pixelHeight = kCGImagePropertyPixelHeight();
    public static final CFStringRef pixelWidth = kCGImagePropertyPixelWidth();
    /**
     * Resolution in dots per inch. PNG stores density in pixels per meter instead, and 2835 per
     * meter corresponds to 2835 × 0.0254 ≈ 72 dpi.
     */
    public static final CFStringRef dpiHeight = kCGImagePropertyDPIHeight();
    public static final CFStringRef dpiWidth = kCGImagePropertyDPIWidth();
    /**
     * Bits per color sample, not per pixel. An 8-bit RGB image reports 8 here, although each pixel
     * takes 3 × 8 = 24 bits, or 32 with alpha.
     */
    public static final CFStringRef depth = kCGImagePropertyDepth();
    /**
     * Holds one of the values 1 through 8 from the TIFF/Exif orientation scale. A value of 1 means
     * the stored pixels are already upright; every other value names a rotation or mirroring to
     * apply before display.
     */
    public static final CFStringRef orientation = kCGImagePropertyOrientation();
    /**
     * Read as a boolean, like isIndexed and hasAlpha below. isIndexed marks palette images where
     * each pixel is an index into a color table, and hasAlpha marks a transparency channel.
     */
    public static final CFStringRef isFloat = kCGImagePropertyIsFloat();
    public static final CFStringRef isIndexed = kCGImagePropertyIsIndexed();
    public static final CFStringRef hasAlpha = kCGImagePropertyHasAlpha();
    /**
     * The value of this entry is one of the four color model strings declared just below, not a
     * number.
     */
    public static final CFStringRef colorModel = kCGImagePropertyColorModel();
    /**
     * Names the embedded ICC color profile as text.
     */
    public static final CFStringRef profileName = kCGImagePropertyProfileName();
    /**
     * These four are values for the colorModel entry rather than keys. Compare a colorModel value
     * against them to branch on RGB, gray, CMYK or Lab.
     */
    public static final CFStringRef colorModelRGB = kCGImagePropertyColorModelRGB();
    public static final CFStringRef colorModelGray = kCGImagePropertyColorModelGray();
    public static final CFStringRef colorModelCMYK = kCGImagePropertyColorModelCMYK();
    public static final CFStringRef colorModelLab = kCGImagePropertyColorModelLab();
    /**
     * TIFF compression code, e.g. 1 for none, 5 for LZW, 7 for JPEG.
     */
    public static final CFStringRef tiffCompression = kCGImagePropertyTIFFCompression();
    /**
     * TIFF photometric code, e.g. 1 for grayscale where zero is black, 2 for RGB.
     */
    public static final CFStringRef tiffPhotometricInterpretation = kCGImagePropertyTIFFPhotometricInterpretation();
    public static final CFStringRef tiffDocumentName = kCGImagePropertyTIFFDocumentName();
    public static final CFStringRef tiffImageDescription = kCGImagePropertyTIFFImageDescription();
    public static final CFStringRef tiffMake = kCGImagePropertyTIFFMake();
    public static final CFStringRef tiffModel = kCGImagePropertyTIFFModel();
    /**
     * Same 1-to-8 scale as the top-level orientation, but stored inside the TIFF dictionary. A
     * file can carry both, and they are separate entries.
     */
    public static final CFStringRef tiffOrientation = kCGImagePropertyTIFFOrientation();
    /**
     * Pixels per resolution unit along x; the unit comes from tiffResolutionUnit, where 2 means
     * inches and 3 means centimeters. A density of 72 dpi is recorded as 72 with unit 2, or as 72
     * / 2.54 ≈ 28.35 with unit 3.
     */
    public static final CFStringRef tiffXResolution = kCGImagePropertyTIFFXResolution();
    public static final CFStringRef tiffYResolution = kCGImagePropertyTIFFYResolution();
    public static final CFStringRef tiffResolutionUnit = kCGImagePropertyTIFFResolutionUnit();
    public static final CFStringRef tiffSoftware = kCGImagePropertyTIFFSoftware();
    public static final CFStringRef tiffTransferFunction = kCGImagePropertyTIFFTransferFunction();
    /**
     * Text in the TIFF/Exif form YYYY:MM:DD HH:MM:SS, with colons rather than dashes in the date
     * part and no time zone.
     */
    public static final CFStringRef tiffDateTime = kCGImagePropertyTIFFDateTime();
    public static final CFStringRef tiffArtist = kCGImagePropertyTIFFArtist();
    public static final CFStringRef tiffHostComputer = kCGImagePropertyTIFFHostComputer();
    public static final CFStringRef tiffCopyright = kCGImagePropertyTIFFCopyright();
    /**
     * A list of numbers rather than one value: two for the white point's x and y chromaticity, and
     * six for the three primaries in tiffPrimaryChromaticities.
     */
    public static final CFStringRef tiffWhitePoint = kCGImagePropertyTIFFWhitePoint();
    public static final CFStringRef tiffPrimaryChromaticities = kCGImagePropertyTIFFPrimaryChromaticities();
    public static final CFStringRef jfifVersion = kCGImagePropertyJFIFVersion();
    /**
     * Density along x, with jfifYDensity for y, both interpreted through jfifDensityUnit: 0 gives
     * only an aspect ratio, 1 means dots per inch, and 2 means dots per centimeter. So 300 with
     * unit 1 is 300 dpi, and 118 with unit 2 is 118 × 2.54 ≈ 300 dpi.
     */
    public static final CFStringRef jfifXDensity = kCGImagePropertyJFIFXDensity();
    public static final CFStringRef jfifYDensity = kCGImagePropertyJFIFYDensity();
    public static final CFStringRef jfifDensityUnit = kCGImagePropertyJFIFDensityUnit();
    /**
     * True when the JPEG is encoded progressively, so a decoder can show coarse passes before the
     * full image.
     */
    public static final CFStringRef jfifIsProgressive = kCGImagePropertyJFIFIsProgressive();
    /**
     * Exposure time in seconds, e.g. 0.008 for a 1/125 s shot.
     */
    public static final CFStringRef exifExposureTime = kCGImagePropertyExifExposureTime();
    /**
     * F-number as a plain ratio, e.g. 2.8. Compare exifApertureValue, which records the aperture
     * on the logarithmic APEX scale instead.
     */
    public static final CFStringRef exifFNumber = kCGImagePropertyExifFNumber();
    public static final CFStringRef exifExposureProgram = kCGImagePropertyExifExposureProgram();
    public static final CFStringRef exifSpectralSensitivity = kCGImagePropertyExifSpectralSensitivity();
    /**
     * ISO sensitivity as recorded by the camera, e.g. 100 or 3200.
     */
    public static final CFStringRef exifISOSpeedRatings = kCGImagePropertyExifISOSpeedRatings();
    public static final CFStringRef exifOECF = kCGImagePropertyExifOECF();
    /**
     * Says which of the following sensitivity keys the camera filled in. Check it before relying
     * on any single one of them.
     */
    public static final CFStringRef exifSensitivityType = kCGImagePropertyExifSensitivityType();
    public static final CFStringRef exifStandardOutputSensitivity = kCGImagePropertyExifStandardOutputSensitivity();
    public static final CFStringRef exifRecommendedExposureIndex = kCGImagePropertyExifRecommendedExposureIndex();
    public static final CFStringRef exifISOSpeed = kCGImagePropertyExifISOSpeed();
    public static final CFStringRef exifISOSpeedLatitudeYyy = kCGImagePropertyExifISOSpeedLatitudeyyy();
    public static final CFStringRef exifISOSpeedLatitudeZzz = kCGImagePropertyExifISOSpeedLatitudezzz();
    public static final CFStringRef exifVersion = kCGImagePropertyExifVersion();
    public static final CFStringRef exifDateTimeOriginal = kCGImagePropertyExifDateTimeOriginal();
    public static final CFStringRef exifDateTimeDigitized = kCGImagePropertyExifDateTimeDigitized();
    public static final CFStringRef exifComponentsConfiguration = kCGImagePropertyExifComponentsConfiguration();
    /**
     * The encoder's average compressed bits per pixel. For 24-bit RGB, a value of 4 means roughly
     * 24 / 4 = 6 to 1 compression.
     */
    public static final CFStringRef exifCompressedBitsPerPixel = kCGImagePropertyExifCompressedBitsPerPixel();
    /**
     * APEX time value: the exposure time is 2 to the power of minus this value, so 7 gives 1/128
     * s, close to the nominal 1/125.
     */
    public static final CFStringRef exifShutterSpeedValue = kCGImagePropertyExifShutterSpeedValue();
    /**
     * APEX aperture value: the f-number is 2 to the power of half this value. So 5 gives about
     * 5.66, shown as f/5.6, and 4 gives exactly f/4.
     */
    public static final CFStringRef exifApertureValue = kCGImagePropertyExifApertureValue();
    /**
     * APEX brightness of the scene; dim scenes give negative values.
     */
    public static final CFStringRef exifBrightnessValue = kCGImagePropertyExifBrightnessValue();
    /**
     * Exposure compensation in EV steps, e.g. -0.7 darkens by about two thirds of a stop.
     */
    public static final CFStringRef exifExposureBiasValue = kCGImagePropertyExifExposureBiasValue();
    /**
     * Widest aperture of the lens on the same APEX scale as exifApertureValue, so 2 means f/2,
     * since 2^(2/2) = 2.
     */
    public static final CFStringRef exifMaxApertureValue = kCGImagePropertyExifMaxApertureValue();
    public static final CFStringRef exifSubjectDistance = kCGImagePropertyExifSubjectDistance();
    /**
     * Metering mode code, e.g. 1 average, 2 center-weighted, 3 spot, 5 pattern.
     */
    public static final CFStringRef exifMeteringMode = kCGImagePropertyExifMeteringMode();
    public static final CFStringRef exifLightSource = kCGImagePropertyExifLightSource();
    /**
     * A bit field, not a yes/no value. Bit 0 set means the flash fired, and bits 3 and 4 give the
     * mode, where 3 is auto. So 25 (binary 11001) reads as fired in auto mode, and 16 (binary
     * 10000) as not fired in forced-off mode.
     */
    public static final CFStringRef exifFlash = kCGImagePropertyExifFlash();
    /**
     * Actual focal length in millimeters. The 35 mm equivalent is a separate entry in
     * exifFocalLenIn35mmFilm, so reading either needs no crop factor.
     */
    public static final CFStringRef exifFocalLength = kCGImagePropertyExifFocalLength();
    public static final CFStringRef exifSubjectArea = kCGImagePropertyExifSubjectArea();
    /**
     * Opaque binary data whose layout is chosen by the camera maker, unlike the structured entries
     * around it.
     */
    public static final CFStringRef exifMakerNote = kCGImagePropertyExifMakerNote();
    public static final CFStringRef exifUserComment = kCGImagePropertyExifUserComment();
    /**
     * Fractional seconds as digit text that extends the matching date-time entry. For example, 45
     * with an exifDateTimeOriginal ending in 12:30:05 means 12:30:05.45.
     */
    public static final CFStringRef exifSubsecTime = kCGImagePropertyExifSubsecTime();
    public static final CFStringRef exifSubsecTimeOriginal = kCGImagePropertyExifSubsecTimeOrginal();
    public static final CFStringRef exifSubsecTimeDigitized = kCGImagePropertyExifSubsecTimeDigitized();
    public static final CFStringRef exifFlashPixVersion = kCGImagePropertyExifFlashPixVersion();
    /**
     * Color space code: 1 means sRGB and 65535 means uncalibrated, in which case an embedded
     * profile describes the real space.
     */
    public static final CFStringRef exifColorSpace = kCGImagePropertyExifColorSpace();
    /**
     * Pixel dimensions as written in the Exif block. They are separate entries from the top-level
     * pixelWidth and pixelHeight and need not match them.
     */
    public static final CFStringRef exifPixelXDimension = kCGImagePropertyExifPixelXDimension();
    public static final CFStringRef exifPixelYDimension = kCGImagePropertyExifPixelYDimension();
    public static final CFStringRef exifRelatedSoundFile = kCGImagePropertyExifRelatedSoundFile();
    public static final CFStringRef exifFlashEnergy = kCGImagePropertyExifFlashEnergy();
    public static final CFStringRef exifSpatialFrequencyResponse = kCGImagePropertyExifSpatialFrequencyResponse();
    /**
     * Sensor pixels per unit on the focal plane. The unit comes from exifFocalPlaneResolutionUnit,
     * with the same 2-for-inch and 3-for-centimeter codes as tiffResolutionUnit.
     */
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
    /**
     * Exposure mode code: 0 auto, 1 manual, 2 auto bracket.
     */
    public static final CFStringRef exifExposureMode = kCGImagePropertyExifExposureMode();
    /**
     * White balance code: 0 auto, 1 manual.
     */
    public static final CFStringRef exifWhiteBalance = kCGImagePropertyExifWhiteBalance();
    /**
     * Digital zoom ratio. An entry of 0 means digital zoom was not used, not a zero magnification.
     */
    public static final CFStringRef exifDigitalZoomRatio = kCGImagePropertyExifDigitalZoomRatio();
    /**
     * 35 mm equivalent focal length, e.g. a 50 mm lens on a sensor with crop factor 1.5 records
     * 75.
     */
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
    /**
     * Four numbers: the shortest and longest focal length in mm, then the smallest f-number at
     * each. For example, 24, 70, 2.8, 4 describes a 24-70 mm zoom that opens to f/2.8 at the wide
     * end and f/4 at the long end.
     */
    public static final CFStringRef exifLensSpecification = kCGImagePropertyExifLensSpecification();
    public static final CFStringRef exifLensMake = kCGImagePropertyExifLensMake();
    public static final CFStringRef exifLensModel = kCGImagePropertyExifLensModel();
    public static final CFStringRef exifLensSerialNumber = kCGImagePropertyExifLensSerialNumber();
    public static final CFStringRef exifGamma = kCGImagePropertyExifGamma();
    /**
     * From here to exifAuxFirmware the keys are looked up inside exifAuxDictionary, not
     * exifDictionary.
     */
    public static final CFStringRef exifAuxLensInfo = kCGImagePropertyExifAuxLensInfo();
    public static final CFStringRef exifAuxLensModel = kCGImagePropertyExifAuxLensModel();
    public static final CFStringRef exifAuxSerialNumber = kCGImagePropertyExifAuxSerialNumber();
    public static final CFStringRef exifAuxLensID = kCGImagePropertyExifAuxLensID();
    public static final CFStringRef exifAuxLensSerialNumber = kCGImagePropertyExifAuxLensSerialNumber();
    public static final CFStringRef exifAuxImageNumber = kCGImagePropertyExifAuxImageNumber();
    public static final CFStringRef exifAuxFlashCompensation = kCGImagePropertyExifAuxFlashCompensation();
    public static final CFStringRef exifAuxOwnerName = kCGImagePropertyExifAuxOwnerName();
    public static final CFStringRef exifAuxFirmware = kCGImagePropertyExifAuxFirmware();
    /**
     * Number of times the animation repeats; 0 means it loops without end.
     */
    public static final CFStringRef gifLoopCount = kCGImagePropertyGIFLoopCount();
    /**
     * Frame delay in seconds. The GIF file stores hundredths, so a stored 10 reads as 0.1.
     */
    public static final CFStringRef gifDelayTime = kCGImagePropertyGIFDelayTime();
    /**
     * Palette data. gifHasGlobalColorMap, two lines down, is a boolean telling whether the file
     * has one palette shared by all frames.
     */
    public static final CFStringRef gifImageColorMap = kCGImagePropertyGIFImageColorMap();
    public static final CFStringRef gifHasGlobalColorMap = kCGImagePropertyGIFHasGlobalColorMap();
    public static final CFStringRef gifUnclampedDelayTime = kCGImagePropertyGIFUnclampedDelayTime();
    /**
     * Gamma as a plain number, e.g. 0.45455 for encoding gamma 1/2.2.
     */
    public static final CFStringRef pngGamma = kCGImagePropertyPNGGamma();
    /**
     * Interlace code: 0 for none, 1 for Adam7.
     */
    public static final CFStringRef pngInterlaceType = kCGImagePropertyPNGInterlaceType();
    /**
     * Density in pixels per meter, not per inch. Since dpi = value × 0.0254, 2835 is about 72 dpi
     * and 3780 is about 96 dpi.
     */
    public static final CFStringRef pngXPixelsPerMeter = kCGImagePropertyPNGXPixelsPerMeter();
    public static final CFStringRef pngYPixelsPerMeter = kCGImagePropertyPNGYPixelsPerMeter();
    /**
     * sRGB rendering intent from 0 to 3: perceptual, relative colorimetric, saturation, absolute
     * colorimetric.
     */
    public static final CFStringRef pngSRGBIntent = kCGImagePropertyPNGsRGBIntent();
    public static final CFStringRef pngChromaticities = kCGImagePropertyPNGChromaticities();
    public static final CFStringRef pngAuthor = kCGImagePropertyPNGAuthor();
    public static final CFStringRef pngCopyright = kCGImagePropertyPNGCopyright();
    public static final CFStringRef pngCreationTime = kCGImagePropertyPNGCreationTime();
    public static final CFStringRef pngDescription = kCGImagePropertyPNGDescription();
    public static final CFStringRef pngModificationTime = kCGImagePropertyPNGModificationTime();
    public static final CFStringRef pngSoftware = kCGImagePropertyPNGSoftware();
    public static final CFStringRef pngTitle = kCGImagePropertyPNGTitle();
    public static final CFStringRef gpsVersion = kCGImagePropertyGPSVersion();
    /**
     * Latitude is a non-negative magnitude whose hemisphere lives in gpsLatitudeRef as N or S, so
     * 33.86 with S means -33.86. Longitude pairs with E or W the same way. Reading only the
     * magnitude places southern and western points in the wrong hemisphere.
     */
    public static final CFStringRef gpsLatitudeRef = kCGImagePropertyGPSLatitudeRef();
    public static final CFStringRef gpsLatitude = kCGImagePropertyGPSLatitude();
    public static final CFStringRef gpsLongitudeRef = kCGImagePropertyGPSLongitudeRef();
    public static final CFStringRef gpsLongitude = kCGImagePropertyGPSLongitude();
    /**
     * Altitude in meters; gpsAltitudeRef is 0 for above sea level and 1 for below, so 12.5 with
     * ref 1 is 12.5 m below sea level.
     */
    public static final CFStringRef gpsAltitudeRef = kCGImagePropertyGPSAltitudeRef();
    public static final CFStringRef gpsAltitude = kCGImagePropertyGPSAltitude();
    /**
     * Time of the fix in UTC as HH:MM:SS text; the date is kept separately in gpsDateStamp as
     * YYYY:MM:DD. Combine both to get the instant, and do not apply the camera's local zone.
     */
    public static final CFStringRef gpsTimeStamp = kCGImagePropertyGPSTimeStamp();
    public static final CFStringRef gpsSatellites = kCGImagePropertyGPSSatellites();
    public static final CFStringRef gpsStatus = kCGImagePropertyGPSStatus();
    public static final CFStringRef gpsMeasureMode = kCGImagePropertyGPSMeasureMode();
    /**
     * Dilution of precision; a smaller value means a better fix.
     */
    public static final CFStringRef gpsDOP = kCGImagePropertyGPSDOP();
    /**
     * The unit of gpsSpeed: K for km/h, M for mph, N for knots.
     */
    public static final CFStringRef gpsSpeedRef = kCGImagePropertyGPSSpeedRef();
    public static final CFStringRef gpsSpeed = kCGImagePropertyGPSSpeed();
    /**
     * Track and image direction run from 0 up to but not including 360 degrees. Their Ref keys say
     * T for true north or M for magnetic north.
     */
    public static final CFStringRef gpsTrackRef = kCGImagePropertyGPSTrackRef();
    public static final CFStringRef gpsTrack = kCGImagePropertyGPSTrack();
    public static final CFStringRef gpsImgDirectionRef = kCGImagePropertyGPSImgDirectionRef();
    public static final CFStringRef gpsImgDirection = kCGImagePropertyGPSImgDirection();
    public static final CFStringRef gpsMapDatum = kCGImagePropertyGPSMapDatum();
    /**
     * Destination keys follow the same magnitude-plus-Ref pattern as position and direction above.
     * gpsDestDistanceRef gives K, M or N as the unit of gpsDestDistance.
     */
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
    /**
     * The value is 1 when differential correction was applied and 0 otherwise.
     */
    public static final CFStringRef gpsDifferental = kCGImagePropertyGPSDifferental();
    /**
     * IPTC keys start here. Most are text, and repeatable ones such as iptcKeywords can hold
     * several values.
     */
    public static final CFStringRef iptcObjectTypeReference = kCGImagePropertyIPTCObjectTypeReference();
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
    /**
     * IPTC dates use CCYYMMDD digits, and times use HHMMSS followed by a UTC offset such as +0100,
     * unlike the colon form of the Exif dates.
     */
    public static final CFStringRef iptcReleaseDate = kCGImagePropertyIPTCReleaseDate();
    public static final CFStringRef iptcReleaseTime = kCGImagePropertyIPTCReleaseTime();
    public static final CFStringRef iptcExpirationDate = kCGImagePropertyIPTCExpirationDate();
    public static final CFStringRef iptcExpirationTime = kCGImagePropertyIPTCExpirationTime();
    public static final CFStringRef iptcSpecialInstructions = kCGImagePropertyIPTCSpecialInstructions();
    public static final CFStringRef iptcActionAdvised = kCGImagePropertyIPTCActionAdvised();
    public static final CFStringRef iptcReferenceService = kCGImagePropertyIPTCReferenceService();
    public static final CFStringRef iptcReferenceDate = kCGImagePropertyIPTCReferenceDate();
    public static final CFStringRef iptcReferenceNumber = kCGImagePropertyIPTCReferenceNumber();
    /**
     * Date and time created follow the same digit formats as the release date and time, and so do
     * the digital creation pair below.
     */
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
    /**
     * Names a dictionary nested in the IPTC one. The iptcContactInfo keys below are looked up
     * inside it, not directly in the IPTC dictionary.
     */
    public static final CFStringRef iptcCreatorContactInfo = kCGImagePropertyIPTCCreatorContactInfo();
    public static final CFStringRef iptcRightsUsageTerms = kCGImagePropertyIPTCRightsUsageTerms();
    public static final CFStringRef iptcScene = kCGImagePropertyIPTCScene();
    public static final CFStringRef iptcContactInfoCity = kCGImagePropertyIPTCContactInfoCity();
    public static final CFStringRef iptcContactInfoCountry = kCGImagePropertyIPTCContactInfoCountry();
    public static final CFStringRef iptcContactInfoAddress = kCGImagePropertyIPTCContactInfoAddress();
    public static final CFStringRef iptcContactInfoPostalCode = kCGImagePropertyIPTCContactInfoPostalCode();
    public static final CFStringRef iptcContactInfoStateProvince = kCGImagePropertyIPTCContactInfoStateProvince();
    public static final CFStringRef iptcContactInfoEmails = kCGImagePropertyIPTCContactInfoEmails();
    public static final CFStringRef iptcContactInfoPhones = kCGImagePropertyIPTCContactInfoPhones();
    public static final CFStringRef iptcContactInfoWebURLs = kCGImagePropertyIPTCContactInfoWebURLs();
    /**
     * The only declared member of photoshop8BIMDictionary.
     */
    public static final CFStringRef photoshop8BIMLayerNames = kCGImageProperty8BIMLayerNames();
    /**
     * DNG version as four parts, e.g. 1.4.0.0. dngBackwardVersion, on the next line, is the oldest
     * version a reader must support to open the file.
     */
    public static final CFStringRef dngVersion = kCGImagePropertyDNGVersion();
    public static final CFStringRef dngBackwardVersion = kCGImagePropertyDNGBackwardVersion();
    /**
     * The unique camera model is a fixed identifier, while dngLocalizedCameraModel may be
     * translated for display.
     */
    public static final CFStringRef dngUniqueCameraModel = kCGImagePropertyDNGUniqueCameraModel();
    public static final CFStringRef dngLocalizedCameraModel = kCGImagePropertyDNGLocalizedCameraModel();
    public static final CFStringRef dngCameraSerialNumber = kCGImagePropertyDNGCameraSerialNumber();
    public static final CFStringRef dngLensInfo = kCGImagePropertyDNGLensInfo();
    /**
     * CIFF keys start here and belong inside ciffDictionary.
     */
    public static final CFStringRef ciffDescription = kCGImagePropertyCIFFDescription();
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
    /**
     * Longest and shortest focal lengths in millimeters, e.g. 55 and 18 for an 18-55 mm zoom.
     */
    public static final CFStringRef ciffLensMaxMM = kCGImagePropertyCIFFLensMaxMM();
    public static final CFStringRef ciffLensMinMM = kCGImagePropertyCIFFLensMinMM();
    public static final CFStringRef ciffWhiteBalanceIndex = kCGImagePropertyCIFFWhiteBalanceIndex();
    public static final CFStringRef ciffFlashExposureComp = kCGImagePropertyCIFFFlashExposureComp();
    public static final CFStringRef ciffMeasuredEV = kCGImagePropertyCIFFMeasuredEV();
    /**
     * makerNikon keys begin here and are looked up inside makerNikonDictionary.
     */
    public static final CFStringRef makerNikonISOSetting = kCGImagePropertyMakerNikonISOSetting();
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
     * makerCanon keys begin here and are looked up inside makerCanonDictionary.
     */
    public static final CFStringRef makerCanonOwnerName = kCGImagePropertyMakerCanonOwnerName();
    public static final CFStringRef makerCanonCameraSerialNumber = kCGImagePropertyMakerCanonCameraSerialNumber();
    public static final CFStringRef makerCanonImageSerialNumber = kCGImagePropertyMakerCanonImageSerialNumber();
    public static final CFStringRef makerCanonFlashExposureComp = kCGImagePropertyMakerCanonFlashExposureComp();
    public static final CFStringRef makerCanonContinuousDrive = kCGImagePropertyMakerCanonContinuousDrive();
    public static final CFStringRef makerCanonLensModel = kCGImagePropertyMakerCanonLensModel();
    public static final CFStringRef makerCanonFirmware = kCGImagePropertyMakerCanonFirmware();
    public static final CFStringRef makerCanonAspectRatioInfo = kCGImagePropertyMakerCanonAspectRatioInfo();
    /**
     * The last field, and the only declared member of openEXRDictionary. Its native method is the
     * last declaration below, because fields and natives appear in the same order.
     */
    public static final CFStringRef openEXRAspectRatio = kCGImagePropertyOpenEXRAspectRatio();
    
    
    /**
     * Each native method returns the key for the field at the same position above. They are
     * private, so other code reaches these keys only through the fields, and each is called once,
     * from its field's initializer. They must stay static, because static field initializers run
     * with no instance available.
     */
    @Tagged
    private static native CFStringRef kCGImagePropertyTIFFDictionary();
    @Tagged
    private static native CFStringRef kCGImagePropertyGIFDictionary();
    /**
     * Under JNI's default naming, the C symbol for a native method is built from the package,
     * class and method name. Renaming any of these methods, or moving the class, changes the
     * symbol looked up unless the native side registers the methods explicitly.
     */
    @Tagged
    private static native CFStringRef kCGImagePropertyJFIFDictionary();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifDictionary();
    @Tagged
    private static native CFStringRef kCGImagePropertyPNGDictionary();
    @Tagged
    private static native CFStringRef kCGImagePropertyIPTCDictionary();
    @Tagged
    private static native CFStringRef kCGImagePropertyGPSDictionary();
    @Tagged
    private static native CFStringRef kCGImagePropertyRawDictionary();
    @Tagged
    private static native CFStringRef kCGImagePropertyCIFFDictionary();
    @Tagged
    private static native CFStringRef kCGImagePropertyMakerCanonDictionary();
    @Tagged
    private static native CFStringRef kCGImagePropertyMakerNikonDictionary();
    @Tagged
    private static native CFStringRef kCGImagePropertyMakerMinoltaDictionary();
    @Tagged
    private static native CFStringRef kCGImagePropertyMakerFujiDictionary();
    @Tagged
    private static native CFStringRef kCGImagePropertyMakerOlympusDictionary();
    @Tagged
    private static native CFStringRef kCGImagePropertyMakerPentaxDictionary();
    /**
     * The method name begins kCGImageProperty8BIM while its field begins photoshop8BIM, so search
     * by this name when tracing the key.
     */
    @Tagged
    private static native CFStringRef kCGImageProperty8BIMDictionary();
    @Tagged
    private static native CFStringRef kCGImagePropertyDNGDictionary();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifAuxDictionary();
    @Tagged
    private static native CFStringRef kCGImagePropertyOpenEXRDictionary();
    /**
     * The top-level keys begin here. Each of these calls still happens during class
     * initialization, so a failure in any one leaves every later field unset.
     */
    @Tagged
    private static native CFStringRef kCGImagePropertyFileSize();
    @Tagged
    private static native CFStringRef kCGImagePropertyPixelHeight();
    @Tagged
    private static native CFStringRef kCGImagePropertyPixelWidth();
    @Tagged
    private static native CFStringRef kCGImagePropertyDPIHeight();
    @Tagged
    private static native CFStringRef kCGImagePropertyDPIWidth();
    @Tagged
    private static native CFStringRef kCGImagePropertyDepth();
    @Tagged
    private static native CFStringRef kCGImagePropertyOrientation();
    @Tagged
    private static native CFStringRef kCGImagePropertyIsFloat();
    @Tagged
    private static native CFStringRef kCGImagePropertyIsIndexed();
    @Tagged
    private static native CFStringRef kCGImagePropertyHasAlpha();
    @Tagged
    private static native CFStringRef kCGImagePropertyColorModel();
    @Tagged
    private static native CFStringRef kCGImagePropertyProfileName();
    /**
     * These four return the colorModel values, not keys, but are loaded the same way.
     */
    @Tagged
    private static native CFStringRef kCGImagePropertyColorModelRGB();
    @Tagged
    private static native CFStringRef kCGImagePropertyColorModelGray();
    @Tagged
    private static native CFStringRef kCGImagePropertyColorModelCMYK();
    @Tagged
    private static native CFStringRef kCGImagePropertyColorModelLab();
    @Tagged
    private static native CFStringRef kCGImagePropertyTIFFCompression();
    @Tagged
    private static native CFStringRef kCGImagePropertyTIFFPhotometricInterpretation();
    @Tagged
    private static native CFStringRef kCGImagePropertyTIFFDocumentName();
    @Tagged
    private static native CFStringRef kCGImagePropertyTIFFImageDescription();
    @Tagged
    private static native CFStringRef kCGImagePropertyTIFFMake();
    @Tagged
    private static native CFStringRef kCGImagePropertyTIFFModel();
    @Tagged
    private static native CFStringRef kCGImagePropertyTIFFOrientation();
    @Tagged
    private static native CFStringRef kCGImagePropertyTIFFXResolution();
    @Tagged
    private static native CFStringRef kCGImagePropertyTIFFYResolution();
    @Tagged
    private static native CFStringRef kCGImagePropertyTIFFResolutionUnit();
    @Tagged
    private static native CFStringRef kCGImagePropertyTIFFSoftware();
    @Tagged
    private static native CFStringRef kCGImagePropertyTIFFTransferFunction();
    @Tagged
    private static native CFStringRef kCGImagePropertyTIFFDateTime();
    @Tagged
    private static native CFStringRef kCGImagePropertyTIFFArtist();
    @Tagged
    private static native CFStringRef kCGImagePropertyTIFFHostComputer();
    @Tagged
    private static native CFStringRef kCGImagePropertyTIFFCopyright();
    @Tagged
    private static native CFStringRef kCGImagePropertyTIFFWhitePoint();
    @Tagged
    private static native CFStringRef kCGImagePropertyTIFFPrimaryChromaticities();
    @Tagged
    private static native CFStringRef kCGImagePropertyJFIFVersion();
    @Tagged
    private static native CFStringRef kCGImagePropertyJFIFXDensity();
    @Tagged
    private static native CFStringRef kCGImagePropertyJFIFYDensity();
    @Tagged
    private static native CFStringRef kCGImagePropertyJFIFDensityUnit();
    @Tagged
    private static native CFStringRef kCGImagePropertyJFIFIsProgressive();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifExposureTime();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifFNumber();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifExposureProgram();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifSpectralSensitivity();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifISOSpeedRatings();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifOECF();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifSensitivityType();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifStandardOutputSensitivity();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifRecommendedExposureIndex();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifISOSpeed();
    /**
     * Ends in lowercase yyy, and the next method in lowercase zzz, while their fields use Yyy and
     * Zzz; search with either spelling.
     */
    @Tagged
    private static native CFStringRef kCGImagePropertyExifISOSpeedLatitudeyyy();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifISOSpeedLatitudezzz();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifVersion();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifDateTimeOriginal();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifDateTimeDigitized();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifComponentsConfiguration();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifCompressedBitsPerPixel();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifShutterSpeedValue();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifApertureValue();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifBrightnessValue();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifExposureBiasValue();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifMaxApertureValue();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifSubjectDistance();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifMeteringMode();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifLightSource();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifFlash();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifFocalLength();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifSubjectArea();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifMakerNote();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifUserComment();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifSubsecTime();
    /**
     * The method is spelled Orginal while the field that calls it is spelled Original, so a search
     * for one spelling misses the other.
     */
    @Tagged
    private static native CFStringRef kCGImagePropertyExifSubsecTimeOrginal();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifSubsecTimeDigitized();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifFlashPixVersion();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifColorSpace();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifPixelXDimension();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifPixelYDimension();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifRelatedSoundFile();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifFlashEnergy();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifSpatialFrequencyResponse();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifFocalPlaneXResolution();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifFocalPlaneYResolution();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifFocalPlaneResolutionUnit();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifSubjectLocation();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifExposureIndex();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifSensingMethod();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifFileSource();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifSceneType();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifCFAPattern();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifCustomRendered();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifExposureMode();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifWhiteBalance();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifDigitalZoomRatio();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifFocalLenIn35mmFilm();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifSceneCaptureType();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifGainControl();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifContrast();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifSaturation();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifSharpness();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifDeviceSettingDescription();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifSubjectDistRange();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifImageUniqueID();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifCameraOwnerName();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifBodySerialNumber();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifLensSpecification();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifLensMake();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifLensModel();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifLensSerialNumber();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifGamma();
    /**
     * The ExifAux accessors start here and match exifAuxLensInfo through exifAuxFirmware above.
     */
    @Tagged
    private static native CFStringRef kCGImagePropertyExifAuxLensInfo();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifAuxLensModel();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifAuxSerialNumber();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifAuxLensID();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifAuxLensSerialNumber();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifAuxImageNumber();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifAuxFlashCompensation();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifAuxOwnerName();
    @Tagged
    private static native CFStringRef kCGImagePropertyExifAuxFirmware();
    @Tagged
    private static native CFStringRef kCGImagePropertyGIFLoopCount();
    @Tagged
    private static native CFStringRef kCGImagePropertyGIFDelayTime();
    @Tagged
    private static native CFStringRef kCGImagePropertyGIFImageColorMap();
    @Tagged
    private static native CFStringRef kCGImagePropertyGIFHasGlobalColorMap();
    @Tagged
    private static native CFStringRef kCGImagePropertyGIFUnclampedDelayTime();
    @Tagged
    private static native CFStringRef kCGImagePropertyPNGGamma();
    @Tagged
    private static native CFStringRef kCGImagePropertyPNGInterlaceType();
    @Tagged
    private static native CFStringRef kCGImagePropertyPNGXPixelsPerMeter();
    @Tagged
    private static native CFStringRef kCGImagePropertyPNGYPixelsPerMeter();
    /**
     * The method spells sRGB with a lowercase s, while its field pngSRGBIntent capitalizes it.
     */
    @Tagged
    private static native CFStringRef kCGImagePropertyPNGsRGBIntent();
    @Tagged
    private static native CFStringRef kCGImagePropertyPNGChromaticities();
    @Tagged
    private static native CFStringRef kCGImagePropertyPNGAuthor();
    @Tagged
    private static native CFStringRef kCGImagePropertyPNGCopyright();
    @Tagged
    private static native CFStringRef kCGImagePropertyPNGCreationTime();
    @Tagged
    private static native CFStringRef kCGImagePropertyPNGDescription();
    @Tagged
    private static native CFStringRef kCGImagePropertyPNGModificationTime();
    @Tagged
    private static native CFStringRef kCGImagePropertyPNGSoftware();
    @Tagged
    private static native CFStringRef kCGImagePropertyPNGTitle();
    @Tagged
    private static native CFStringRef kCGImagePropertyGPSVersion();
    @Tagged
    private static native CFStringRef kCGImagePropertyGPSLatitudeRef();
    @Tagged
    private static native CFStringRef kCGImagePropertyGPSLatitude();
    @Tagged
    private static native CFStringRef kCGImagePropertyGPSLongitudeRef();
    @Tagged
    private static native CFStringRef kCGImagePropertyGPSLongitude();
    @Tagged
    private static native CFStringRef kCGImagePropertyGPSAltitudeRef();
    @Tagged
    private static native CFStringRef kCGImagePropertyGPSAltitude();
    @Tagged
    private static native CFStringRef kCGImagePropertyGPSTimeStamp();
    @Tagged
    private static native CFStringRef kCGImagePropertyGPSSatellites();
    @Tagged
    private static native CFStringRef kCGImagePropertyGPSStatus();
    @Tagged
    private static native CFStringRef kCGImagePropertyGPSMeasureMode();
    @Tagged
    private static native CFStringRef kCGImagePropertyGPSDOP();
    @Tagged
    private static native CFStringRef kCGImagePropertyGPSSpeedRef();
    @Tagged
    private static native CFStringRef kCGImagePropertyGPSSpeed();
    @Tagged
    private static native CFStringRef kCGImagePropertyGPSTrackRef();
    @Tagged
    private static native CFStringRef kCGImagePropertyGPSTrack();
    @Tagged
    private static native CFStringRef kCGImagePropertyGPSImgDirectionRef();
    @Tagged
    private static native CFStringRef kCGImagePropertyGPSImgDirection();
    @Tagged
    private static native CFStringRef kCGImagePropertyGPSMapDatum();
    @Tagged
    private static native CFStringRef kCGImagePropertyGPSDestLatitudeRef();
    @Tagged
    private static native CFStringRef kCGImagePropertyGPSDestLatitude();
    @Tagged
    private static native CFStringRef kCGImagePropertyGPSDestLongitudeRef();
    @Tagged
    private static native CFStringRef kCGImagePropertyGPSDestLongitude();
    @Tagged
    private static native CFStringRef kCGImagePropertyGPSDestBearingRef();
    @Tagged
    private static native CFStringRef kCGImagePropertyGPSDestBearing();
    @Tagged
    private static native CFStringRef kCGImagePropertyGPSDestDistanceRef();
    @Tagged
    private static native CFStringRef kCGImagePropertyGPSDestDistance();
    @Tagged
    private static native CFStringRef kCGImagePropertyGPSProcessingMethod();
    @Tagged
    private static native CFStringRef kCGImagePropertyGPSAreaInformation();
    @Tagged
    private static native CFStringRef kCGImagePropertyGPSDateStamp();
    /**
     * Both this method and its field spell Differental, so searches must use that spelling.
     */
    @Tagged
    private static native CFStringRef kCGImagePropertyGPSDifferental();
    @Tagged
    private static native CFStringRef kCGImagePropertyIPTCObjectTypeReference();
    @Tagged
    private static native CFStringRef kCGImagePropertyIPTCObjectAttributeReference();
    @Tagged
    private static native CFStringRef kCGImagePropertyIPTCObjectName();
    @Tagged
    private static native CFStringRef kCGImagePropertyIPTCEditStatus();
    @Tagged
    private static native CFStringRef kCGImagePropertyIPTCEditorialUpdate();
    @Tagged
    private static native CFStringRef kCGImagePropertyIPTCUrgency();
    @Tagged
    private static native CFStringRef kCGImagePropertyIPTCSubjectReference();
    @Tagged
    private static native CFStringRef kCGImagePropertyIPTCCategory();
    @Tagged
    private static native CFStringRef kCGImagePropertyIPTCSupplementalCategory();
    @Tagged
    private static native CFStringRef kCGImagePropertyIPTCFixtureIdentifier();
    @Tagged
    private static native CFStringRef kCGImagePropertyIPTCKeywords();
    @Tagged
    private static native CFStringRef kCGImagePropertyIPTCContentLocationCode();
    @Tagged
    private static native CFStringRef kCGImagePropertyIPTCContentLocationName();
    @Tagged
    private static native CFStringRef kCGImagePropertyIPTCReleaseDate();
    @Tagged
    private static native CFStringRef kCGImagePropertyIPTCReleaseTime();
    @Tagged
    private static native CFStringRef kCGImagePropertyIPTCExpirationDate();
    @Tagged
    private static native CFStringRef kCGImagePropertyIPTCExpirationTime();
    @Tagged
    private static native CFStringRef kCGImagePropertyIPTCSpecialInstructions();
    @Tagged
    private static native CFStringRef kCGImagePropertyIPTCActionAdvised();
    @Tagged
    private static native CFStringRef kCGImagePropertyIPTCReferenceService();
    @Tagged
    private static native CFStringRef kCGImagePropertyIPTCReferenceDate();
    @Tagged
    private static native CFStringRef kCGImagePropertyIPTCReferenceNumber();
    @Tagged
    private static native CFStringRef kCGImagePropertyIPTCDateCreated();
    @Tagged
    private static native CFStringRef kCGImagePropertyIPTCTimeCreated();
    @Tagged
    private static native CFStringRef kCGImagePropertyIPTCDigitalCreationDate();
    @Tagged
    private static native CFStringRef kCGImagePropertyIPTCDigitalCreationTime();
    @Tagged
    private static native CFStringRef kCGImagePropertyIPTCOriginatingProgram();
    @Tagged
    private static native CFStringRef kCGImagePropertyIPTCProgramVersion();
    @Tagged
    private static native CFStringRef kCGImagePropertyIPTCObjectCycle();
    @Tagged
    private static native CFStringRef kCGImagePropertyIPTCByline();
    @Tagged
    private static native CFStringRef kCGImagePropertyIPTCBylineTitle();
    @Tagged
    private static native CFStringRef kCGImagePropertyIPTCCity();
    @Tagged
    private static native CFStringRef kCGImagePropertyIPTCSubLocation();
    @Tagged
    private static native CFStringRef kCGImagePropertyIPTCProvinceState();
    @Tagged
    private static native CFStringRef kCGImagePropertyIPTCCountryPrimaryLocationCode();
    @Tagged
    private static native CFStringRef kCGImagePropertyIPTCCountryPrimaryLocationName();
    @Tagged
    private static native CFStringRef kCGImagePropertyIPTCOriginalTransmissionReference();
    @Tagged
    private static native CFStringRef kCGImagePropertyIPTCHeadline();
    @Tagged
    private static native CFStringRef kCGImagePropertyIPTCCredit();
    @Tagged
    private static native CFStringRef kCGImagePropertyIPTCSource();
    @Tagged
    private static native CFStringRef kCGImagePropertyIPTCCopyrightNotice();
    @Tagged
    private static native CFStringRef kCGImagePropertyIPTCContact();
    @Tagged
    private static native CFStringRef kCGImagePropertyIPTCCaptionAbstract();
    @Tagged
    private static native CFStringRef kCGImagePropertyIPTCWriterEditor();
    @Tagged
    private static native CFStringRef kCGImagePropertyIPTCImageType();
    @Tagged
    private static native CFStringRef kCGImagePropertyIPTCImageOrientation();
    @Tagged
    private static native CFStringRef kCGImagePropertyIPTCLanguageIdentifier();
    @Tagged
    private static native CFStringRef kCGImagePropertyIPTCStarRating();
    /**
     * Returns the key of the nested contact dictionary; the ContactInfo accessors after it return
     * keys used inside that dictionary.
     */
    @Tagged
    private static native CFStringRef kCGImagePropertyIPTCCreatorContactInfo();
    @Tagged
    private static native CFStringRef kCGImagePropertyIPTCRightsUsageTerms();
    @Tagged
    private static native CFStringRef kCGImagePropertyIPTCScene();
    @Tagged
    private static native CFStringRef kCGImagePropertyIPTCContactInfoCity();
    @Tagged
    private static native CFStringRef kCGImagePropertyIPTCContactInfoCountry();
    @Tagged
    private static native CFStringRef kCGImagePropertyIPTCContactInfoAddress();
    @Tagged
    private static native CFStringRef kCGImagePropertyIPTCContactInfoPostalCode();
    @Tagged
    private static native CFStringRef kCGImagePropertyIPTCContactInfoStateProvince();
    @Tagged
    private static native CFStringRef kCGImagePropertyIPTCContactInfoEmails();
    @Tagged
    private static native CFStringRef kCGImagePropertyIPTCContactInfoPhones();
    @Tagged
    private static native CFStringRef kCGImagePropertyIPTCContactInfoWebURLs();
    @Tagged
    private static native CFStringRef kCGImageProperty8BIMLayerNames();
    @Tagged
    private static native CFStringRef kCGImagePropertyDNGVersion();
    @Tagged
    private static native CFStringRef kCGImagePropertyDNGBackwardVersion();
    @Tagged
    private static native CFStringRef kCGImagePropertyDNGUniqueCameraModel();
    @Tagged
    private static native CFStringRef kCGImagePropertyDNGLocalizedCameraModel();
    @Tagged
    private static native CFStringRef kCGImagePropertyDNGCameraSerialNumber();
    @Tagged
    private static native CFStringRef kCGImagePropertyDNGLensInfo();
    @Tagged
    private static native CFStringRef kCGImagePropertyCIFFDescription();
    @Tagged
    private static native CFStringRef kCGImagePropertyCIFFFirmware();
    @Tagged
    private static native CFStringRef kCGImagePropertyCIFFOwnerName();
    @Tagged
    private static native CFStringRef kCGImagePropertyCIFFImageName();
    @Tagged
    private static native CFStringRef kCGImagePropertyCIFFImageFileName();
    @Tagged
    private static native CFStringRef kCGImagePropertyCIFFReleaseMethod();
    @Tagged
    private static native CFStringRef kCGImagePropertyCIFFReleaseTiming();
    @Tagged
    private static native CFStringRef kCGImagePropertyCIFFRecordID();
    @Tagged
    private static native CFStringRef kCGImagePropertyCIFFSelfTimingTime();
    @Tagged
    private static native CFStringRef kCGImagePropertyCIFFCameraSerialNumber();
    @Tagged
    private static native CFStringRef kCGImagePropertyCIFFImageSerialNumber();
    @Tagged
    private static native CFStringRef kCGImagePropertyCIFFContinuousDrive();
    @Tagged
    private static native CFStringRef kCGImagePropertyCIFFFocusMode();
    @Tagged
    private static native CFStringRef kCGImagePropertyCIFFMeteringMode();
    @Tagged
    private static native CFStringRef kCGImagePropertyCIFFShootingMode();
    @Tagged
    private static native CFStringRef kCGImagePropertyCIFFLensModel();
    @Tagged
    private static native CFStringRef kCGImagePropertyCIFFLensMaxMM();
    @Tagged
    private static native CFStringRef kCGImagePropertyCIFFLensMinMM();
    @Tagged
    private static native CFStringRef kCGImagePropertyCIFFWhiteBalanceIndex();
    @Tagged
    private static native CFStringRef kCGImagePropertyCIFFFlashExposureComp();
    @Tagged
    private static native CFStringRef kCGImagePropertyCIFFMeasuredEV();
    @Tagged
    private static native CFStringRef kCGImagePropertyMakerNikonISOSetting();
    @Tagged
    private static native CFStringRef kCGImagePropertyMakerNikonColorMode();
    @Tagged
    private static native CFStringRef kCGImagePropertyMakerNikonQuality();
    @Tagged
    private static native CFStringRef kCGImagePropertyMakerNikonWhiteBalanceMode();
    @Tagged
    private static native CFStringRef kCGImagePropertyMakerNikonSharpenMode();
    @Tagged
    private static native CFStringRef kCGImagePropertyMakerNikonFocusMode();
    @Tagged
    private static native CFStringRef kCGImagePropertyMakerNikonFlashSetting();
    @Tagged
    private static native CFStringRef kCGImagePropertyMakerNikonISOSelection();
    @Tagged
    private static native CFStringRef kCGImagePropertyMakerNikonFlashExposureComp();
    @Tagged
    private static native CFStringRef kCGImagePropertyMakerNikonImageAdjustment();
    @Tagged
    private static native CFStringRef kCGImagePropertyMakerNikonLensAdapter();
    @Tagged
    private static native CFStringRef kCGImagePropertyMakerNikonLensType();
    @Tagged
    private static native CFStringRef kCGImagePropertyMakerNikonLensInfo();
    @Tagged
    private static native CFStringRef kCGImagePropertyMakerNikonFocusDistance();
    @Tagged
    private static native CFStringRef kCGImagePropertyMakerNikonDigitalZoom();
    @Tagged
    private static native CFStringRef kCGImagePropertyMakerNikonShootingMode();
    @Tagged
    private static native CFStringRef kCGImagePropertyMakerNikonCameraSerialNumber();
    @Tagged
    private static native CFStringRef kCGImagePropertyMakerNikonShutterCount();
    @Tagged
    private static native CFStringRef kCGImagePropertyMakerCanonOwnerName();
    @Tagged
    private static native CFStringRef kCGImagePropertyMakerCanonCameraSerialNumber();
    @Tagged
    private static native CFStringRef kCGImagePropertyMakerCanonImageSerialNumber();
    @Tagged
    private static native CFStringRef kCGImagePropertyMakerCanonFlashExposureComp();
    @Tagged
    private static native CFStringRef kCGImagePropertyMakerCanonContinuousDrive();
    @Tagged
    private static native CFStringRef kCGImagePropertyMakerCanonLensModel();
    @Tagged
    private static native CFStringRef kCGImagePropertyMakerCanonFirmware();
    @Tagged
    private static native CFStringRef kCGImagePropertyMakerCanonAspectRatioInfo();
    /**
     * Last native declaration. Adding a key takes a new field after the static block, a native
     * method here, and a native implementation for it; without that implementation, the field's
     * initializer fails and so does class initialization.
     */
    @Tagged
    private static native CFStringRef kCGImagePropertyOpenEXRAspectRatio();
    
}
