/*
 * Relates index folders to filesystem locations for display. A Folder is turned into an absolute
 * path through IndexStore and compared with the user's home directory. Otherwise it is classified
 * by the StorageInfo that the MediaInfoProvider reports for its drive. The reverse direction
 * resolves an absolute File back to a Folder in its drive's resource tree. Null folders give null
 * from the path and kind lookups, and getFolderStatus requires non-null arguments.
 */
package de.lanteno.mediatool.util;

import com.google.common.base.Preconditions;

import de.lanteno.base.LineSeparators;
import de.lanteno.media.components.storage.FileNames;
import de.lanteno.media.components.storage.MediaInfoProvider;
import de.lanteno.media.components.storage.StorageInfo;
import de.lanteno.mediatool.Resources;
import de.lanteno.os.Platform;
import de.lanteno.content.FsNode;

import de.lanteno.content.Folder;
import de.lanteno.resource.ResourceTree;
import de.lanteno.resource.local.IndexStore;
import de.lanteno.swing.locations.LocationKind;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.annotation.Nonnull;

import lombok.SneakyThrows;

public final class FileLocations {

    /**
     * Home directory from the user.home property, read once when the class loads and used by every
     * home comparison below.
     */
    private static final Path userHome;

    static {
        userHome = Paths.get(System.getProperty("user.home"));
    }

    public static Path toDisplayPath(Folder f) {
        if (f == null) return null;
        Path candidate = IndexStore.toFile(f).getAbsoluteFile().toPath();
        if (candidate.startsWith(userHome)) {
            // Relativizing against home's parent keeps the home folder's own name: with home
            // /home/me, the folder /home/me/Movies gives me/Movies. Path.startsWith compares whole
            // name elements, so /home/meow is not under /home/me.
            return userHome.getParent().relativize(candidate);
        } else if (Platform.isMac() && candidate.startsWith("/Volumes")) {
            // subpath(1, count) drops the root and the leading Volumes element, so
            // /Volumes/Disk/Clips shows as Disk/Clips.
            return candidate.subpath(1, candidate.getNameCount());
        } else {
            return candidate;
        }
    }

    /**
     * Any folder inside the home directory, including home itself, counts as HOME before storage
     * info is asked for.
     */
    public static LocationKind getLocationKind(MediaInfoProvider provider, Folder f) {
        if (f == null) return null;
        Path path = IndexStore.toFile(f).getAbsoluteFile().toPath();
        if (path.startsWith(userHome)) {
            return LocationKind.HOME;
        } else {
            StorageInfo info = provider.getStorageInfo((FsNode) f);
            if (info == null) {
                // A folder without storage info is treated as removable, the same result as a
                // drive that is neither internal nor a network device.
                return LocationKind.REMOVABLE_DEVICE;
            }
            if (info.isInternalDrive()) {
                return LocationKind.INTERNAL_DRIVE;
            } else if (info.isNetworkDevice()) {
                return LocationKind.NETWORK_DEVICE;
            } else {
                // On all other cases declare the drive as removable
                return LocationKind.REMOVABLE_DEVICE;
            }
        }
    }

    /**
     * Unlike getLocationKind, only the home directory itself is HOME. A drive kind is returned
     * only for the root folder of a tree, and every other folder, or one without storage info, is
     * FOLDER.
     */
    public static LocationKind getFolderKind(MediaInfoProvider provider, Folder d) {
        if (d == null) return null;
        Path path = IndexStore.toFile(d).getAbsoluteFile().toPath();
        if (path.equals(userHome)) {
            return LocationKind.HOME;
        } else {
            StorageInfo info = provider.getStorageInfo((FsNode) d);
            if (info == null) {
                return LocationKind.FOLDER;
            }
            if (!d.equals(info.getTree().getRoot())) {
                return LocationKind.FOLDER;
            }
            if (info.isInternalDrive()) {
                return LocationKind.INTERNAL_DRIVE;
            } else if (info.isNetworkDevice()) {
                return LocationKind.NETWORK_DEVICE;
            } else {
                return LocationKind.REMOVABLE_DEVICE;
            }
        }
    }

    /**
     * The drive root gives its display name wrapped in HTML bold tags. Any other folder gives a
     * resource-formatted message built from the folder's URI text, with the slash prefix and
     * suffix stripped, and the drive name.
     */
    public static String getFolderStatus(@Nonnull MediaInfoProvider provider, @Nonnull Folder d) {
        StorageInfo info = provider.getStorageInfo((FsNode) d);
        // The name comes from the tree root's path, so both branches name the drive rather than d.
        String driveName = FileNames.displayName(new File(info.getTree().getRoot().getPath()));
        String text;
        if (info.getTree().getRoot().equals(d)) {
            text = String.format("<b>%s</b>", driveName);
        } else {
            text = Resources.formatText(
                    "OffloadingDialog.StatusMessage.FolderInfo",
                    LineSeparators.stripSuffix(LineSeparators.stripPrefix(d.getUri().toString(), "/"), "/"),
                    driveName);
        }
        return text;
    }

    @SneakyThrows
    public static Folder findFolder(MediaInfoProvider provider, File file) {
        // A relative file is rejected with IllegalStateException before any storage lookup.
        Preconditions.checkState(file.isAbsolute(), "File is not absolute, cannot find folder");
        StorageInfo storage = provider.getStorageInfo(file);
        ResourceTree drive = storage.getTree();
        if (Files.isSameFile(file.toPath(), Paths.get(storage.getRootPath()))) {
            return drive.getRoot();
        }
        // The located node is cast to Folder, so callers pass directories.
        return (Folder) drive.locate(file.toURI());
    }

    /**
     * Falls back to the last name element when toFile or FileNames throws, or to the whole path
     * string when there are no elements; for example, the root / yields "/". toFile throws
     * UnsupportedOperationException for paths that are not on the default filesystem.
     */
    public static String getDisplayName(Path path) {
        String name;
        try {
            File file = path.toFile();
            name = FileNames.displayName(file);
        } catch (Exception e) {
            if (path.getNameCount() > 0) {
                name = path.getName(path.getNameCount() - 1).toString();
            } else {
                name = path.toString();
            }
        }
        return name;
    }

}
