package de.lanteno.apple.frameworks.jni.imageio;

import de.lanteno.apple.frameworks.jni.corefoundation.CFString;
import de.lanteno.jni.Library;
import de.lanteno.jni.NativeLibrary;
import de.lanteno.jni.NativeConstant;
import de.lanteno.jni.Header;

/**
 * Exposes the ImageIO property keys as Java constants. Each public field is set once, during class
 * initialization, by calling its private native accessor. After that a read is a plain field read
 * and does not reach native code again. The JVM runs class initialization once and makes the
 * finished static final fields visible to every thread, so reads need no locking. If any accessor
 * throws during initialization, the class fails with ExceptionInInitializerError, and every later
 * use of it throws NoClassDefFoundError. One failing key therefore makes every key here unusable.
 * Every field has type CFStringRef because each one is a dictionary key. The trailing comments
 * name the type of the value stored under that key, and callers must check that type before
 * converting the value.
 */
@NativeLibrary(value = "AppleFrameworks")
@Header(value = "ImageIO/CGImageProperties.h")
public class CGImageProperties
extends Library {

    static {
        // Java runs static blocks and static field initializers in the order they appear, so this
        // call finishes before any field below calls its native accessor. Keep this block above
        // the field declarations. If it were moved below them, every accessor would run before the
        // class had registered itself.
        register(CGImageProperties.class);
    }

    // File properties, top level
    public static final CFString.CFStringRef tiffDictionary       = kCGImagePropertyTIFFDictionary();       /* value is CFDictionaryRef */
    /**
     * Like tiffDictionary just above, each key in this block names a nested dictionary. A
     * per-format key takes two lookups: first read the nested dictionary stored under its
     * top-level key, then look up the key inside it. For example, tiffCompression is found in the
     * value of tiffDictionary, not in the top-level properties. If the top-level key is absent,
     * the second lookup has no dictionary to search, so check the first result before using it.
     */
    public static final CFString.CFStringRef gifDictionary        = kCGImagePropertyGIFDictionary();        /* value is CFDictionaryRef */
    public static final CFString.CFStringRef jfifDictionary       = kCGImagePropertyJFIFDictionary();       /* value is CFDictionaryRef */
    public static final CFString.CFStringRef exifDictionary       = kCGImagePropertyExifDictionary();       /* value is CFDictionaryRef */
    public static final CFString.CFStringRef pngDictionary        = kCGImagePropertyPNGDictionary();        /* value is CFDictionaryRef */
    public static final CFString.CFStringRef iptcDictionary       = kCGImagePropertyIPTCDictionary();       /* value is CFDictionaryRef */
    public static final CFString.CFStringRef gpsDictionary        = kCGImagePropertyGPSDictionary();        /* value is CFDictionaryRef */
    public static final CFString.CFStringRef rawDictionary        = kCGImagePropertyRawDictionary();        /* value is CFDictionaryRef */
    public static final CFString.CFStringRef ciffDictionary       = kCGImagePropertyCIFFDictionary();       /* value is CFDictionaryRef */
    public static final CFString.CFStringRef makerCanonDictionary = kCGImagePropertyMakerCanonDictionary(); /* value is CFDictionaryRef */

    /**
     * Among the maker dictionaries, only Nikon and Canon have keys exposed here. The Minolta,
     * Fuji, Olympus and Pentax dictionaries can be read only by going through their entries.
     */
    public static final CFString.CFStringRef makerNikonDictionary   = kCGImagePropertyMakerNikonDictionary();   /* value is CFDictionaryRef */
    public static final CFString.CFStringRef makerMinoltaDictionary = kCGImagePropertyMakerMinoltaDictionary(); /* value is CFDictionaryRef */
    public static final CFString.CFStringRef makerFujiDictionary    = kCGImagePropertyMakerFujiDictionary();    /* value is CFDictionaryRef */
    public static final CFString.CFStringRef makerOlympusDictionary = kCGImagePropertyMakerOlympusDictionary(); /* value is CFDictionaryRef */
    public static final CFString.CFStringRef makerPentaxDictionary  = kCGImagePropertyMakerPentaxDictionary();  /* value is CFDictionaryRef */

    /**
     * A Java identifier cannot begin with a digit, so this field drops the leading 8 that its
     * accessor kCGImageProperty8BIMDictionary keeps. bimLayerNames follows the same rule.
     */
    public static final CFString.CFStringRef bimDictionary     = kCGImageProperty8BIMDictionary();  /* value is CFDictionaryRef */
    public static final CFString.CFStringRef dngDictionary     = kCGImagePropertyDNGDictionary();    /* value is CFDictionaryRef */
    public static final CFString.CFStringRef exifAuxDictionary = kCGImagePropertyExifAuxDictionary(); /* value is CFDictionaryRef */
    /**
     * The value of openEXRDictionary is a nested dictionary. openEXRAspectRatio, further down, is
     * the one key exposed for it.
     */
    public static final CFString.CFStringRef openEXRDictionary = kCGImagePropertyOpenEXRDictionary();  /* value is CFDictionaryRef */

    /* General: value is CFNumberRef */
    public static final CFString.CFStringRef fileSize    = kCGImagePropertyFileSize();
    /**
     * Multiplying pixelWidth by pixelHeight in int arithmetic overflows once the product passes
     * 2,147,483,647. For example, 50,000 × 50,000 = 2,500,000,000 wraps to a negative int, so
     * compute pixel and byte counts in long. A 4,000 × 3,000 image gives 12,000,000 pixels, well
     * inside int. At 4 bytes per pixel, though, a 25,000 × 25,000 image already needs
     * 2,500,000,000 bytes.
     */
    public static final CFString.CFStringRef pixelHeight = kCGImagePropertyPixelHeight();
    public static final CFString.CFStringRef pixelWidth  = kCGImagePropertyPixelWidth();

    /**
     * Unlike the fields around them, dpiHeight and dpiWidth carry no value comment here; their
     * accessors below give CFNumberRef. Read them as a double so that both 72 and 72.5 survive
     * without loss.
     */
    public static final CFString.CFStringRef dpiHeight                     = kCGImagePropertyDPIHeight();
    public static final CFString.CFStringRef dpiWidth                      = kCGImagePropertyDPIWidth();
    public static final CFString.CFStringRef depth                         = kCGImagePropertyDepth();                          /* value is CFNumberRef */
    /**
     * This top-level orientation and tiffOrientation, inside the TIFF dictionary, are separate
     * keys in different dictionaries. Reading one does not read the other.
     */
    public static final CFString.CFStringRef orientation                   = kCGImagePropertyOrientation();                    /* value is CFNumberRef */
    /**
     * The flag keys hold CFBooleanRef values, and jfifIsProgressive and gifHasGlobalColorMap work
     * the same way. An absent key yields no value at all, which is not the same as false, so the
     * caller must decide what absence means.
     */
    public static final CFString.CFStringRef isFloat                       = kCGImagePropertyIsFloat();                        /* value is CFBooleanRef */
    public static final CFString.CFStringRef isIndexed                     = kCGImagePropertyIsIndexed();                      /* value is CFBooleanRef */
    public static final CFString.CFStringRef hasAlpha                      = kCGImagePropertyHasAlpha();                       /* value is CFBooleanRef */
    public static final CFString.CFStringRef colorModel                    = kCGImagePropertyColorModel();                     /* value is CFStringRef */
    public static final CFString.CFStringRef profileName                   = kCGImagePropertyProfileName();                    /* value is CFStringRef */
    /**
     * These four are not lookup keys. They are the string values that colorModel can hold, so
     * compare the value read under colorModel against them rather than using them in a lookup.
     */
    public static final CFString.CFStringRef colorModelRGB                 = kCGImagePropertyColorModelRGB();
    public static final CFString.CFStringRef colorModelGray                = kCGImagePropertyColorModelGray();
    public static final CFString.CFStringRef colorModelCMYK                = kCGImagePropertyColorModelCMYK();
    public static final CFString.CFStringRef colorModelLab                 = kCGImagePropertyColorModelLab();

    /* Tiff dictionary: value is CFDictionaryRef */
    public static final CFString.CFStringRef tiffCompression                 = kCGImagePropertyTIFFCompression();                 /* value is CFNumberRef */
    public static final CFString.CFStringRef tiffPhotometricInterpretation   = kCGImagePropertyTIFFPhotometricInterpretation();   /* value is CFNumberRef */
    public static final CFString.CFStringRef tiffDocumentName                = kCGImagePropertyTIFFDocumentName();                /* value is CFStringRef */
    public static final CFString.CFStringRef tiffImageDescription            = kCGImagePropertyTIFFImageDescription();            /* value is CFStringRef */
    public static final CFString.CFStringRef tiffMake                        = kCGImagePropertyTIFFMake();                        /* value is CFStringRef */
    public static final CFString.CFStringRef tiffModel                       = kCGImagePropertyTIFFModel();                       /* value is CFStringRef */
    public static final CFString.CFStringRef tiffOrientation                 = kCGImagePropertyTIFFOrientation();                 /* value is CFNumberRef */
    /**
     * The X and Y resolutions are counts per the unit stored under tiffResolutionUnit, so read the
     * unit before comparing them with dpiWidth or dpiHeight. A value of 300 per inch is 300 dpi,
     * but 300 per centimetre is 300 × 2.54 = 762 dpi. The unit is stored as a number code.
     */
    public static final CFString.CFStringRef tiffXResolution                 = kCGImagePropertyTIFFXResolution();                 /* value is CFNumberRef */
    public static final CFString.CFStringRef tiffYResolution                 = kCGImagePropertyTIFFYResolution();                 /* value is CFNumberRef */
    public static final CFString.CFStringRef tiffResolutionUnit              = kCGImagePropertyTIFFResolutionUnit();              /* value is CFNumberRef */
    public static final CFString.CFStringRef tiffSoftware                    = kCGImagePropertyTIFFSoftware();                    /* value is CFStringRef */
    /**
     * The comment fixes the array at three floats. Check the count before indexing element 2.
     */
    public static final CFString.CFStringRef tiffTransferFunction            = kCGImagePropertyTIFFTransferFunction();            /* values is CFArrayRef of 3 floats */
    public static final CFString.CFStringRef tiffDateTime                    = kCGImagePropertyTIFFDateTime();                    /* value is CFStringRef */
    public static final CFString.CFStringRef tiffArtist                      = kCGImagePropertyTIFFArtist();                      /* value is CFStringRef */
    public static final CFString.CFStringRef tiffHostComputer                = kCGImagePropertyTIFFHostComputer();                /* value is CFStringRef */
    public static final CFString.CFStringRef tiffCopyright                   = kCGImagePropertyTIFFCopyright();                   /* value is CFStringRef */
    public static final CFString.CFStringRef tiffWhitePoint                  = kCGImagePropertyTIFFWhitePoint();                  /* value is CFArrayRef of 2 floats */
    /**
     * tiffWhitePoint holds two floats and this key holds six. pngChromaticities instead packs a
     * white point and three colour pairs into one eight-entry array, white point first. In that
     * PNG array, green y is at index 5: white x 0, white y 1, red x 2, red y 3, green x 4, green y
     * 5. The order of the six TIFF entries is not stated here, so do not index them by the PNG
     * layout.
     */
    public static final CFString.CFStringRef tiffPrimaryChromaticities       = kCGImagePropertyTIFFPrimaryChromaticities();        /* value is CFArrayRef of 6 floats */

    /* JFIF dictionary: value is CFDictionaryRef */
    public static final CFString.CFStringRef jfifVersion                 = kCGImagePropertyJFIFVersion();                 /* value is CFArrayRef of numbers */
    /**
     * The JFIF densities follow the same pattern as the TIFF resolutions. They count per the unit
     * in jfifDensityUnit, so convert them with that unit before treating them as dpi.
     */
    public static final CFString.CFStringRef jfifXDensity                = kCGImagePropertyJFIFXDensity();                /* value is CFNumberRef */
    public static final CFString.CFStringRef jfifYDensity                = kCGImagePropertyJFIFYDensity();                /* value is CFNumberRef */
    public static final CFString.CFStringRef jfifDensityUnit             = kCGImagePropertyJFIFDensityUnit();             /* value is CFNumberRef */
    public static final CFString.CFStringRef jfifIsProgressive           = kCGImagePropertyJFIFIsProgressive();           /* value is CFBooleanRef */

    /* Exif dictionary: value is CFDictionaryRef */
    public static final CFString.CFStringRef exifExposureTime                  = kCGImagePropertyExifExposureTime();                  /* value is CFNumberRef, in seconds */
    /**
     * exifExposureTime, just above, is a plain number of seconds. A 1/250 s exposure reads 0.004,
     * and 1 / 0.004 gives back 250 for display. Values of 1 or more, such as 2.5, are long
     * exposures with no whole-number reciprocal, so show them as seconds instead.
     */
    public static final CFString.CFStringRef exifFNumber                       = kCGImagePropertyExifFNumber();                       /* value is CFNumberRef */
    public static final CFString.CFStringRef exifExposureProgram               = kCGImagePropertyExifExposureProgram();               /* value is CFNumberRef */
    public static final CFString.CFStringRef exifSpectralSensitivity           = kCGImagePropertyExifSpectralSensitivity();           /* value is CFStringRef */
    /**
     * Even a single ISO value arrives as an array, such as one element holding 400. Index element
     * 0 only after checking that the count is at least 1.
     */
    public static final CFString.CFStringRef exifISOSpeedRatings               = kCGImagePropertyExifISOSpeedRatings();               /* value is CFArrayRef of CFNumbers */
    public static final CFString.CFStringRef exifOECF                          = kCGImagePropertyExifOECF();                          /* value is CFDataRef */
    public static final CFString.CFStringRef exifSensitivityType               = kCGImagePropertyExifSensitivityType();               /* value is CFNumberRef */
    public static final CFString.CFStringRef exifStandardOutputSensitivity     = kCGImagePropertyExifStandardOutputSensitivity();     /* value is CFNumberRef */
    public static final CFString.CFStringRef exifRecommendedExposureIndex      = kCGImagePropertyExifRecommendedExposureIndex();      /* value is CFNumberRef */
    public static final CFString.CFStringRef exifISOSpeed                      = kCGImagePropertyExifISOSpeed();                      /* value is CFNumberRef */
    public static final CFString.CFStringRef exifISOSpeedLatitudeyyy           = kCGImagePropertyExifISOSpeedLatitudeyyy();           /* value is CFNumberRef */
    public static final CFString.CFStringRef exifISOSpeedLatitudezzz           = kCGImagePropertyExifISOSpeedLatitudezzz();           /* value is CFNumberRef */
    /**
     * exifVersion, like jfifVersion, gpsVersion and the DNG versions, is an array of numbers, but
     * exifFlashPixVersion further down is a string. The two kinds need different conversions.
     * Compare version arrays element by element, first element first, so that a later element
     * decides only when all earlier ones are equal.
     */
    public static final CFString.CFStringRef exifVersion                       = kCGImagePropertyExifVersion();                       /* value is CFArrayRef of numbers */
    /**
     * Pair each date-time string with its subsecond key below when the fraction of a second
     * matters.
     */
    public static final CFString.CFStringRef exifDateTimeOriginal              = kCGImagePropertyExifDateTimeOriginal();              /* value is CFStringRef */
    public static final CFString.CFStringRef exifDateTimeDigitized             = kCGImagePropertyExifDateTimeDigitized();             /* value is CFStringRef */
    /**
     * The CFDataRef values in this dictionary are raw byte blocks that nothing here decodes. Their
     * length comes with the data, so read it from the data rather than assuming a size.
     */
    public static final CFString.CFStringRef exifComponentsConfiguration       = kCGImagePropertyExifComponentsConfiguration();       /* value is CFDataRef */
    public static final CFString.CFStringRef exifCompressedBitsPerPixel        = kCGImagePropertyExifCompressedBitsPerPixel();        /* value is CFNumberRef */
    public static final CFString.CFStringRef exifShutterSpeedValue             = kCGImagePropertyExifShutterSpeedValue();             /* value is CFNumberRef */
    public static final CFString.CFStringRef exifApertureValue                 = kCGImagePropertyExifApertureValue();                 /* value is CFNumberRef */
    public static final CFString.CFStringRef exifBrightnessValue               = kCGImagePropertyExifBrightnessValue();               /* value is CFNumberRef */
    public static final CFString.CFStringRef exifExposureBiasValue             = kCGImagePropertyExifExposureBiasValue();             /* value is CFNumberRef */
    public static final CFString.CFStringRef exifMaxApertureValue              = kCGImagePropertyExifMaxApertureValue();              /* value is CFNumberRef */
    public static final CFString.CFStringRef exifSubjectDistance               = kCGImagePropertyExifSubjectDistance();               /* value is CFNumberRef */
    public static final CFString.CFStringRef exifMeteringMode                  = kCGImagePropertyExifMeteringMode();                  /* value is CFNumberRef */
    public static final CFString.CFStringRef exifLightSource                   = kCGImagePropertyExifLightSource();                   /* value is CFNumberRef */
    public static final CFString.CFStringRef exifFlash                         = kCGImagePropertyExifFlash();                         /* value is CFNumberRef */
    public static final CFString.CFStringRef exifFocalLength                   = kCGImagePropertyExifFocalLength();                   /* value is CFNumberRef */
    public static final CFString.CFStringRef exifSubjectArea                   = kCGImagePropertyExifSubjectArea();                   /* value is CFArrayRef */
    /**
     * The maker note is also a CFDataRef. Treat it as opaque bytes of any length, including zero.
     */
    public static final CFString.CFStringRef exifMakerNote                     = kCGImagePropertyExifMakerNote();                     /* value is CFDataRef */
    public static final CFString.CFStringRef exifUserComment                   = kCGImagePropertyExifUserComment();                   /* value is CFStringRef */
    /**
     * The subsecond strings are decimal digits that follow the seconds of the matching date-time
     * key. exifSubsecTimeOrginal pairs with exifDateTimeOriginal, and exifSubsecTimeDigitized
     * pairs with exifDateTimeDigitized. Keep them as text: "5" means 0.5 s while "05" means 0.05
     * s, and parsing either to an int would lose that difference.
     */
    public static final CFString.CFStringRef exifSubsecTime                    = kCGImagePropertyExifSubsecTime();                    /* value is CFStringRef */
    public static final CFString.CFStringRef exifSubsecTimeOrginal             = kCGImagePropertyExifSubsecTimeOrginal();             /* value is CFStringRef */
    public static final CFString.CFStringRef exifSubsecTimeDigitized           = kCGImagePropertyExifSubsecTimeDigitized();           /* value is CFStringRef */
    public static final CFString.CFStringRef exifFlashPixVersion               = kCGImagePropertyExifFlashPixVersion();               /* value is CFStringRef */
    public static final CFString.CFStringRef exifColorSpace                    = kCGImagePropertyExifColorSpace();                    /* value is CFNumberRef */
    /**
     * These pixel dimensions live in the Exif dictionary and are separate from the top-level
     * pixelWidth and pixelHeight. Use the same long arithmetic when multiplying them.
     */
    public static final CFString.CFStringRef exifPixelXDimension               = kCGImagePropertyExifPixelXDimension();               /* value is CFNumberRef */
    public static final CFString.CFStringRef exifPixelYDimension               = kCGImagePropertyExifPixelYDimension();               /* value is CFNumberRef */
    public static final CFString.CFStringRef exifRelatedSoundFile              = kCGImagePropertyExifRelatedSoundFile();              /* value is CFStringRef */
    public static final CFString.CFStringRef exifFlashEnergy                   = kCGImagePropertyExifFlashEnergy();                   /* value is CFNumberRef */
    public static final CFString.CFStringRef exifSpatialFrequencyResponse      = kCGImagePropertyExifSpatialFrequencyResponse();      /* value is CFDataRef */
    /**
     * The focal plane resolutions are also counts per the unit in exifFocalPlaneResolutionUnit, so
     * the same number can mean different densities depending on that unit.
     */
    public static final CFString.CFStringRef exifFocalPlaneXResolution         = kCGImagePropertyExifFocalPlaneXResolution();         /* value is CFNumberRef */
    public static final CFString.CFStringRef exifFocalPlaneYResolution         = kCGImagePropertyExifFocalPlaneYResolution();         /* value is CFNumberRef */
    public static final CFString.CFStringRef exifFocalPlaneResolutionUnit      = kCGImagePropertyExifFocalPlaneResolutionUnit();      /* value is CFNumberRef */
    public static final CFString.CFStringRef exifSubjectLocation               = kCGImagePropertyExifSubjectLocation();               /* value is CFArrayRef */
    public static final CFString.CFStringRef exifExposureIndex                 = kCGImagePropertyExifExposureIndex();                 /* value is CFNumberRef */
    public static final CFString.CFStringRef exifSensingMethod                 = kCGImagePropertyExifSensingMethod();                 /* value is CFNumberRef */
    public static final CFString.CFStringRef exifFileSource                    = kCGImagePropertyExifFileSource();                    /* value is CFDataRef */
    public static final CFString.CFStringRef exifSceneType                     = kCGImagePropertyExifSceneType();                     /* value is CFDataRef */
    public static final CFString.CFStringRef exifCFAPattern                    = kCGImagePropertyExifCFAPattern();                    /* value is CFDataRef */
    public static final CFString.CFStringRef exifCustomRendered                = kCGImagePropertyExifCustomRendered();                /* value is CFNumberRef */
    public static final CFString.CFStringRef exifExposureMode                  = kCGImagePropertyExifExposureMode();                  /* value is CFNumberRef */
    public static final CFString.CFStringRef exifWhiteBalance                  = kCGImagePropertyExifWhiteBalance();                  /* value is CFNumberRef */
    public static final CFString.CFStringRef exifDigitalZoomRatio              = kCGImagePropertyExifDigitalZoomRatio();              /* value is CFNumberRef */
    /**
     * exifFocalLength is the lens's own value and this key its 35 mm equivalent. Dividing this key
     * by exifFocalLength gives the crop factor, for example 50 / 33 ≈ 1.52. Skip the division when
     * the focal length is zero or absent.
     */
    public static final CFString.CFStringRef exifFocalLenIn35mmFilm            = kCGImagePropertyExifFocalLenIn35mmFilm();            /* value is CFNumberRef */
    public static final CFString.CFStringRef exifSceneCaptureType              = kCGImagePropertyExifSceneCaptureType();              /* value is CFNumberRef */
    public static final CFString.CFStringRef exifGainControl                   = kCGImagePropertyExifGainControl();                   /* value is CFNumberRef */
    public static final CFString.CFStringRef exifContrast                      = kCGImagePropertyExifContrast();                      /* value is CFNumberRef */
    public static final CFString.CFStringRef exifSaturation                    = kCGImagePropertyExifSaturation();                    /* value is CFNumberRef */
    public static final CFString.CFStringRef exifSharpness                     = kCGImagePropertyExifSharpness();                     /* value is CFNumberRef */
    public static final CFString.CFStringRef exifDeviceSettingDescription      = kCGImagePropertyExifDeviceSettingDescription();      /* value is CFDataRef */
    public static final CFString.CFStringRef exifSubjectDistRange              = kCGImagePropertyExifSubjectDistRange();              /* value is CFNumberRef */
    public static final CFString.CFStringRef exifImageUniqueID                 = kCGImagePropertyExifImageUniqueID();                 /* value is CFStringRef */
    public static final CFString.CFStringRef exifCameraOwnerName               = kCGImagePropertyExifCameraOwnerName();               /* value is CFStringRef */
    public static final CFString.CFStringRef exifBodySerialNumber              = kCGImagePropertyExifBodySerialNumber();              /* value is CFStringRef */
    public static final CFString.CFStringRef exifLensSpecification             = kCGImagePropertyExifLensSpecification();             /* value is CFArrayOf4CFNumbers */
    public static final CFString.CFStringRef exifLensMake                      = kCGImagePropertyExifLensMake();                      /* value is CFStringRef */
    public static final CFString.CFStringRef exifLensModel                     = kCGImagePropertyExifLensModel();                     /* value is CFStringRef */
    public static final CFString.CFStringRef exifLensSerialNumber              = kCGImagePropertyExifLensSerialNumber();              /* value is CFStringRef */
    public static final CFString.CFStringRef exifGamma                         = kCGImagePropertyExifGamma();                         /* value is CFNumberRef */

             /* Exif Auxilliary dictionary: value is CFDictionaryRef */
    public static final CFString.CFStringRef exifAuxLensInfo                       = kCGImagePropertyExifAuxLensInfo();                       /* array of 4 numbers: minFL, maxFL, minFStop@minFLen, minFStop@maxFLen */
    /**
     * exifAuxLensInfo, just above, lists its four numbers in the order given in its comment. A
     * 24–70 mm f/2.8 zoom would give 24, 70, 2.8, 2.8, and an 18–55 mm f/3.5–5.6 zoom gives 18,
     * 55, 3.5, 5.6. A prime lens has equal first and second entries. Check that the array has four
     * entries before indexing element 3.
     */
    public static final CFString.CFStringRef exifAuxLensModel                      = kCGImagePropertyExifAuxLensModel();                      /* string */
    /**
     * This dictionary holds two serial numbers: this key for the camera and
     * exifAuxLensSerialNumber for the lens. The Exif dictionary has its own exifBodySerialNumber
     * and exifLensSerialNumber, which are read from a different dictionary.
     */
    public static final CFString.CFStringRef exifAuxSerialNumber                   = kCGImagePropertyExifAuxSerialNumber();                   /* string, serial number of camera */
    public static final CFString.CFStringRef exifAuxLensID                         = kCGImagePropertyExifAuxLensID();
    public static final CFString.CFStringRef exifAuxLensSerialNumber               = kCGImagePropertyExifAuxLensSerialNumber();               /* string, serial number of lens */
    public static final CFString.CFStringRef exifAuxImageNumber                    = kCGImagePropertyExifAuxImageNumber();                    /* number */
    public static final CFString.CFStringRef exifAuxFlashCompensation              = kCGImagePropertyExifAuxFlashCompensation();              /* number */
    public static final CFString.CFStringRef exifAuxOwnerName                      = kCGImagePropertyExifAuxOwnerName();
    public static final CFString.CFStringRef exifAuxFirmware                       = kCGImagePropertyExifAuxFirmware();                       /* value is CFStringRef */

    /* GIF dictionary: value is CFDictionaryRef */
    public static final CFString.CFStringRef gifLoopCount          = kCGImagePropertyGIFLoopCount();          /* value is CFNumberRef */
    /**
     * The delay is seconds per frame: 0.1 gives ten frames per second, and 0.04 gives 1 / 0.04 =
     * 25. gifDelayTime and gifUnclampedDelayTime are separate keys, and reading one does not read
     * the other.
     */
    public static final CFString.CFStringRef gifDelayTime          = kCGImagePropertyGIFDelayTime();          /* value is CFNumberRef */
    public static final CFString.CFStringRef gifImageColorMap      = kCGImagePropertyGIFImageColorMap();      /* value is CFArrayRef */
    public static final CFString.CFStringRef gifHasGlobalColorMap  = kCGImagePropertyGIFHasGlobalColorMap();  /* value is CFBooleanRef */
    public static final CFString.CFStringRef gifUnclampedDelayTime = kCGImagePropertyGIFUnclampedDelayTime(); /* value is CFNumberRef */
    /* PNG dictionary: value is CFDictionaryRef */
    public static final CFString.CFStringRef pngGamma                = kCGImagePropertyPNGGamma();                /* value is CFNumberRef */
    public static final CFString.CFStringRef pngInterlaceType        = kCGImagePropertyPNGInterlaceType();        /* value is CFNumberRef */
    /**
     * Pixels per meter convert to dots per inch by multiplying by 0.0254. So 2835 × 0.0254 =
     * 72.009, about 72 dpi, and 11811 × 0.0254 = 299.9994, about 300 dpi. Round after converting,
     * not before: rounding 2835 to 2800 first gives 71.12.
     */
    public static final CFString.CFStringRef pngXPixelsPerMeter      = kCGImagePropertyPNGXPixelsPerMeter();      /* value is CFNumberRef */
    public static final CFString.CFStringRef pngYPixelsPerMeter      = kCGImagePropertyPNGYPixelsPerMeter();      /* value is CFNumberRef */
    public static final CFString.CFStringRef pngsRGBIntent           = kCGImagePropertyPNGsRGBIntent();           /* value is CFNumberRef */

    /* Chromaticities is an array of cfnumbers (floats) of 8 elements
    in the following order: White Point x, White Point y, Red x, Red y,
    Green x, Green y, Blue x, Blue y*/
    public static final CFString.CFStringRef pngChromaticities  = kCGImagePropertyPNGChromaticities();  /* value is CFArrayRef */

    /**
     * The trailing comment on this line and the next three is one sentence covering all seven text
     * keys down to pngTitle. pngCreationTime and pngModificationTime are therefore text as well,
     * and must be parsed rather than read as numbers.
     */
    public static final CFString.CFStringRef pngAuthor           = kCGImagePropertyPNGAuthor();           /* values are CFStringRefs rather */
    public static final CFString.CFStringRef pngCopyright        = kCGImagePropertyPNGCopyright();        /* than CFNumberRefs like most of */
    public static final CFString.CFStringRef pngCreationTime     = kCGImagePropertyPNGCreationTime();     /* the other values in the png */
    public static final CFString.CFStringRef pngDescription      = kCGImagePropertyPNGDescription();      /* dictionary */
    public static final CFString.CFStringRef pngModificationTime = kCGImagePropertyPNGModificationTime();
    public static final CFString.CFStringRef pngSoftware         = kCGImagePropertyPNGSoftware();
    public static final CFString.CFStringRef pngTitle            = kCGImagePropertyPNGTitle();

    /* GPS dictionary: value is CFDictionaryRef */
    public static final CFString.CFStringRef gpsVersion           = kCGImagePropertyGPSVersion();                  /* value is CFArrayRef of numbers */
    /**
     * The latitude number holds only the size of the angle, and this Ref letter holds the
     * hemisphere. Rebuild a signed value from the pair: 33.5 with "S" becomes -33.5, and with "N"
     * it stays 33.5. Reading the number alone loses the hemisphere.
     */
    public static final CFString.CFStringRef gpsLatitudeRef       = kCGImagePropertyGPSLatitudeRef();              /* value is CFStringRef: "N" or "S" */
    public static final CFString.CFStringRef gpsLatitude          = kCGImagePropertyGPSLatitude();                 /* value is CFNumberRef: decimal degrees, always positive */
    /**
     * The same rule applies to longitude: 151.2 with "W" becomes -151.2, and with "E" it stays
     * 151.2.
     */
    public static final CFString.CFStringRef gpsLongitudeRef      = kCGImagePropertyGPSLongitudeRef();             /* value is CFStringRef: "E" or "W" */
    public static final CFString.CFStringRef gpsLongitude         = kCGImagePropertyGPSLongitude();                /* value is CFNumberRef: decimal degrees, always positive */
    /**
     * Altitude is also split into a size and a reference. gpsAltitude 12.0 with gpsAltitudeRef 1
     * means 12 m below sea level, or -12.0. The same 12.0 with ref 0 means +12.0.
     */
    public static final CFString.CFStringRef gpsAltitudeRef       = kCGImagePropertyGPSAltitudeRef();              /* value is CFNumberRef: 0 for sea level, 1 for sea level reference (negative value) */
    public static final CFString.CFStringRef gpsAltitude          = kCGImagePropertyGPSAltitude();                 /* value is CFNumberRef: meters, always positive*/
    /**
     * The timestamp is time of day only. "143005.50" reads as 14 h 30 min 05.50 s UTC: two digits
     * of hours, two of minutes, then seconds with their fraction.
     */
    public static final CFString.CFStringRef gpsTimeStamp         = kCGImagePropertyGPSTimeStamp();                /* value is CFStringRef: HHmmss.SS format (UTC) */
    public static final CFString.CFStringRef gpsSatellites        = kCGImagePropertyGPSSatellites();               /* value is CFStringRef */
    public static final CFString.CFStringRef gpsStatus            = kCGImagePropertyGPSStatus();                   /* value is CFStringRef */
    public static final CFString.CFStringRef gpsMeasureMode       = kCGImagePropertyGPSMeasureMode();              /* value is CFStringRef */
    public static final CFString.CFStringRef gpsDOP               = kCGImagePropertyGPSDOP();                      /* value is CFNumberRef */
    /**
     * The speed number carries no unit of its own. The K, M or N letter in this key supplies it,
     * and gpsDestDistanceRef does the same for gpsDestDistance. Convert two values to one unit
     * before comparing or adding them.
     */
    public static final CFString.CFStringRef gpsSpeedRef          = kCGImagePropertyGPSSpeedRef();                 /* value is CFStringRef: K, M or N */
    public static final CFString.CFStringRef gpsSpeed             = kCGImagePropertyGPSSpeed();                    /* value is CFNumberRef */
    /**
     * The T or M letter picks the reference direction for the angle that follows. Two angles with
     * different Ref letters are not directly comparable, and that holds for the image direction
     * and destination bearing pairs too.
     */
    public static final CFString.CFStringRef gpsTrackRef          = kCGImagePropertyGPSTrackRef();                 /* value is CFStringRef: T or M */
    /**
     * Track, image direction and destination bearing run from 0 up to 359.99 and wrap at 360, so
     * do arithmetic on them modulo 360. For example, 359.5 + 1.0 gives 0.5, not 360.5. The plain
     * mean of 359 and 1 is 180, although both point almost the same way.
     */
    public static final CFString.CFStringRef gpsTrack             = kCGImagePropertyGPSTrack();                    /* value is CFNumberRef: 0->359.99 */
    public static final CFString.CFStringRef gpsImgDirectionRef   = kCGImagePropertyGPSImgDirectionRef();          /* value is CFStringRef: T or M */
    public static final CFString.CFStringRef gpsImgDirection      = kCGImagePropertyGPSImgDirection();             /* value is CFNumberRef: 0->359.99 */
    public static final CFString.CFStringRef gpsMapDatum          = kCGImagePropertyGPSMapDatum();                 /* value is CFStringRef: datum */
    /**
     * Destination coordinates follow the same sign rule as gpsLatitude and gpsLongitude: 10.25
     * with "S" becomes -10.25.
     */
    public static final CFString.CFStringRef gpsDestLatitudeRef   = kCGImagePropertyGPSDestLatitudeRef();          /* value is CFStringRef: N or S */
    public static final CFString.CFStringRef gpsDestLatitude      = kCGImagePropertyGPSDestLatitude();             /* value is CFNumberRef: decimal degrees, always positive */
    public static final CFString.CFStringRef gpsDestLongitudeRef  = kCGImagePropertyGPSDestLongitudeRef();         /* value is CFStringRef: E or W */
    public static final CFString.CFStringRef gpsDestLongitude     = kCGImagePropertyGPSDestLongitude();            /* value is CFNumberRef: decimal degrees, always positive */
    public static final CFString.CFStringRef gpsDestBearingRef    = kCGImagePropertyGPSDestBearingRef();           /* value is CFStringRef: T or M */
    public static final CFString.CFStringRef gpsDestBearing       = kCGImagePropertyGPSDestBearing();              /* value is CFNumberRef: 0->359.99 */
    public static final CFString.CFStringRef gpsDestDistanceRef   = kCGImagePropertyGPSDestDistanceRef();          /* value is CFStringRef: K, M, or N */
    public static final CFString.CFStringRef gpsDestDistance      = kCGImagePropertyGPSDestDistance();             /* value is CFNumberRef */
    /**
     * The text begins with one of the named prefixes. Match the prefix first and use the remainder
     * as the method text.
     */
    public static final CFString.CFStringRef gpsProcessingMethod  = kCGImagePropertyGPSProcessingMethod();         /* value is CFStringRef: prefix with ASCII, JIS or Unicode or Undefined */
    public static final CFString.CFStringRef gpsAreaInformation   = kCGImagePropertyGPSAreaInformation();          /* value is CFStringRef */
    /**
     * This key holds the date half of the GPS moment. Pair it with gpsTimeStamp, which is in UTC,
     * to get a single instant. Either key alone leaves the other half unknown.
     */
    public static final CFString.CFStringRef gpsDateStamp         = kCGImagePropertyGPSDateStamp();                /* value is CFStringRef */
    /**
     * Only 0 and 1 are listed as values, so treat any other number as unknown rather than as
     * "correction".
     */
    public static final CFString.CFStringRef gpsDifferental       = kCGImagePropertyGPSDifferental();              /* value is CFNumberRef: 0 -> no correction, 1 -> correction */

    /* IPTC dictionary: value is CFDictionaryRef */
    public static final CFString.CFStringRef iptcObjectTypeReference           = kCGImagePropertyIPTCObjectTypeReference();           /* value is CFStringRef */
    public static final CFString.CFStringRef iptcObjectAttributeReference      = kCGImagePropertyIPTCObjectAttributeReference();      /* value is CFArrayRef */
    public static final CFString.CFStringRef iptcObjectName                    = kCGImagePropertyIPTCObjectName();                    /* value is CFStringRef */
    public static final CFString.CFStringRef iptcEditStatus                    = kCGImagePropertyIPTCEditStatus();                    /* value is CFStringRef */
    public static final CFString.CFStringRef iptcEditorialUpdate               = kCGImagePropertyIPTCEditorialUpdate();               /* value is CFStringRef */
    /**
     * Urgency, action advised and star rating are the only numeric IPTC values. Every other IPTC
     * key holds a string, an array or a dictionary, as marked.
     */
    public static final CFString.CFStringRef iptcUrgency                       = kCGImagePropertyIPTCUrgency();                       /* value is CFNumberRef */
    public static final CFString.CFStringRef iptcSubjectReference               = kCGImagePropertyIPTCSubjectReference();              /* value is CFArrayRef */
    public static final CFString.CFStringRef iptcCategory                       = kCGImagePropertyIPTCCategory();                      /* value is CFStringRef */
    public static final CFString.CFStringRef iptcSupplementalCategory           = kCGImagePropertyIPTCSupplementalCategory();          /* value is CFArrayRef */
    public static final CFString.CFStringRef iptcFixtureIdentifier              = kCGImagePropertyIPTCFixtureIdentifier();             /* value is CFStringRef */
    /**
     * Keywords are an array even when there is only one, so iterate the array rather than reading
     * a single string. An empty array means no keywords.
     */
    public static final CFString.CFStringRef iptcKeywords                       = kCGImagePropertyIPTCKeywords();                      /* value is CFArrayRef */
    public static final CFString.CFStringRef iptcContentLocationCode            = kCGImagePropertyIPTCContentLocationCode();           /* value is CFArrayRef */
    public static final CFString.CFStringRef iptcContentLocationName            = kCGImagePropertyIPTCContentLocationName();           /* value is CFArrayRef */
    /**
     * IPTC keeps dates and times in separate string keys, here and in the creation keys below.
     * Build one moment from a matching pair, such as iptcDateCreated with iptcTimeCreated.
     */
    public static final CFString.CFStringRef iptcReleaseDate                    = kCGImagePropertyIPTCReleaseDate();                   /* value is CFStringRef */
    public static final CFString.CFStringRef iptcReleaseTime                    = kCGImagePropertyIPTCReleaseTime();                   /* value is CFStringRef */
    public static final CFString.CFStringRef iptcExpirationDate                 = kCGImagePropertyIPTCExpirationDate();                /* value is CFStringRef */
    public static final CFString.CFStringRef iptcExpirationTime                 = kCGImagePropertyIPTCExpirationTime();                /* value is CFStringRef */
    public static final CFString.CFStringRef iptcSpecialInstructions            = kCGImagePropertyIPTCSpecialInstructions();           /* value is CFStringRef */
    public static final CFString.CFStringRef iptcActionAdvised                  = kCGImagePropertyIPTCActionAdvised();                 /* value is CFNumberRef */
    public static final CFString.CFStringRef iptcReferenceService               = kCGImagePropertyIPTCReferenceService();              /* value is CFStringRef */
    public static final CFString.CFStringRef iptcReferenceDate                  = kCGImagePropertyIPTCReferenceDate();                 /* value is CFArrayRef */
    public static final CFString.CFStringRef iptcReferenceNumber                = kCGImagePropertyIPTCReferenceNumber();               /* value is CFArrayRef */
    public static final CFString.CFStringRef iptcDateCreated                    = kCGImagePropertyIPTCDateCreated();                   /* value is CFStringRef */
    public static final CFString.CFStringRef iptcTimeCreated                    = kCGImagePropertyIPTCTimeCreated();                   /* value is CFStringRef */
    public static final CFString.CFStringRef iptcDigitalCreationDate            = kCGImagePropertyIPTCDigitalCreationDate();           /* value is CFStringRef */
    public static final CFString.CFStringRef iptcDigitalCreationTime            = kCGImagePropertyIPTCDigitalCreationTime();           /* value is CFStringRef */
    public static final CFString.CFStringRef iptcOriginatingProgram             = kCGImagePropertyIPTCOriginatingProgram();            /* value is CFStringRef */
    public static final CFString.CFStringRef iptcProgramVersion                 = kCGImagePropertyIPTCProgramVersion();                /* value is CFStringRef */
    public static final CFString.CFStringRef iptcObjectCycle                    = kCGImagePropertyIPTCObjectCycle();                   /* value is CFStringRef */
    public static final CFString.CFStringRef iptcByline                         = kCGImagePropertyIPTCByline();                        /* value is CFArrayRef */
    public static final CFString.CFStringRef iptcBylineTitle                    = kCGImagePropertyIPTCBylineTitle();                   /* value is CFArrayRef */
    public static final CFString.CFStringRef iptcCity                           = kCGImagePropertyIPTCCity();                          /* value is CFStringRef */
    public static final CFString.CFStringRef iptcSubLocation                    = kCGImagePropertyIPTCSubLocation();                   /* value is CFStringRef */
    public static final CFString.CFStringRef iptcProvinceState                  = kCGImagePropertyIPTCProvinceState();                 /* value is CFStringRef */
    public static final CFString.CFStringRef iptcCountryPrimaryLocationCode     = kCGImagePropertyIPTCCountryPrimaryLocationCode();    /* value is CFStringRef */
    public static final CFString.CFStringRef iptcCountryPrimaryLocationName     = kCGImagePropertyIPTCCountryPrimaryLocationName();    /* value is CFStringRef */
    public static final CFString.CFStringRef iptcOriginalTransmissionReference  = kCGImagePropertyIPTCOriginalTransmissionReference(); /* value is CFStringRef */
    public static final CFString.CFStringRef iptcHeadline                       = kCGImagePropertyIPTCHeadline();                      /* value is CFStringRef */
    public static final CFString.CFStringRef iptcCredit                         = kCGImagePropertyIPTCCredit();                        /* value is CFStringRef */
    public static final CFString.CFStringRef iptcSource                         = kCGImagePropertyIPTCSource();                        /* value is CFStringRef */
    public static final CFString.CFStringRef iptcCopyrightNotice                = kCGImagePropertyIPTCCopyrightNotice();               /* value is CFStringRef */
    public static final CFString.CFStringRef iptcContact                        = kCGImagePropertyIPTCContact();                       /* value is CFArrayRef */
    public static final CFString.CFStringRef iptcCaptionAbstract                = kCGImagePropertyIPTCCaptionAbstract();               /* value is CFStringRef */
    public static final CFString.CFStringRef iptcWriterEditor                   = kCGImagePropertyIPTCWriterEditor();                  /* value is CFArrayRef */
    public static final CFString.CFStringRef iptcImageType                      = kCGImagePropertyIPTCImageType();                     /* value is CFStringRef */
    public static final CFString.CFStringRef iptcImageOrientation               = kCGImagePropertyIPTCImageOrientation();              /* value is CFStringRef */
    public static final CFString.CFStringRef iptcLanguageIdentifier             = kCGImagePropertyIPTCLanguageIdentifier();            /* value is CFStringRef */
    public static final CFString.CFStringRef iptcStarRating                     = kCGImagePropertyIPTCStarRating();                    /* value is CFNumberRef */
    /**
     * The value is itself a dictionary, so its contact entries need a second lookup inside it.
     * This is the same two-step pattern as the top-level format dictionaries.
     */
    public static final CFString.CFStringRef iptcCreatorContactInfo             = kCGImagePropertyIPTCCreatorContactInfo();            /* value is CFDictionaryRef */
    public static final CFString.CFStringRef iptcRightsUsageTerms               = kCGImagePropertyIPTCRightsUsageTerms();              /* value is CFStringRef */
    public static final CFString.CFStringRef iptcScene                          = kCGImagePropertyIPTCScene();                         /* value is CFArrayRef */
    public static final CFString.CFStringRef iptcContactInfoCity                = kCGImagePropertyIPTCContactInfoCity();               /* value is CFStringRef */
    public static final CFString.CFStringRef iptcContactInfoCountry             = kCGImagePropertyIPTCContactInfoCountry();            /* value is CFStringRef */
    public static final CFString.CFStringRef iptcContactInfoAddress             = kCGImagePropertyIPTCContactInfoAddress();            /* value is CFStringRef */
    public static final CFString.CFStringRef iptcContactInfoPostalCode          = kCGImagePropertyIPTCContactInfoPostalCode();         /* value is CFStringRef */
    public static final CFString.CFStringRef iptcContactInfoStateProvince       = kCGImagePropertyIPTCContactInfoStateProvince();      /* value is CFStringRef */
    /**
     * Emails, phones and web URLs are arrays of strings, so even a single entry comes wrapped in
     * an array.
     */
    public static final CFString.CFStringRef iptcContactInfoEmails              = kCGImagePropertyIPTCContactInfoEmails();             /* value is CFArrayOfCFStrings */
    public static final CFString.CFStringRef iptcContactInfoPhones              = kCGImagePropertyIPTCContactInfoPhones();             /* value is CFArrayOfCFStrings */
    public static final CFString.CFStringRef iptcContactInfoWebURLs             = kCGImagePropertyIPTCContactInfoWebURLs();            /* value is CFArrayOfCFStrings */

    /* 8BIM dictionary: value is CFDictionaryRef */
    public static final CFString.CFStringRef bimLayerNames = kCGImageProperty8BIMLayerNames();  /* array of names */

    /* DNG dictionary: value is CFDictionaryRef */
    public static final CFString.CFStringRef dngVersion              = kCGImagePropertyDNGVersion();              /* value is CFArrayRef of numbers */
    public static final CFString.CFStringRef dngBackwardVersion      = kCGImagePropertyDNGBackwardVersion();      /* value is CFArrayRef of numbers */
    public static final CFString.CFStringRef dngUniqueCameraModel    = kCGImagePropertyDNGUniqueCameraModel();    /* value is CFString */
    public static final CFString.CFStringRef dngLocalizedCameraModel = kCGImagePropertyDNGLocalizedCameraModel(); /* value is CFStringRef */
    public static final CFString.CFStringRef dngCameraSerialNumber   = kCGImagePropertyDNGCameraSerialNumber();   /* value is CFStringRef */
    /**
     * This key, exifLensSpecification and exifAuxLensInfo each hold four numbers, but only
     * exifAuxLensInfo states an order. Confirm the order before reading the other two by
     * exifAuxLensInfo's layout.
     */
    public static final CFString.CFStringRef dngLensInfo             = kCGImagePropertyDNGLensInfo();             /* value is CFArrayOf4CFNumbers */

    /* CIFF dictionary: value is CFDictionaryRef */
    public static final CFString.CFStringRef ciffDescription           = kCGImagePropertyCIFFDescription();
    /**
     * Unlike most keys above, the CIFF keys state no value type. Check the type of each value
     * before converting it. These keys are read from the dictionary stored under ciffDictionary.
     */
    public static final CFString.CFStringRef ciffFirmware             = kCGImagePropertyCIFFFirmware();
    public static final CFString.CFStringRef ciffOwnerName            = kCGImagePropertyCIFFOwnerName();
    public static final CFString.CFStringRef ciffImageName            = kCGImagePropertyCIFFImageName();
    public static final CFString.CFStringRef ciffImageFileName        = kCGImagePropertyCIFFImageFileName();
    public static final CFString.CFStringRef ciffReleaseMethod        = kCGImagePropertyCIFFReleaseMethod();
    public static final CFString.CFStringRef ciffReleaseTiming        = kCGImagePropertyCIFFReleaseTiming();
    public static final CFString.CFStringRef ciffRecordID             = kCGImagePropertyCIFFRecordID();
    public static final CFString.CFStringRef ciffSelfTimingTime       = kCGImagePropertyCIFFSelfTimingTime();
    public static final CFString.CFStringRef ciffCameraSerialNumber   = kCGImagePropertyCIFFCameraSerialNumber();
    public static final CFString.CFStringRef ciffImageSerialNumber    = kCGImagePropertyCIFFImageSerialNumber();
    public static final CFString.CFStringRef ciffContinuousDrive      = kCGImagePropertyCIFFContinuousDrive();
    public static final CFString.CFStringRef ciffFocusMode            = kCGImagePropertyCIFFFocusMode();
    public static final CFString.CFStringRef ciffMeteringMode         = kCGImagePropertyCIFFMeteringMode();
    public static final CFString.CFStringRef ciffShootingMode         = kCGImagePropertyCIFFShootingMode();
    public static final CFString.CFStringRef ciffLensModel            = kCGImagePropertyCIFFLensModel();
    public static final CFString.CFStringRef ciffLensMaxMM            = kCGImagePropertyCIFFLensMaxMM();
    public static final CFString.CFStringRef ciffLensMinMM            = kCGImagePropertyCIFFLensMinMM();
    public static final CFString.CFStringRef ciffWhiteBalanceIndex    = kCGImagePropertyCIFFWhiteBalanceIndex();
    public static final CFString.CFStringRef ciffFlashExposureComp    = kCGImagePropertyCIFFFlashExposureComp();
    public static final CFString.CFStringRef ciffMeasuredEV           = kCGImagePropertyCIFFMeasuredEV();

    /* Nikon dictionary: value is CFDictionaryRef */
    public static final CFString.CFStringRef makerNikonISOSetting              = kCGImagePropertyMakerNikonISOSetting();
    /**
     * The Nikon keys are read from the dictionary stored under makerNikonDictionary, not from the
     * Exif dictionary. No value types are stated, so check each value's type before converting it.
     */
    public static final CFString.CFStringRef makerNikonColorMode               = kCGImagePropertyMakerNikonColorMode();
    public static final CFString.CFStringRef makerNikonQuality                 = kCGImagePropertyMakerNikonQuality();
    public static final CFString.CFStringRef makerNikonWhiteBalanceMode        = kCGImagePropertyMakerNikonWhiteBalanceMode();
    public static final CFString.CFStringRef makerNikonSharpenMode             = kCGImagePropertyMakerNikonSharpenMode();
    public static final CFString.CFStringRef makerNikonFocusMode               = kCGImagePropertyMakerNikonFocusMode();
    public static final CFString.CFStringRef makerNikonFlashSetting            = kCGImagePropertyMakerNikonFlashSetting();
    public static final CFString.CFStringRef makerNikonISOSelection            = kCGImagePropertyMakerNikonISOSelection();
    public static final CFString.CFStringRef makerNikonFlashExposureComp       = kCGImagePropertyMakerNikonFlashExposureComp();
    public static final CFString.CFStringRef makerNikonImageAdjustment         = kCGImagePropertyMakerNikonImageAdjustment();
    public static final CFString.CFStringRef makerNikonLensAdapter             = kCGImagePropertyMakerNikonLensAdapter();
    public static final CFString.CFStringRef makerNikonLensType                = kCGImagePropertyMakerNikonLensType();
    public static final CFString.CFStringRef makerNikonLensInfo                = kCGImagePropertyMakerNikonLensInfo();
    public static final CFString.CFStringRef makerNikonFocusDistance           = kCGImagePropertyMakerNikonFocusDistance();
    public static final CFString.CFStringRef makerNikonDigitalZoom             = kCGImagePropertyMakerNikonDigitalZoom();
    public static final CFString.CFStringRef makerNikonShootingMode            = kCGImagePropertyMakerNikonShootingMode();
    public static final CFString.CFStringRef makerNikonCameraSerialNumber      = kCGImagePropertyMakerNikonCameraSerialNumber();
    public static final CFString.CFStringRef makerNikonShutterCount            = kCGImagePropertyMakerNikonShutterCount();

    /* Canon dictionary: value is CFDictionaryRef */
    public static final CFString.CFStringRef makerCanonOwnerName               = kCGImagePropertyMakerCanonOwnerName();
    /**
     * Serial numbers also appear under the Exif, ExifAux, DNG, CIFF and Nikon keys. Each is read
     * from its own dictionary, and a lookup in one never consults another.
     */
    public static final CFString.CFStringRef makerCanonCameraSerialNumber      = kCGImagePropertyMakerCanonCameraSerialNumber();
    public static final CFString.CFStringRef makerCanonImageSerialNumber       = kCGImagePropertyMakerCanonImageSerialNumber();
    public static final CFString.CFStringRef makerCanonFlashExposureComp       = kCGImagePropertyMakerCanonFlashExposureComp();
    public static final CFString.CFStringRef makerCanonContinuousDrive         = kCGImagePropertyMakerCanonContinuousDrive();
    public static final CFString.CFStringRef makerCanonLensModel               = kCGImagePropertyMakerCanonLensModel();
    public static final CFString.CFStringRef makerCanonFirmware                = kCGImagePropertyMakerCanonFirmware();
    public static final CFString.CFStringRef makerCanonAspectRatioInfo         = kCGImagePropertyMakerCanonAspectRatioInfo();

    /* OpenEXR standard attributes: kCGImagePropertyOpenEXRDictionary value is CFDictionaryRef */
    public static final CFString.CFStringRef openEXRAspectRatio                = kCGImagePropertyOpenEXRAspectRatio();

    /* File properties, top level */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyTIFFDictionary(); /* value is CFDictionaryRef */
    /**
     * Each accessor is private and is called only from the matching field initializer above, so
     * each runs once per class initialization. Callers read the field. An accessor's name spells
     * out the ImageIO constant it returns. To add a key, declare an accessor here and a field
     * above that calls it, and keep that field below the register block.
     */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyGIFDictionary(); /* value is CFDictionaryRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyJFIFDictionary(); /* value is CFDictionaryRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifDictionary(); /* value is CFDictionaryRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyPNGDictionary(); /* value is CFDictionaryRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyIPTCDictionary(); /* value is CFDictionaryRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyGPSDictionary(); /* value is CFDictionaryRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyRawDictionary(); /* value is CFDictionaryRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyCIFFDictionary();           /* value is CFDictionaryRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyMakerCanonDictionary();     /* value is CFDictionaryRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyMakerNikonDictionary();     /* value is CFDictionaryRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyMakerMinoltaDictionary();   /* value is CFDictionaryRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyMakerFujiDictionary();      /* value is CFDictionaryRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyMakerOlympusDictionary();   /* value is CFDictionaryRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyMakerPentaxDictionary();    /* value is CFDictionaryRef */
    @NativeConstant private static native CFString.CFStringRef kCGImageProperty8BIMDictionary();           /* value is CFDictionaryRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyDNGDictionary();            /* value is CFDictionaryRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifAuxDictionary();        /* value is CFDictionaryRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyOpenEXRDictionary();      /* value is CFDictionaryRef */
    /* General: value is CFNumberRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyFileSize(); /* value is CFNumberRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyPixelHeight(); /* value is CFNumberRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyPixelWidth(); /* value is CFNumberRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyDPIHeight(); /* value is CFNumberRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyDPIWidth(); /* value is CFNumberRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyDepth(); /* value is CFNumberRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyOrientation(); /* value is CFNumberRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyIsFloat(); /* value is CFBooleanRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyIsIndexed(); /* value is CFBooleanRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyHasAlpha(); /* value is CFBooleanRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyColorModel(); /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyProfileName(); /* value is CFStringRef */
    /**
     * These accessors return values of the colorModel key, not keys, which is why they carry no
     * value-type comment.
     */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyColorModelRGB();
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyColorModelGray();
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyColorModelCMYK();
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyColorModelLab();
    /* Tiff dictionary: value is CFDictionaryRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyTIFFCompression(); /* value is CFNumberRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyTIFFPhotometricInterpretation(); /* value is CFNumberRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyTIFFDocumentName(); /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyTIFFImageDescription(); /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyTIFFMake(); /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyTIFFModel(); /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyTIFFOrientation(); /* value is CFNumberRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyTIFFXResolution(); /* value is CFNumberRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyTIFFYResolution(); /* value is CFNumberRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyTIFFResolutionUnit(); /* value is CFNumberRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyTIFFSoftware(); /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyTIFFTransferFunction(); /* values is CFArrayRef of 3 floats */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyTIFFDateTime(); /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyTIFFArtist(); /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyTIFFHostComputer(); /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyTIFFCopyright(); /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyTIFFWhitePoint(); /* value is CFArrayRef of 2 floats */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyTIFFPrimaryChromaticities();          /* value is CFArrayRef of 6 floats */
    /* JFIF dictionary: value is CFDictionaryRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyJFIFVersion();  /* value is CFArrayRef of numbers */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyJFIFXDensity(); /* value is CFNumberRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyJFIFYDensity(); /* value is CFNumberRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyJFIFDensityUnit(); /* value is CFNumberRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyJFIFIsProgressive(); /* value is CFBooleanRef */
    /* Exif dictionary: value is CFDictionaryRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifExposureTime(); /* value is CFNumberRef, in seconds */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifFNumber(); /* value is CFNumberRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifExposureProgram(); /* value is CFNumberRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifSpectralSensitivity(); /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifISOSpeedRatings(); /* value is CFArrayRef of CFNumbers */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifOECF(); /* value is CFDataRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifSensitivityType(); /* value is CFNumberRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifStandardOutputSensitivity(); /* value is CFNumberRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifRecommendedExposureIndex(); /* value is CFNumberRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifISOSpeed(); /* value is CFNumberRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifISOSpeedLatitudeyyy(); /* value is CFNumberRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifISOSpeedLatitudezzz(); /* value is CFNumberRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifVersion(); /* value is CFArrayRef of numbers */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifDateTimeOriginal(); /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifDateTimeDigitized(); /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifComponentsConfiguration(); /* value is CFDataRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifCompressedBitsPerPixel(); /* value is CFNumberRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifShutterSpeedValue(); /* value is CFNumberRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifApertureValue(); /* value is CFNumberRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifBrightnessValue(); /* value is CFNumberRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifExposureBiasValue(); /* value is CFNumberRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifMaxApertureValue(); /* value is CFNumberRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifSubjectDistance(); /* value is CFNumberRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifMeteringMode(); /* value is CFNumberRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifLightSource(); /* value is CFNumberRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifFlash(); /* value is CFNumberRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifFocalLength(); /* value is CFNumberRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifSubjectArea(); /* value is CFArrayRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifMakerNote(); /* value is CFDataRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifUserComment(); /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifSubsecTime(); /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifSubsecTimeOrginal(); /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifSubsecTimeDigitized(); /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifFlashPixVersion(); /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifColorSpace(); /* value is CFNumberRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifPixelXDimension(); /* value is CFNumberRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifPixelYDimension(); /* value is CFNumberRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifRelatedSoundFile(); /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifFlashEnergy(); /* value is CFNumberRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifSpatialFrequencyResponse(); /* value is CFDataRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifFocalPlaneXResolution(); /* value is CFNumberRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifFocalPlaneYResolution(); /* value is CFNumberRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifFocalPlaneResolutionUnit(); /* value is CFNumberRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifSubjectLocation(); /* value is CFArrayRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifExposureIndex(); /* value is CFNumberRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifSensingMethod(); /* value is CFNumberRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifFileSource(); /* value is CFDataRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifSceneType(); /* value is CFDataRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifCFAPattern(); /* value is CFDataRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifCustomRendered(); /* value is CFNumberRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifExposureMode(); /* value is CFNumberRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifWhiteBalance(); /* value is CFNumberRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifDigitalZoomRatio(); /* value is CFNumberRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifFocalLenIn35mmFilm(); /* value is CFNumberRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifSceneCaptureType(); /* value is CFNumberRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifGainControl(); /* value is CFNumberRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifContrast(); /* value is CFNumberRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifSaturation(); /* value is CFNumberRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifSharpness(); /* value is CFNumberRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifDeviceSettingDescription(); /* value is CFDataRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifSubjectDistRange(); /* value is CFNumberRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifImageUniqueID(); /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifCameraOwnerName(); /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifBodySerialNumber(); /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifLensSpecification(); /* value is CFArrayOf4CFNumbers */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifLensMake(); /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifLensModel(); /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifLensSerialNumber(); /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifGamma(); /* value is CFNumberRef */
    /* Exif Auxilliary dictionary: value is CFDictionaryRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifAuxLensInfo();                /* array of 4 numbers: minFL, maxFL, minFStop@minFLen, minFStop@maxFLen */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifAuxLensModel();
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifAuxSerialNumber();            /* string, serial number of camera */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifAuxLensID();
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifAuxLensSerialNumber();        /* string, serial number of lens */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifAuxImageNumber();
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifAuxFlashCompensation();
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifAuxOwnerName();
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyExifAuxFirmware();
    /* GIF dictionary: value is CFDictionaryRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyGIFLoopCount(); /* value is CFNumberRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyGIFDelayTime(); /* value is CFNumberRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyGIFImageColorMap(); /* value is CFArrayRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyGIFHasGlobalColorMap(); /* value is CFBooleanRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyGIFUnclampedDelayTime(); /* value is CFNumberRef */
    /* PNG dictionary: value is CFDictionaryRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyPNGGamma();           /* value is CFNumberRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyPNGInterlaceType();   /* value is CFNumberRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyPNGXPixelsPerMeter(); /* value is CFNumberRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyPNGYPixelsPerMeter(); /* value is CFNumberRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyPNGsRGBIntent();      /* value is CFNumberRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyPNGChromaticities(); /* value is CFArrayRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyPNGAuthor();          /* values are CFStringRefs rather */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyPNGCopyright();       /* than CFNumberRefs like most of */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyPNGCreationTime();    /* the other values in the png */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyPNGDescription();     /* dictionary */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyPNGModificationTime();
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyPNGSoftware();
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyPNGTitle();
    /* GPS dictionary: value is CFDictionaryRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyGPSVersion();          /* value is CFArrayRef of numbers */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyGPSLatitudeRef();      /* value is CFStringRef: "N" or "S" */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyGPSLatitude();         /* value is CFNumberRef: decimal degrees, always positive */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyGPSLongitudeRef();     /* value is CFStringRef: "E" or "W" */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyGPSLongitude();        /* value is CFNumberRef: decimal degrees, always positive */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyGPSAltitudeRef();      /* value is CFNumberRef: 0 for sea level, 1 for sea level reference (negative value) */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyGPSAltitude();         /* value is CFNumberRef: meters, always positive*/
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyGPSTimeStamp();        /* value is CFStringRef: HHmmss.SS format (UTC) */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyGPSSatellites();       /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyGPSStatus();           /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyGPSMeasureMode();      /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyGPSDOP();              /* value is CFNumberRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyGPSSpeedRef();         /* value is CFStringRef: K, M or N */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyGPSSpeed();            /* value is CFNumberRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyGPSTrackRef();         /* value is CFStringRef: T or M */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyGPSTrack();            /* value is CFNumberRef: 0->359.99 */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyGPSImgDirectionRef();  /* value is CFStringRef: T or M */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyGPSImgDirection();     /* value is CFNumberRef: 0->359.99 */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyGPSMapDatum();         /* value is CFStringRef: datum */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyGPSDestLatitudeRef();  /* value is CFStringRef: N or S */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyGPSDestLatitude();     /* value is CFNumberRef: decimal degrees, always positive */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyGPSDestLongitudeRef(); /* value is CFStringRef: E or W */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyGPSDestLongitude();    /* value is CFNumberRef: decimal degrees, always positive */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyGPSDestBearingRef();   /* value is CFStringRef: T or M */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyGPSDestBearing();      /* value is CFNumberRef: 0->359.99 */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyGPSDestDistanceRef();  /* value is CFStringRef: K, M, or N */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyGPSDestDistance();     /* value is CFNumberRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyGPSProcessingMethod(); /* value is CFStringRef: prefix with ASCII, JIS or Unicode or Undefined */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyGPSAreaInformation();  /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyGPSDateStamp();        /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyGPSDifferental();      /* value is CFNumberRef: 0 -> no correction, 1 -> correction */
    /* IPTC dictionary: value is CFDictionaryRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyIPTCObjectTypeReference(); /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyIPTCObjectAttributeReference(); /* value is CFArrayRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyIPTCObjectName(); /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyIPTCEditStatus(); /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyIPTCEditorialUpdate(); /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyIPTCUrgency(); /* value is CFNumberRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyIPTCSubjectReference(); /* value is CFArrayRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyIPTCCategory(); /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyIPTCSupplementalCategory(); /* value is CFArrayRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyIPTCFixtureIdentifier(); /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyIPTCKeywords(); /* value is CFArrayRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyIPTCContentLocationCode(); /* value is CFArrayRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyIPTCContentLocationName(); /* value is CFArrayRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyIPTCReleaseDate(); /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyIPTCReleaseTime(); /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyIPTCExpirationDate(); /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyIPTCExpirationTime(); /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyIPTCSpecialInstructions(); /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyIPTCActionAdvised(); /* value is CFNumberRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyIPTCReferenceService(); /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyIPTCReferenceDate(); /* value is CFArrayRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyIPTCReferenceNumber(); /* value is CFArrayRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyIPTCDateCreated(); /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyIPTCTimeCreated(); /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyIPTCDigitalCreationDate(); /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyIPTCDigitalCreationTime(); /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyIPTCOriginatingProgram(); /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyIPTCProgramVersion(); /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyIPTCObjectCycle(); /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyIPTCByline(); /* value is CFArrayRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyIPTCBylineTitle(); /* value is CFArrayRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyIPTCCity(); /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyIPTCSubLocation(); /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyIPTCProvinceState(); /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyIPTCCountryPrimaryLocationCode(); /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyIPTCCountryPrimaryLocationName(); /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyIPTCOriginalTransmissionReference(); /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyIPTCHeadline(); /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyIPTCCredit(); /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyIPTCSource(); /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyIPTCCopyrightNotice(); /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyIPTCContact(); /* value is CFArrayRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyIPTCCaptionAbstract(); /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyIPTCWriterEditor(); /* value is CFArrayRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyIPTCImageType(); /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyIPTCImageOrientation(); /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyIPTCLanguageIdentifier(); /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyIPTCStarRating(); /* value is CFNumberRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyIPTCCreatorContactInfo(); /* value is CFDictionaryRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyIPTCRightsUsageTerms(); /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyIPTCScene(); /* value is CFArrayRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyIPTCContactInfoCity(); /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyIPTCContactInfoCountry(); /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyIPTCContactInfoAddress(); /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyIPTCContactInfoPostalCode(); /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyIPTCContactInfoStateProvince(); /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyIPTCContactInfoEmails(); /* value is CFArrayOfCFStrings */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyIPTCContactInfoPhones(); /* value is CFArrayOfCFStrings */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyIPTCContactInfoWebURLs(); /* value is CFArrayOfCFStrings */
    /* 8BIM dictionary: value is CFDictionaryRef */
    @NativeConstant private static native CFString.CFStringRef kCGImageProperty8BIMLayerNames(); /* array of names */
    /* DNG dictionary: value is CFDictionaryRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyDNGVersion();              /* value is CFArrayRef of numbers */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyDNGBackwardVersion();      /* value is CFArrayRef of numbers */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyDNGUniqueCameraModel();    /* value is CFString */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyDNGLocalizedCameraModel(); /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyDNGCameraSerialNumber();   /* value is CFStringRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyDNGLensInfo();             /* value is CFArrayOf4CFNumbers */
    /* CIFF dictionary: value is CFDictionaryRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyCIFFDescription();
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyCIFFFirmware();
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyCIFFOwnerName();
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyCIFFImageName();
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyCIFFImageFileName();
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyCIFFReleaseMethod();
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyCIFFReleaseTiming();
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyCIFFRecordID();
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyCIFFSelfTimingTime();
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyCIFFCameraSerialNumber();
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyCIFFImageSerialNumber();
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyCIFFContinuousDrive();
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyCIFFFocusMode();
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyCIFFMeteringMode();
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyCIFFShootingMode();
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyCIFFLensModel();
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyCIFFLensMaxMM();
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyCIFFLensMinMM();
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyCIFFWhiteBalanceIndex();
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyCIFFFlashExposureComp();
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyCIFFMeasuredEV();
    /* Nikon dictionary: value is CFDictionaryRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyMakerNikonISOSetting();
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyMakerNikonColorMode();
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyMakerNikonQuality();
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyMakerNikonWhiteBalanceMode();
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyMakerNikonSharpenMode();
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyMakerNikonFocusMode();
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyMakerNikonFlashSetting();
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyMakerNikonISOSelection();
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyMakerNikonFlashExposureComp();
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyMakerNikonImageAdjustment();
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyMakerNikonLensAdapter();
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyMakerNikonLensType();
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyMakerNikonLensInfo();
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyMakerNikonFocusDistance();
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyMakerNikonDigitalZoom();
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyMakerNikonShootingMode();
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyMakerNikonCameraSerialNumber();
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyMakerNikonShutterCount();
    /* Canon dictionary: value is CFDictionaryRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyMakerCanonOwnerName();
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyMakerCanonCameraSerialNumber();
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyMakerCanonImageSerialNumber();
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyMakerCanonFlashExposureComp();
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyMakerCanonContinuousDrive();
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyMakerCanonLensModel();
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyMakerCanonFirmware();
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyMakerCanonAspectRatioInfo();
    /* OpenEXR standard attributes: kCGImagePropertyOpenEXRDictionary value is CFDictionaryRef */
    @NativeConstant private static native CFString.CFStringRef kCGImagePropertyOpenEXRAspectRatio();
}
