/*
 * Keeps a fixed registry of media container formats and looks them up by name, file extension,
 * file name, brand string or MIME type. Each register call in the static field list builds a
 * format and appends it to the registry list. Registration order is therefore class initialization
 * order, and every lookup scans in that order and returns the first match. Constants that only
 * point at an earlier constant, such as QUICKTIME, TS or M4A, add no entry. Constants built with
 * the constructor directly are never registered, so no lookup returns them. A format records its
 * name, description, optional parent, extensions and supported media types.
 */
package de.lanteno.media.codec;

import com.google.common.base.Preconditions;

import de.lanteno.base.NamePredicates;
import de.lanteno.collect.IterableUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ContainerFormat {

    private final String name;
    private final String description;
    /**
     * Set only for brand formats: M2TS for BDAV, and ISO_BASE for MP4, 3GP, 3G2, MJ2 and F4V; null
     * for every other format.
     */
    private final ContainerFormat parent;
    /**
     * Lower-case extensions without the dot, most common first; fromExtension matches against
     * these, so a format with none is never found by extension.
     */
    private final List<String> extensions;
    /**
     * Media types the format can carry, in the order given to typeSet.
     */
    private final Set<MediaType> types;

    // All registered formats, in registration order
    private static List<ContainerFormat> registry = new ArrayList<>();

    // Transport stream
    public static final ContainerFormat M2TS = register("M2TS", "MPEG 2 Transport Stream", null,
        extensionList("ts"), typeSet(MediaType.AUDIO, MediaType.VIDEO, MediaType.SUBTITLE));
    /**
     * BDAV has its own extensions, so fromExtension("m2ts") gives BDAV while "ts" gives its parent
     * M2TS.
     */
    public static final ContainerFormat BDAV = register("BDAV", "Blu-Ray Disc MPEG Transport Stream", M2TS,
        extensionList("mts", "m2ts"), typeSet(MediaType.AUDIO, MediaType.VIDEO, MediaType.SUBTITLE));

    public static final ContainerFormat DV = register("DV", "DV Digital Video", null,
        extensionList("dv"), typeSet(MediaType.AUDIO, MediaType.VIDEO));

    /**
     * Registered without extensions, so it is reached only through fromName("ISO-Base"), as the
     * parent of brand formats, and as the fromBrand fallback.
     */
    public static final ContainerFormat ISO_BASE = register("ISO-Base", "ISO Base Media File Format", null,
        null, typeSet(MediaType.AUDIO, MediaType.VIDEO, MediaType.SUBTITLE, MediaType.ATTACHMENT, MediaType.DATA));

    /**
     * Registered under the name MPEG, so fromName("MPEG1") finds nothing; the MPEG and MPEG_PS
     * constants below point to this same instance.
     */
    public static final ContainerFormat MPEG1 = register("MPEG", "MPEG-1 Systems", null,
        extensionList("mpg", "vob"), typeSet(MediaType.AUDIO, MediaType.VIDEO, MediaType.SUBTITLE, MediaType.ATTACHMENT, MediaType.DATA));

    public static final ContainerFormat MKV = register("MKV", "Matroska Video", null,
        extensionList("mkv"), typeSet(MediaType.AUDIO, MediaType.VIDEO, MediaType.SUBTITLE, MediaType.ATTACHMENT, MediaType.DATA));

    public static final ContainerFormat WEBM = register("WebM", "WebM Video", null,
        extensionList("webm"), typeSet(MediaType.AUDIO, MediaType.VIDEO, MediaType.SUBTITLE, MediaType.ATTACHMENT, MediaType.DATA));

    public static final ContainerFormat NUT = register("NUT", "ffmpeg NUT", null,
            extensionList("nut"), typeSet(MediaType.AUDIO, MediaType.VIDEO, MediaType.SUBTITLE, MediaType.ATTACHMENT, MediaType.DATA));

    // Cameras
    public static final ContainerFormat R3D = register("R3D", "RED Video", null,
        extensionList("r3d"), typeSet(MediaType.AUDIO, MediaType.VIDEO));

    public static final ContainerFormat CINE = register("CINE", "Phantom Cine Video", null,
            extensionList("cine"), typeSet(MediaType.VIDEO));

    /**
     * The m4a, m4r and m4v extensions all resolve to this one format, whatever media the file
     * holds.
     */
    public static final ContainerFormat MP4 = register("MP4", "MPEG-4 Part 12", ISO_BASE,
        extensionList("mp4", "m4a", "m4r", "m4v"), typeSet(MediaType.AUDIO, MediaType.VIDEO, MediaType.SUBTITLE, MediaType.ATTACHMENT, MediaType.DATA));

    public static final ContainerFormat AVI = register("AVI", "Audio Video Interleaved", null,
        extensionList("avi"), typeSet(MediaType.AUDIO, MediaType.VIDEO, MediaType.SUBTITLE));

    /**
     * fromBrand returns this for brands that start with 3g but not with 3g2.
     */
    public static final ContainerFormat THREE_GP = register("3GP", "3GPP", ISO_BASE,
        extensionList("3gp"), typeSet(MediaType.AUDIO, MediaType.VIDEO));

    public static final ContainerFormat THREE_G2 = register("3G2", "3GPP2", ISO_BASE,
        extensionList("3g2"), typeSet(MediaType.AUDIO, MediaType.VIDEO));

    public static final ContainerFormat MJ2 = register("MJ2", "Motion JPEG 2000", ISO_BASE,
        extensionList("mj2"), typeSet(MediaType.VIDEO));

    // Still images
    public static final ContainerFormat JPEG = register("JPEG", "JPEG", null,
        extensionList("jpg", "jpeg"), typeSet(MediaType.RASTER_IMAGE));

    public static final ContainerFormat DPX = register("DPX", "DPX", null,
            extensionList("dpx"), typeSet(MediaType.RASTER_IMAGE));

    public static final ContainerFormat TIFF = register("TIFF", "Tagged Image File Format", null,
        extensionList("tif", "tiff"), typeSet(MediaType.RASTER_IMAGE));

    public static final ContainerFormat TGA = register("TGA", "Truevision TGA", null,
        extensionList("tga"), typeSet(MediaType.RASTER_IMAGE));

    public static final ContainerFormat DNG = register("DNG", "Digital Negative", null,
        extensionList("dng"), typeSet(MediaType.RASTER_IMAGE));

    public static final ContainerFormat CR2 = register("CR2", "Canon Raw", null,
        extensionList("cr2"), typeSet(MediaType.RASTER_IMAGE));

    public static final ContainerFormat RW2 = register("RW2", "Panasonic Raw", null,
            extensionList("rw2"), typeSet(MediaType.RASTER_IMAGE));

    public static final ContainerFormat ARW = register("ARW", "Sony Alpha Raw", null,
            extensionList("arw"), typeSet(MediaType.RASTER_IMAGE));

    public static final ContainerFormat NEF = register("NEF", "Nikon Raw", null,
            extensionList("nef"), typeSet(MediaType.RASTER_IMAGE));

    public static final ContainerFormat PNG = register("PNG", "Portable Network Graphics", null,
        extensionList("png"), typeSet(MediaType.RASTER_IMAGE));

    public static final ContainerFormat GIF = register("GIF", "Graphics Interchange Format", null,
        extensionList("gif"), typeSet(MediaType.RASTER_IMAGE));

    public static final ContainerFormat BMP = register("BMP", "Device Independent Bitmap", null,
        extensionList("bmp"), typeSet(MediaType.RASTER_IMAGE));

    public static final ContainerFormat PSD = register("PSD", "Photoshop Document", null,
        extensionList("psd"), typeSet(MediaType.RASTER_IMAGE));

    // Raw audio formats
    public static final ContainerFormat MP3 = register("MP3", "MP3", null,
        extensionList("mp3"), typeSet(MediaType.AUDIO));
    
    public static final ContainerFormat MP2 = register("MP2", "MP2", null,
        extensionList("mp2"), typeSet(MediaType.AUDIO));
    
    public static final ContainerFormat OGG = register("OGG", "OGG", null,
        extensionList("ogg","oga"), typeSet(MediaType.AUDIO));

    public static final ContainerFormat FLAC = register("FLAC", "FLAC", null,
            extensionList("flac"), typeSet(MediaType.AUDIO));

    public static final ContainerFormat WAV = register("WAV", "Waveform Audio File", null,
        extensionList("wav"), typeSet(MediaType.AUDIO));

    public static final ContainerFormat AIFF = register("AIFF", "Audio Interchange File", null,
        extensionList("aiff", "aif"), typeSet(MediaType.AUDIO));

    public static final ContainerFormat AC3 = register("AC-3", "Dolby Digital AC-3", null,
        extensionList("ac3"), typeSet(MediaType.AUDIO));

    public static final ContainerFormat AAC = register("AAC", "Advanced Audio Coding", null,
        extensionList("aac"), typeSet(MediaType.AUDIO));

    // Other video containers
    public static final ContainerFormat MOV = register("Mov", "Quicktime Movie", null,
        extensionList("mov", "qt"), typeSet(MediaType.AUDIO, MediaType.VIDEO, MediaType.SUBTITLE, MediaType.ATTACHMENT, MediaType.DATA));

    public static final ContainerFormat MXF = register("MXF", "Material Exchange Format", null,
        extensionList("mxf"), typeSet(MediaType.AUDIO, MediaType.VIDEO, MediaType.SUBTITLE, MediaType.ATTACHMENT, MediaType.DATA));

    /**
     * fromName needs the whole name ASF/WMV/WMA, while each of wmv, asf and wma resolves here by
     * extension.
     */
    public static final ContainerFormat ASF_WMV_WMA = register("ASF/WMV/WMA", "Active Systems Format", null,
        extensionList("wmv", "asf", "wma"), typeSet(MediaType.AUDIO, MediaType.VIDEO, MediaType.SUBTITLE, MediaType.ATTACHMENT, MediaType.DATA));

    public static final ContainerFormat M2V = register("M2V", "MPEG-2 Video", null,
        extensionList("m2v"), typeSet(MediaType.VIDEO));

    public static final ContainerFormat FLV = register("FLV", "Flash Video", null,
        extensionList("flv"), typeSet(MediaType.AUDIO, MediaType.VIDEO, MediaType.SUBTITLE, MediaType.ATTACHMENT, MediaType.DATA));

    // Formats the newer callers name that the list above lacks.
    public static final ContainerFormat F4V = register("F4V", "Flash MP4 Video", ISO_BASE,
        extensionList("f4v"), typeSet(MediaType.AUDIO, MediaType.VIDEO));
    public static final ContainerFormat CAF = register("CAF", "Core Audio Format", null,
        extensionList("caf"), typeSet(MediaType.AUDIO));
    /**
     * Both h264 and 264 are listed, so fromFileName("clip.264") gives this format.
     */
    public static final ContainerFormat H264 = register("H264", "H.264 Elementary Stream", null,
        extensionList("h264", "264"), typeSet(MediaType.VIDEO));
    public static final ContainerFormat MJPEG = register("MJPEG", "Motion JPEG Stream", null,
        extensionList("mjpeg", "mjpg"), typeSet(MediaType.VIDEO));
    public static final ContainerFormat GXF = register("GXF", "General eXchange Format", null,
        extensionList("gxf"), typeSet(MediaType.AUDIO, MediaType.VIDEO, MediaType.DATA));
    public static final ContainerFormat BRAW = register("BRAW", "Blackmagic RAW", null,
        extensionList("braw"), typeSet(MediaType.AUDIO, MediaType.VIDEO));
    public static final ContainerFormat NRAW = register("NRAW", "Nikon RAW Video", null,
        extensionList("nev"), typeSet(MediaType.AUDIO, MediaType.VIDEO));
    public static final ContainerFormat ARRIRAW = register("ARRIRAW", "ARRI Raw", null,
        extensionList("ari"), typeSet(MediaType.VIDEO));
    public static final ContainerFormat WEBP = register("WebP", "WebP Image", null,
        extensionList("webp"), typeSet(MediaType.RASTER_IMAGE));
    public static final ContainerFormat HEIF = register("HEIF", "High Efficiency Image File", null,
        extensionList("heic", "heif"), typeSet(MediaType.RASTER_IMAGE));
    public static final ContainerFormat JPEG2000 = register("JPEG2000", "JPEG 2000", null,
        extensionList("jp2", "j2k"), typeSet(MediaType.RASTER_IMAGE));
    public static final ContainerFormat OPENEXR = register("OpenEXR", "OpenEXR Image", null,
        extensionList("exr"), typeSet(MediaType.RASTER_IMAGE));
    public static final ContainerFormat ICNS = register("ICNS", "Apple Icon Image", null,
        extensionList("icns"), typeSet(MediaType.RASTER_IMAGE));
    public static final ContainerFormat FUJI_RAW = register("RAF", "Fujifilm Raw", null,
        extensionList("raf"), typeSet(MediaType.RASTER_IMAGE));
    public static final ContainerFormat OLYMPUS_RAW = register("ORF", "Olympus Raw", null,
        extensionList("orf"), typeSet(MediaType.RASTER_IMAGE));
    public static final ContainerFormat HASSELBLAD_FFF = register("FFF", "Hasselblad Raw", null,
        extensionList("fff"), typeSet(MediaType.RASTER_IMAGE));
    public static final ContainerFormat HASSELBLAD_3FR = register("3FR", "Hasselblad 3F Raw", null,
        extensionList("3fr"), typeSet(MediaType.RASTER_IMAGE));

    // Other names the callers use for formats registered above.
    public static final ContainerFormat QUICKTIME = MOV;
    /**
     * These alias constants share the instance of the named format rather than registering a copy,
     * so identity holds (TS == M2TS) and getAll lists each format once. fromName knows only the
     * registered names: fromName("QUICKTIME") is null, while fromName("Mov") gives MOV.
     */
    public static final ContainerFormat MPEG_TS = M2TS;
    public static final ContainerFormat MPEGTS = M2TS;
    public static final ContainerFormat TS = M2TS;
    public static final ContainerFormat MPEG = MPEG1;
    public static final ContainerFormat MPEG_PS = MPEG1;
    public static final ContainerFormat MATROSKA = MKV;
    public static final ContainerFormat ASF = ASF_WMV_WMA;
    public static final ContainerFormat MPEG2_VIDEO = M2V;
    public static final ContainerFormat MPEG_VIDEO = M2V;
    public static final ContainerFormat M4A = MP4;
    public static final ContainerFormat M4V = MP4;
    public static final ContainerFormat REDCODE = R3D;
    public static final ContainerFormat TARGA = TGA;
    public static final ContainerFormat PHOTOSHOP = PSD;
    public static final ContainerFormat SONY_ARW = ARW;
    public static final ContainerFormat PANASONIC_RW2 = RW2;
    public static final ContainerFormat CANON_CR2 = CR2;
    public static final ContainerFormat ADOBE_RAW = DNG;
    public static final ContainerFormat HEIC = HEIF;
    public static final ContainerFormat MPEG4 = MP4;
    public static final ContainerFormat UNBRANDED = ISO_BASE;
    public static final ContainerFormat ORF = OLYMPUS_RAW;
    public static final ContainerFormat RAF = FUJI_RAW;
    /** XDCAM HD422 essence; reached by name only. */
    public static final ContainerFormat XDCAM422 = register("XDCAM422", "XDCAM HD422", null,
        null, typeSet(MediaType.AUDIO, MediaType.VIDEO, MediaType.DATA));

    /**
     * Like XDCAM422 and RAW_IMAGE, registered with null extensions, which the constructor turns
     * into an empty list, so only fromName or the name fallback in fromMimeType reaches it.
     */
    public static final ContainerFormat RAWVIDEO = register("RAWVIDEO", "Raw Video", null,
        null, typeSet(MediaType.VIDEO));
    /** Camera raw stills of makes without an entry of their own; reached by name only. */
    public static final ContainerFormat RAW_IMAGE = register("RAW", "Camera Raw Image", null,
        null, typeSet(MediaType.RASTER_IMAGE));
    /** ISO 14496-12: a file without a file-type box is read as brand mp41. */
    public static final ContainerFormat DEFAULT = MP4;

    /*
     * Names the code keeps for formats it does not show (the engine's XMP exclusions and sidecar
     * formats, the formats whose "encoder" tag is read). They are not registered, so no lookup
     * returns them and the sets that hold them match no probed file.
     */
    public static final ContainerFormat NO_XMP = new ContainerFormat("NO_XMP", "NO_XMP", null, null, typeSet());
    /**
     * typeSet() with no arguments yields an empty set, so supports is false for every media type
     * and hasIndexedType is false.
     */
    public static final ContainerFormat XMP_SIDECAR = new ContainerFormat("XMP_SIDECAR", "XMP_SIDECAR", null, null, typeSet());
    public static final ContainerFormat ENCODER_FORMAT_PRIMARY = new ContainerFormat("ENCODER_FORMAT_PRIMARY",
        "ENCODER_FORMAT_PRIMARY", null, null, typeSet());
    public static final ContainerFormat ENCODER_FORMAT_SECONDARY = new ContainerFormat("ENCODER_FORMAT_SECONDARY",
        "ENCODER_FORMAT_SECONDARY", null, null, typeSet());

    /**
     * Appends to the static registry. The registry field must stay declared above the first
     * constant: static initializers run top to bottom, and an uninitialized list would make the
     * first register call fail with a NullPointerException.
     */
    private static ContainerFormat register(String name, String description, ContainerFormat parent, List<String> extensions, Set<MediaType> types) {
        ContainerFormat cf = new ContainerFormat(name, description, parent, extensions, types);
        registry.add(cf);
        return cf;
    }

    /**
     * Wraps the given extensions in an unmodifiable list; a null array gives an empty list.
     */
    private static List<String> extensionList(String... ss) {
        return ss != null ? Collections.unmodifiableList(Arrays.asList(ss)) : Collections.<String>emptyList();
    }

    /**
     * Copies the types into a LinkedHashSet, dropping duplicates but keeping first-seen order,
     * then wraps it unmodifiable; no arguments give an empty set.
     */
    private static Set<MediaType> typeSet(MediaType... ss) {
        return ss != null ? Collections.unmodifiableSet(new LinkedHashSet<MediaType>(Arrays.asList(ss))) : Collections.<MediaType>emptySet();
    }

    /**
     * Name and description must be non-null; parent and extensions may be null.
     */
    private ContainerFormat(String name, String description, ContainerFormat parent, List<String> extensions, Set<MediaType> types) {
        Preconditions.checkNotNull(name);
        Preconditions.checkNotNull(description);
        this.name = name;
        this.description = description;
        this.parent = parent;
        // The extensions are copied into a new list, and null becomes an empty list, so lookups
        // can call contains without a null check.
        this.extensions = extensions != null ? new ArrayList<>(extensions) : Collections.<String> emptyList();
        // The type set is kept as passed; every constant here passes a typeSet result.
        this.types = types;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * For container brands, there is an ancestor.
     */
    public ContainerFormat getParent() {
        return parent;
    }

    public List<String> getExtensions() {
        return extensions;
    }

    /**
     * Returns all registered container formats
     *
     * @return unmodifiable view of the formats
     */
    public static List<ContainerFormat> getAll() {
        // A read-only view over the live registry, not a snapshot; the registry only grows during
        // class initialization.
        return Collections.unmodifiableList(registry);
    }

    /**
     * Find by name.
     *
     * @return null if none found
     */
    public static ContainerFormat fromName(String name) {
        // Matches the registered name exactly with equals, case included: "Mov" finds MOV, while
        // "MOV" and "mov" find nothing. A null name matches no format.
        return IterableUtils.find(registry, new NameMatcher(name));
    }

    /**
     * Find by fileName.
     *
     * @return null if the file has no extension or an unknown one
     */
    public static ContainerFormat fromFileName(String fileName) {
        Preconditions.checkNotNull(fileName, "fileName null");
        // Guava returns the text after the last dot in the file's name part. Example: "Clip.MTS"
        // gives "MTS", which fromExtension lowercases to mts and resolves to BDAV. A name without
        // a dot gives a value no format lists, so the lookup ends in null.
        String extension = com.google.common.io.Files.getFileExtension(fileName);
        if (extension != null) {
            return fromExtension(extension);
        }
        return null;
    }

    /**
     * Find by extension.
     *
     * @return null if no format has this extension
     */
    public static ContainerFormat fromExtension(String extension) {
        Preconditions.checkNotNull(extension, "extension null");
        // Every registered extension is lower case, so lowercasing the input makes the lookup
        // case-insensitive: "JPG" finds JPEG.
        extension = extension.toLowerCase();
        // Scans in registration order and returns the first format listing the extension, so if
        // two formats ever shared one, only the earlier would be found.
        for (ContainerFormat type : registry) {
            if (type.extensions.contains(extension)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Find by brand.
     *
     * @param brand
     *            brand such as qt, mqt or mp41; null is treated as quicktime
     * @return never null, ISO base format if the brand is not recognized
     */
    public static ContainerFormat fromBrand(String brand, String appBrand) {
        // A missing brand counts as MOV.
        if (brand == null) {
            return MOV;
        }
        // Trimmed first, so a padded brand such as "qt  " still matches "qt".
        brand = brand.trim();
        if (NamePredicates.anyOf("qt", "mqt").apply(brand)) {
            return MOV;
        }
        // Any of these brands maps to MP4, including the F4-style brands, so fromBrand never
        // returns the F4V constant.
        if (NamePredicates.anyOf("mp41", "mp42", "MSNV", "F4V", "F4A", "F4B", "F4P", "iso2", "isom", "M4A", "M4B", "M4P", "M4V", "M4VH", "M4VP", "mmp4", "NDAS",
                "NDSC", "NDSH", "NDSM", "NDSP", "NDSS", "NDXC", "NDXH", "NDXM", "NDXP", "NDXS", "avc1").apply(brand)) {
            return MP4;
        }
        // The 3g2 test must come before the 3g test, since every 3g2 brand also starts with 3g:
        // "3g2a" gives THREE_G2, and "3gp4" gives THREE_GP.
        if (brand.startsWith("3g2")) {
            return THREE_G2;
        }
        if (brand.startsWith("3g")) {
            return THREE_GP;
        }
        // Any other brand, for example "mjp2", falls back to ISO_BASE rather than null, so MJ2 is
        // never reached by brand.
        return ISO_BASE;
    }

    public Set<MediaType> getTypes() {
        return types;
    }

    public boolean supports(MediaType t) {
        return types.contains(t);
    }

    /** Picture containers carry container keywords. */
    public boolean supportsKeywords() {
        // True exactly when the format lists RASTER_IMAGE, which holds for the still image formats
        // and for none of the video or audio ones here.
        return supports(MediaType.RASTER_IMAGE);
    }

    /**
     * Whether any of the supported media types is compressed.
     */
    public boolean hasIndexedType() {
        // True when at least one listed type reports hasPlanes() through StreamTypeMatcher.
        return IterableUtils.any(types, new StreamTypeMatcher(this));
    }

    public static ContainerFormat parse(String name) {
        // Unlike fromName, this rejects null with an IllegalArgumentException; an unknown name
        // still gives null.
        Preconditions.checkArgument(name != null, "cannot parse null as a container format");
        return fromName(name);
    }

    /** Same as fromBrand, for a major brand and the compatible brands. */
    public static ContainerFormat of(String brand, String compatibleBrands) {
        return fromBrand(brand, compatibleBrands);
    }

    /** Same as fromName. */
    public static ContainerFormat forName(String name) {
        return fromName(name);
    }

    /** Same as fromExtension. */
    public static ContainerFormat forExtension(String extension) {
        return fromExtension(extension);
    }

    /** Same as fromFileName, for a path. */
    public static ContainerFormat forPath(String path) {
        return fromFileName(path);
    }

    /**
     * The format of a MIME type such as "image/jpeg": its subtype (without an "x-" prefix) as an
     * extension, else as a format name, ignoring case; null if none matches.
     */
    public static ContainerFormat fromMimeType(String mimeType) {
        Preconditions.checkNotNull(mimeType, "mimeType null");
        // Takes everything after the first slash, lowercased; a string with no slash is used
        // whole, since indexOf gives -1 and substring(0) keeps it all.
        String subtype = mimeType.substring(mimeType.indexOf('/') + 1).toLowerCase();
        // Drops a leading x-, so "image/x-tga" is looked up as tga.
        if (subtype.startsWith("x-")) {
            subtype = subtype.substring(2);
        }
        // Extension lookup comes first: "image/jpeg" gives JPEG, and "video/mp4" gives MP4.
        ContainerFormat format = fromExtension(subtype);
        if (format == null) {
            // Name fallback, ignoring case: "image/x-raw" finds no raw extension but matches the
            // name RAW, giving RAW_IMAGE. "video/quicktime" matches neither, since MOV is named
            // Mov, and returns null.
            for (ContainerFormat f : registry) {
                if (f.getName().equalsIgnoreCase(subtype)) {
                    return f;
                }
            }
        }
        return format;
    }

    /** Same as getAll. */
    public static List<ContainerFormat> all() {
        return getAll();
    }

    /** Same as fromBrand. */
    public static ContainerFormat fromBrands(String brand, String appBrand) {
        return fromBrand(brand, appBrand);
    }

    /** Same as fromExtension. */
    public static ContainerFormat findByExtension(String extension) {
        return fromExtension(extension);
    }

    /**
     * The names a muxer of this format goes by: its file extensions, most common first.
     */
    public List<String> getAliases() {
        // Returns the extension list itself, for example ogg and oga for OGG.
        return extensions;
    }

    /**
     * getTypes in the media.av types that the newer callers compare with.
     */
    public Set<de.lanteno.media.av.MediaType> getMediaTypes() {
        // Builds a new set on each call, in the order of types.
        Set<de.lanteno.media.av.MediaType> result = new LinkedHashSet<>();
        for (MediaType t : types) {
            // Each type is looked up in the other MediaType through valueOf under the same
            // constant name, so AUDIO maps to AUDIO.
            result.add(de.lanteno.media.av.MediaType.valueOf(t.name()));
        }
        return result;
    }

    @Override
    public String toString() {
        // Prints the registered name, such as ASF/WMV/WMA, which fromName accepts back.
        return name;
    }
}
