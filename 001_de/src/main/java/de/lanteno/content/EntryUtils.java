package de.lanteno.content;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers on file system entries.
 */
public final class EntryUtils {

    private EntryUtils() {
    }

    /**
     * The path of the entry below the given root folder, e.g. /a/b/c.mov below /a gives b/c.mov;
     * the root itself gives ".".
     */
    public static FsPath relativePath(FsNode entry, Folder root) {
        FsPath path = entry.getPath();
        FsPath rootPath = root.getPath();
        List<String> segments = new ArrayList<>();
        path.forEach(segments::add);
        List<String> rootSegments = new ArrayList<>();
        rootPath.forEach(rootSegments::add);
        Preconditions.checkArgument(segments.size() >= rootSegments.size()
                && segments.subList(0, rootSegments.size()).equals(rootSegments), "%s is not below %s", path, rootPath);
        if (segments.size() == rootSegments.size()) {
            return FsPath.of(FsPath.CURRENT_DIR);
        }
        return FsPath.of(segments.subList(rootSegments.size(), segments.size()).toArray(new String[0]));
    }

    /**
     * The entry's path, the id that resource events carry.
     */
    public static Function<FsNode, FsPath> idFunction() {
        return FsNode::getPath;
    }

    /**
     * All entries below the folder that match the predicate; folders that do not match are not
     * searched.
     */
    public static List<FsNode> findAll(Folder root, Predicate<? super FsNode> predicate) {
        List<FsNode> result = new ArrayList<>();
        collect(root, predicate, result);
        return result;
    }

    private static void collect(Folder folder, Predicate<? super FsNode> predicate, List<FsNode> result) {
        try (Listing<FsNode> entries = folder.listEntries()) {
            for (FsNode entry : entries) {
                if (predicate.apply(entry)) {
                    result.add(entry);
                    if (entry.isDirectory()) {
                        collect(FsNode.toDirectory(entry), predicate, result);
                    }
                }
            }
        }
    }

    /**
     * The entries of the item's folder view without meta files: hidden entries, such as .DS_Store
     * or ._ resource forks.
     */
    public static List<FsNode> filterMetaFiles(FsNode item) {
        List<FsNode> result = new ArrayList<>();
        try (Listing<FsNode> entries = FsNode.toDirectory(item).listEntries()) {
            for (FsNode entry : entries) {
                if (!entry.isHidden() && !entry.getName().startsWith(".")) {
                    result.add(entry);
                }
            }
        }
        return result;
    }

    /**
     * Whether the folder lies on a local file system (a file: URI).
     */
    public static boolean isLocalFolder(Folder folder) {
        return "file".equalsIgnoreCase(folder.toUri().getScheme());
    }
}
