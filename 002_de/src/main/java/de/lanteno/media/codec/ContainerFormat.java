package de.lanteno.media.codec;

import com.google.common.base.Preconditions;

import de.lanteno.base.PredicateFactory;
import de.lanteno.collect.IterableUtils;
import de.lanteno.files.FileUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Registry of known container formats. Each is one fixed instance made at class load, and every
 * lookup below returns those same instances.
 */
public class ContainerFormat {

    private final String name;
    private final String description;
    private final ContainerFormat parent;
    private final List<String> extensions;
    private final Set<MediaType> types;

    // All registered formats, in registration order
    private static List<ContainerFormat> registry = new ArrayList<>();

    // Transport stream
    public static final ContainerFormat M2TS = register("M2TS", "MPEG 2 Transport Stream", null,
        extensionList("ts"), typeSet(MediaType.AUDIO, MediaType.VIDEO, MediaType.SUBTITLE));
    /**
     * BDAV must stay below its parent M2TS. The "ts" extension still maps only to M2TS.
     */
    public static final ContainerFormat BDAV = register("BDAV", "Blu-Ray Disc MPEG Transport Stream", M2TS,
        extensionList("mts", "m2ts"), typeSet(MediaType.AUDIO, MediaType.VIDEO, MediaType.SUBTITLE));

    public static final ContainerFormat DV = register("DV", "DV Digital Video", null,
        extensionList("dv"), typeSet(MediaType.AUDIO, MediaType.VIDEO));

    /**
     * Has no extensions, so fromExtension and fromFileName never return it. It is reached only
     * through fromBrand or fromName("ISO-Base").
     */
    public static final ContainerFormat ISO_BASE = register("ISO-Base", "ISO Base Media File Format", null,
        null, typeSet(MediaType.AUDIO, MediaType.VIDEO, MediaType.SUBTITLE, MediaType.ATTACHMENT, MediaType.DATA));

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

    public static final ContainerFormat MP4 = register("MP4", "MPEG-4 Part 12", ISO_BASE,
        extensionList("mp4", "m4a", "m4r", "m4v"), typeSet(MediaType.AUDIO, MediaType.VIDEO, MediaType.SUBTITLE, MediaType.ATTACHMENT, MediaType.DATA));

    public static final ContainerFormat AVI = register("AVI", "Audio Video Interleaved", null,
        extensionList("avi"), typeSet(MediaType.AUDIO, MediaType.VIDEO, MediaType.SUBTITLE));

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

    public static final ContainerFormat ASF_WMV_WMA = register("ASF/WMV/WMA", "Active Systems Format", null,
        extensionList("wmv", "asf", "wma"), typeSet(MediaType.AUDIO, MediaType.VIDEO, MediaType.SUBTITLE, MediaType.ATTACHMENT, MediaType.DATA));

    public static final ContainerFormat M2V = register("M2V", "MPEG-2 Video", null,
        extensionList("m2v"), typeSet(MediaType.VIDEO));

    public static final ContainerFormat FLV = register("FLV", "Flash Video", null,
        extensionList("flv"), typeSet(MediaType.AUDIO, MediaType.VIDEO, MediaType.SUBTITLE, MediaType.ATTACHMENT, MediaType.DATA));

    /**
     * Called from the static field initializers, which run in textual order. The registry is
     * declared above them so that it already exists here. A parent such as M2TS must be declared
     * before a child such as BDAV, or the child would get null.
     */
    private static ContainerFormat register(String name, String description, ContainerFormat parent, List<String> extensions, Set<MediaType> types) {
        ContainerFormat cf = new ContainerFormat(name, description, parent, extensions, types);
        registry.add(cf);
        return cf;
    }

    /**
     * Varargs arrive as an array, so the null branch runs only when a caller passes null
     * explicitly. Entries must be lower case because fromExtension lower-cases the query.
     */
    private static List<String> extensionList(String... ss) {
        return ss != null ? Collections.unmodifiableList(Arrays.asList(ss)) : Collections.<String>emptyList();
    }

