package de.lanteno.media.components.metadata;

import de.lanteno.content.Folder;
import de.lanteno.content.FsPath;
import de.lanteno.content.RegularFile;
import de.lanteno.media.components.index.MountPath;

import java.util.ArrayList;
import java.util.List;

/**
 * Where the descriptive metadata file of a media item lies, for each storage mode of
 * DescriptiveMetadataStore.
 */
public final class SidecarLocators {

    /** Same as DescriptiveMetadataStore's METADATA_FILE_NAME, which MetadataItemScanner also matches. */
    private static final String METADATA_FILE_NAME = "descriptive-metadata.xml";

    private static final String METADATA_EXTENSION = "lpmd";

    /** Hidden store folder beside the items, as for the pre-assignments. */
    private static final String STORE_FOLDER = ".LP_Store";

    /**
     * Finds the metadata file of the item with the given id.
     */
    public interface Locator {
        RegularFile locate(MountPath id);
    }

    private SidecarLocators() {
    }

    /**
     * The item's mount name and path below the given folder, then descriptive-metadata.xml; for
     * example clips/a.mov on mount X gives folder/X/clips/a.mov/descriptive-metadata.xml.
     */
    public static Locator inFolder(Folder folder) {
        return id -> {
            List<String> segments = new ArrayList<>();
            segments.add(id.getMountName());
            segmentsOf(id).forEach(segments::add);
            segments.add(METADATA_FILE_NAME);
            return folder.resolveFile(segments.toArray(new String[0]));
        };
    }

    /**
     * Beside the item with the extension appended, for example clips/a.mov gives clips/a.mov.lpmd.
     */
    public static Locator besideItem() {
        return id -> parentOf(id).resolveFile(segmentsOf(id).getFileName() + "." + METADATA_EXTENSION);
    }

    /**
     * In the hidden store folder beside the item, for example clips/a.mov gives
     * clips/.LP_Store/a.mov.lpmd.
     */
    public static Locator inStore() {
        return id -> parentOf(id).resolveFolder(STORE_FOLDER)
                .resolveFile(segmentsOf(id).getFileName() + "." + METADATA_EXTENSION);
    }

    private static FsPath segmentsOf(MountPath id) {
        List<String> segments = new ArrayList<>();
        for (String segment : id.getPath().split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        return FsPath.of(segments.toArray(new String[0]));
    }

    private static Folder parentOf(MountPath id) {
        FsPath parent = segmentsOf(id).getParent();
        Folder root = id.getMountPoint().getLocation().getRoot();
        return parent == null ? root : root.resolveFolderPath(parent);
    }
}
