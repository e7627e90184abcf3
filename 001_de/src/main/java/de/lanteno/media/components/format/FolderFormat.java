/*
 * Format recognized when each of its relative folder paths exists under a candidate root; create
 * builds it and registers it in MediaFormat.REGISTRY together with its deepest path.
 */
package de.lanteno.media.components.format;

import de.lanteno.content.Folder;

import java.util.List;

public class FolderFormat extends MediaFormat {

    private final List<String> folders;

    protected FolderFormat(String name, List<String> folders, List<String> mediaExtensions) {
        super(name, mediaExtensions);
        this.folders = folders;
    }
    
    public static MediaFormat create(String name, List<String> folders, List<String> mediaExtensions) {
        FolderFormat format = new FolderFormat(name, folders, mediaExtensions);
        MediaFormat.register(name, format, maxDepth(folders));
        return format;
    }
    
    public static MediaFormat create(String name, List<String> folders) {
        // A null extension list makes acceptsExtension accept every extension.
        return create(name, folders, null);
    }
    
    /**
     * Depth is the number of "/"-separated segments, e.g. "PRIVATE/AVCHD/BDMV/STREAM" gives 4 and
     * "DCIM" gives 1; an empty list gives 0.
     */
    protected static int maxDepth(List<String> folders) {
        return folders.stream().map(f -> f.split("/").length).max(Integer::compareTo).orElse(0);
    }

    @Override
    protected boolean matchesLayout(Folder x) {
        // An empty folder list matches any root.
        return folders.stream().allMatch((t) -> x.resolveFolder(t).exists());
    }

    @Override
    public MediaHandler createHandler(Folder root) {
        return new FlatFolderHandler(root, this);
    }
    
    public List<String> getFolders() {
        return folders;
    }
}