    /**
     * LinkedHashSet keeps the listed order for getTypes and drops duplicate entries.
     */
    private static Set<MediaType> typeSet(MediaType... ss) {
        return ss != null ? Collections.unmodifiableSet(new LinkedHashSet<MediaType>(Arrays.asList(ss))) : Collections.<MediaType>emptySet();
    }

    private ContainerFormat(String name, String description, ContainerFormat parent, List<String> extensions, Set<MediaType> types) {
        Preconditions.checkNotNull(name);
        Preconditions.checkNotNull(description);
        this.name = name;
        this.description = description;
        this.parent = parent;
        // Copied, so later changes to the list passed in do not alter lookups. The types set is
        // kept as given.
        this.extensions = extensions != null ? new ArrayList<>(extensions) : Collections.<String> emptyList();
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
        // Null for top-level formats. BDAV and the ISO-based MP4, 3GP, 3G2 and MJ2 have a parent.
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
        // A read-only view over the live registry, in registration order.
        return Collections.unmodifiableList(registry);
    }

    /**
     * Find by name.
     *
     * @return null if none found
     */
    public static ContainerFormat fromName(String name) {
        // Exact, case-sensitive match on the registered name, such as "ISO-Base" or "Mov".
        return IterableUtils.find(registry, new NameMatcher(name));
    }

    /**
     * Find by fileName.
     *
     * @return null if the file has no extension or an unknown one
     */
    public static ContainerFormat fromFileName(String fileName) {
        Preconditions.checkNotNull(fileName, "fileName null");
        String extension = FileUtils.extension(fileName);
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
        // Lower-cased so that "MP4" and "mp4" both match the lower-case stored extensions.
        extension = extension.toLowerCase();
        // If two formats ever share an extension, the first registered one wins, so declaration
        // order sets priority.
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
        if (brand == null) {
            return MOV;
        }
        // Brands such as "qt  " carry padding spaces, which are removed before matching.
        brand = brand.trim();
        if (PredicateFactory.anyOf("qt", "mqt").apply(brand)) {
            return MOV;
        }
        if (PredicateFactory.anyOf("mp41", "mp42", "MSNV", "F4V", "F4A", "F4B", "F4P", "iso2", "isom", "M4A", "M4B", "M4P", "M4V", "M4VH", "M4VP", "mmp4", "NDAS",
                "NDSC", "NDSH", "NDSM", "NDSP", "NDSS", "NDXC", "NDXH", "NDXM", "NDXP", "NDXS", "avc1").apply(brand)) {
            return MP4;
        }
        // Must be tested before the "3g" prefix, since every "3g2" brand also starts with "3g".
        // Swapping the two tests would send 3GPP2 brands to THREE_GP.
        if (brand.startsWith("3g2")) {
            return THREE_G2;
        }
        if (brand.startsWith("3g")) {
            return THREE_GP;
        }
        // Unrecognized brands fall back to ISO_BASE, so the result is never null.
        return ISO_BASE;
    }

    public Set<MediaType> getTypes() {
        return types;
    }

    public boolean supports(MediaType t) {
        return types.contains(t);
    }

    /**
     * Whether any of the supported media types is compressed.
     */
    public boolean hasIndexedType() {
        // True when any listed type is compressed. MediaType.isCompressed alone decides which
        // types count.
        return IterableUtils.contains(types, new StreamTypeMatcher(this));
    }

    public static ContainerFormat parse(String name) {
        // Null is rejected with IllegalArgumentException, unlike fromName. An unknown name still
        // returns null.
        Preconditions.checkArgument(name != null, "cannot parse null as a container format");
        ContainerFormat f = fromName(name);
        return f;
    }

    @Override
    public String toString() {
        // Returns the short name, which fromName and parse accept back.
        return name;
    }
}
