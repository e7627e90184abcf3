package de.lanteno.media.components.format;

import com.google.common.collect.Lists;

import de.lanteno.content.Folder;
import de.lanteno.media.components.format.atomos.AtomosFormat;
import de.lanteno.media.components.format.c300.C300Format;
import de.lanteno.media.components.format.imf.ImfFormat;
import de.lanteno.media.components.format.opatom.OpAtomFormat;
import de.lanteno.media.components.p2.P2Format;
import de.lanteno.media.components.format.r3d.R3dMediaType;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Describes a media format by its folder layout and accepted file extensions.
 * Created formats are kept in a registry by name.
 * 
 */
public abstract class MediaFormat {

    /**
     * Keeps insertion order. Registering an existing name replaces the earlier format.
     */
    public final static Map<String, MediaFormat> REGISTRY = new LinkedHashMap<>();
    /**
     * Largest folder depth of any registered format; register only ever raises it.
     */
    public static int maxDepth = 0;

    public static final String XDCAM_EX_NAME    = "XDCAM_EX";
    public static final String XDCAM_HD_NAME    = "XDCAM_HD";
    public static final String AVCHD_NAME       = "AVCHD";
    public static final String DIGICAM_NAME     = "DIGICAM";
    public static final String ZOOM_H4N_NAME    = "ZOOM_H4N";
    public static final String PANASONIC_P2_NAME = "PANASONIC_P2";
    public static final String C300_NAME        = "C300";
    public static final String IMF_NAME         = "IMF";
    public static final String R3D_NAME         = "R3D";
    public static final String OP_ATOM_NAME     = "OP_ATOM";
    public static final String ATOMOS_NAME      = "ATOMOS";

    public final static List<String> MXF_MP4_EXTENSIONS = Lists.newArrayList("mxf", "mp4");
    public final static List<String> RAW_FORMAT_NAMES   = Lists.newArrayList(R3D_NAME, OP_ATOM_NAME);
    
    // statisch registrierte Formate
    public static MediaFormat XDCAM_EX_FORMAT;
    public static MediaFormat XDCAM_HD_FORMAT;
    public static MediaFormat AVCHD_FORMAT;
    public static MediaFormat DIGICAM_FORMAT;
    public static MediaFormat ZOOM_H4N_FORMAT;
    public static MediaFormat PANASONIC_P2_FORMAT;
    public static MediaFormat C300_FORMAT;
    public static MediaFormat IMF_FORMAT;
    public static MediaFormat R3D_FORMAT;
    public static MediaFormat OP_ATOM_FORMAT;
    public static MediaFormat ATOMOS_FORMAT;

    /**
     * Assigns the static format fields, which stay null until this runs. Each FolderFormat.create
     * call also registers its format.
     */
    public static void registerAll(DescriptiveMetadataStore sxmpStore) {
        // "BPAV/CLPR" counts as depth 2 toward maxDepth.
        XDCAM_EX_FORMAT     = FolderFormat.create(XDCAM_EX_NAME,
                Lists.newArrayList("BPAV/CLPR"), MXF_MP4_EXTENSIONS);
        XDCAM_HD_FORMAT     = FolderFormat.create(XDCAM_HD_NAME,
                Lists.newArrayList("Clip", "General", "Edit", "Sub"), MXF_MP4_EXTENSIONS);
        AVCHD_FORMAT        = FolderFormat.create(AVCHD_NAME,
                Lists.newArrayList("PRIVATE/AVCHD/BDMV/STREAM"), Lists.newArrayList("mts", "m2ts"));
        DIGICAM_FORMAT      = FolderFormat.create(DIGICAM_NAME,
                Lists.newArrayList("DCIM"), Lists.newArrayList("jpg", "jpeg", "mp4", "mov", "avi"));
        ZOOM_H4N_FORMAT     = FolderFormat.create(ZOOM_H4N_NAME,
                Lists.newArrayList("4CH", "MISC", "MTR", "STEREO"), Lists.newArrayList("wav", "mp3"));
        PANASONIC_P2_FORMAT = P2Format.getInstance();
        C300_FORMAT         = C300Format.getInstance();
        IMF_FORMAT          = ImfFormat.getInstance();
        R3D_FORMAT          = R3dMediaType.getInstance();
        OP_ATOM_FORMAT      = OpAtomFormat.getInstance();
        ATOMOS_FORMAT       = AtomosFormat.getInstance(sxmpStore);
    }
    
    protected final String name;
    /**
     * Null means every extension is accepted.
     */
    protected List<String> mediaExtensions;

    protected MediaFormat(String name) {
        this(name, null);
    }

    protected MediaFormat(String name, List<String> mediaExtensions) {
        this.name = name;
        this.mediaExtensions = mediaExtensions;
    }

    /**
     * Registers a format under its name and raises the global maximum depth if needed.
     * 
     * @param formatName
     * @param type 
     * @param maxDepth 
     */
    protected static void register(String formatName, MediaFormat type, int maxDepth) {
        // Re-registering a name replaces the entry, but maxDepth keeps the higher of the old and
        // new depths.
        REGISTRY.put(formatName, type);
        if (maxDepth > MediaFormat.maxDepth) {
            MediaFormat.maxDepth = maxDepth;
        }
    }
    
    /**
     * Null when the layout does not match; detectAll drops those results.
     */
    public MediaHandler detect(Folder root) {
        return matchesLayout(root) ? createHandler(root) : null;
    }
    
    public static Set<MediaHandler> detectAll(Folder root) {
        return detectAll(root, null);
    }
    
    /**
     * Erzeuge eine Liste mit Medienhandlern (Lister) für alle Formate, die eine
     * Struktur erkannt haben.
     * 
     * @param root
     * @param mediaFormatTypes
     */
    public static Set<MediaHandler> detectAll(Folder root, List<MediaFormat> mediaFormatTypes) {
        // A non-null list replaces the registry completely; an empty list yields an empty set.
        Collection<MediaFormat> m = REGISTRY.values();
        if (mediaFormatTypes != null) {
            m = mediaFormatTypes;
        }
        // Collected into a Set, so the order of formats is not kept in the result.
        return m.stream().map(t -> t.detect(root)).filter(Objects::nonNull).collect(Collectors.toSet());
    }

    public abstract MediaHandler createHandler(Folder root);
    
    /**
     * Checks from the outside using a Format instance if a folder complies
     * to its rules.
     * 
     * @param x a folder potentially matching
     * @return true if x fits this format
     */
    protected abstract boolean matchesLayout(Folder x);
    
    /**
     * Get formats human readable identifier.
     */
    public String getName() {
        return name;
    }
    
    public boolean isRaw() { 
        return false;
    }
    
    /**
     * Get formats specific serializer, default to an minimal implementation, basically 
     * recording only the type information.
     * 
     * @return a suitable XML serializer
     */
    public Serializer getSerializer() {
        // Returns a new serializer on each call; it records only the format name.
        return new FolderContainerSerializer();
    }
    
    /**
     * Should be overwritten for extension restricted formats.
     * 
     * @param fileExtension
     */
    public boolean acceptsExtension(String fileExtension) {
        boolean typeMatch = mediaExtensions == null;
        if (!typeMatch) {
            // Compared case-insensitively, so "MXF" matches "mxf". An empty list accepts nothing.
            typeMatch = mediaExtensions.stream().anyMatch(extension -> extension.equalsIgnoreCase(fileExtension));
        }
        return typeMatch;
    }

    /**
     * Simple meta-format checks that are able to decide if the detected format requires multiple files to form a
     * shot or if a single one suffices.
     */
    public boolean isSingleFile() {
        return false;
    }
}
