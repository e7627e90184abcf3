/*
 * Format recognised by a fixed set of relative folder paths that must all exist under a candidate
 * root. create builds the format and registers it with the depth of its deepest path; each
 * detected root becomes a FolderFormatContainer.
 */
package de.lanteno.media.components.folders;

import de.lanteno.content.Folder;

import java.util.List;

public class NamedFolderFormat extends MediaFormat {
    private final List<String> folderNames;

    protected NamedFolderFormat(String name, List<String> folderNames, List<String> extensions) {
        super(name, extensions);
        this.folderNames = folderNames;
    }

    public static MediaFormat create(String name, List<String> folderNames, List<String> extensions) {
        NamedFolderFormat format = new NamedFolderFormat(name, folderNames, extensions);
        register(name, format, maxPathDepth(folderNames));
        return format;
    }

    public static MediaFormat create(String name, List<String> folderNames) {
        return create(name, folderNames, null);
    }

    /**
     * Depth is the number of segments after splitting on "/"; for example ["BPAV/CLPR", "DCIM"]
     * gives max(2, 1) = 2, and an empty list gives 0.
     */
    protected static int maxPathDepth(List<String> names) {
        return names.stream().map(s -> s.split("/").length)
                .max(Integer::compareTo)
                .orElse(0);
    }

    @Override
    public MediaContainer newFolder(Folder root) {
        return new FolderFormatContainer(root, this);
    }

    @Override
    protected boolean detect(Folder folder) {
        // allMatch is true for an empty list of names, so such a format would accept every folder.
        return folderNames.stream().allMatch(n -> folder.resolveFolder(n).exists());
    }

    public List<String> getFolderNames() {
        return folderNames;
    }
}
