/*
 * Keeps a static, insertion-ordered registry of media formats and detects which of them a folder
 * contains. registerFormats builds the named-folder formats, whose create calls add them to the
 * registry, and fetches the singleton handlers for the more complex formats. FORMATS and maxDepth
 * are static state shared by every caller. findContainers runs each format's detect on a folder
 * and wraps every hit through newFolder.
 */
package de.lanteno.media.components.folders;

import com.google.common.collect.Lists;

import de.lanteno.content.Folder;
import de.lanteno.media.components.folders.atomos.AtomosFolder;
import de.lanteno.media.components.folders.c300.C300Folder;
import de.lanteno.media.components.folders.imf.ImfFormat;
import de.lanteno.media.components.opatom.OpAtomHandler;
import de.lanteno.media.components.p2.P2Handler;
import de.lanteno.media.components.folders.r3d.R3dMedia;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Class maintaining a map of all known formats. You get an instance of either
 * {@link NamedFolderFormat} or one of the more complex types to register a new format.
 */
public abstract class MediaFormat {
    /**
     * Keyed by format name; registering an existing name replaces its value but keeps the entry's
     * original position.
     */
    public static final Map<String, MediaFormat> FORMATS = new LinkedHashMap<>();
    /**
     * Largest depth passed to register; register only ever raises it, starting from 0.
     */
    public static int maxDepth = 0;

    public static final String XDCAM_EX_NAME = "XDCAM_EX";
    public static final String XDCAM_HD_NAME = "XDCAM_HD";
    public static final String AVCHD_NAME = "AVCHD";
    public static final String DIGICAM_NAME = "DIGICAM";
    public static final String ZOOM_H4N_NAME = "ZOOM_H4N";

    public static final String PANASONIC_P2_NAME = "PANASONIC_P2";
    public static final String C300_NAME = "C300";
    public static final String IMF_NAME = "IMF";
    public static final String R3D_NAME = "R3D";
    public static final String OP_ATOM_NAME = "OP_ATOM";
    public static final String ATOMOS_NAME ="ATOMOS";

    public static final List<String> MXF_MP4_EXTENSIONS = Lists.newArrayList("mxf", "mp4");

    public static final List<String> ORDERED_FORMAT_NAMES = Lists.newArrayList(
            R3D_NAME,
            OP_ATOM_NAME
    );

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

    protected final String name;
    protected List<String> extensions;

    /**
     * Must run before the static format fields are read, since they stay null until then. Calling
     * it again creates new named formats and registers them under the same keys, replacing the
     * earlier entries.
     */
    public static void registerFormats(DescriptiveMetadataStore metadataManager) {
        // "BPAV/CLPR" has two segments, so this call alone raises maxDepth to 2.
        XDCAM_EX_FORMAT = NamedFolderFormat.create(XDCAM_EX_NAME,
                Lists.newArrayList("BPAV/CLPR"),
                MXF_MP4_EXTENSIONS);

        XDCAM_HD_FORMAT = NamedFolderFormat.create(XDCAM_HD_NAME,
                Lists.newArrayList("Clip", "General", "Edit", "Sub"),
                MXF_MP4_EXTENSIONS);

        AVCHD_FORMAT = NamedFolderFormat.create(AVCHD_NAME,
                Lists.newArrayList("PRIVATE/AVCHD/BDMV/STREAM"),
                Lists.newArrayList("mts", "m2ts"));

        DIGICAM_FORMAT = NamedFolderFormat.create(DIGICAM_NAME,
                Lists.newArrayList("DCIM"),
                Lists.newArrayList("jpg", "jpeg", "mp4", "mov", "avi"));

        ZOOM_H4N_FORMAT = NamedFolderFormat.create(ZOOM_H4N_NAME,
                Lists.newArrayList("4CH", "MISC", "MTR", "STEREO"),
                Lists.newArrayList("wav", "mp3"));

        PANASONIC_P2_FORMAT = P2Handler.getInstance();
        C300_FORMAT = C300Folder.getInstance();
        IMF_FORMAT = ImfFormat.getInstance();
        R3D_FORMAT = R3dMedia.getInstance();
        OP_ATOM_FORMAT = OpAtomHandler.getInstance();
        ATOMOS_FORMAT = AtomosFolder.getInstance(metadataManager);
    }

    protected MediaFormat(String name) {
        this(name, null);
    }

    protected MediaFormat(String name, List<String> extensions) {
        this.name = name;
        this.extensions = extensions;
    }

    /**
     * Stores the detector under the name and raises the shared maxDepth only when the new depth is
     * larger; registering depths 2 and then 1 leaves it at 2.
     */
    protected static void register(String name, MediaFormat folderTypeDetector, int maxDepth) {
        FORMATS.put(name, folderTypeDetector);
        if (maxDepth > MediaFormat.maxDepth) {
            MediaFormat.maxDepth = maxDepth;
        }
    }

    /**
     * Returns a newly built container for the folder when detect accepts it, else null.
     */
    public MediaContainer findContainer(Folder folder) {
        return detect(folder) ? newFolder(folder) : null;
    }

    public static Set<MediaContainer> findAllContainers(Folder folder) {
        return findContainers(folder, null);
    }

    /**
     * A null list scans every registered format in registration order, and an empty list yields an
     * empty set. Formats that find nothing return null, which is dropped before the hits are
     * collected into a Set.
     */
    public static Set<MediaContainer> findContainers(Folder folder, List<MediaFormat> formats) {
        Collection<MediaFormat> toScan = FORMATS.values();
        if (formats != null) {
            toScan = formats;
        }
        return toScan.stream()
                .map(f -> f.findContainer(folder))
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    public abstract MediaContainer newFolder(Folder root);

    protected abstract boolean detect(Folder root);

    public String getName() {
        return name;
    }

    public boolean isAbsolute() {
        return false;
    }

    /**
     * The default serializer writes only the format name; each call returns a new instance.
     */
    public ContainerSerializer getSerializer() {
        return new FolderContainerSerializer();
    }

    /**
     * Determines whether the extension shall be scanned by the format. Formats without
     * a list of extensions accept any extension.
     */
    public boolean acceptsExtension(String extension) {
        // The comparison ignores case, so "MXF" matches "mxf". A non-null but empty list accepts
        // no extension.
        return extensions == null || extensions.stream()
                .anyMatch(ext -> ext.equalsIgnoreCase(extension));
    }

    public boolean isOrdered() {
        return false;
    }
}
