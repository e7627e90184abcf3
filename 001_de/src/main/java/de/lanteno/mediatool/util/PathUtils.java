/*
 * Classifies and labels folders by where they sit: under the user's home, under the macOS /Volumes
 * mount root, or elsewhere. relativePath and locationType run the same ordered tests, home first,
 * and locationType counts every Windows folder outside home as a removable device.
 * rootLocationType gives the home or device kind only to a folder that is itself such a root.
 * statusText and resolveFolder map between folders and MountPointRegistry entries, and displayName
 * falls back to the path's own text when no display name can be found.
 */
package de.lanteno.mediatool.util;

import com.google.common.base.Preconditions;

import de.lanteno.base.LineSeparators;
import de.lanteno.content.Folder;
import de.lanteno.content.Volume;
import de.lanteno.file.FileUtils;
import de.lanteno.media.components.index.DisplayNames;
import de.lanteno.media.components.index.MountPoint;
import de.lanteno.media.components.index.MountPointRegistry;
import de.lanteno.mediatool.Resources;
import de.lanteno.process.Platform;
import de.lanteno.swing.icon.FileKind;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.annotation.Nonnull;

import lombok.SneakyThrows;

public final class PathUtils {

    /**
     * Read once, when the class loads, from the user.home system property.
     */
    private static final Path HOME_PATH = Paths.get(System.getProperty("user.home"));

    public static Path relativePath(Folder folder) {
        if (folder == null) {
            return null;
        }

        Path absoluteFolder = FileUtils.fromResource(folder).getAbsoluteFile().toPath();
        if (absoluteFolder.startsWith(HOME_PATH)) {
            // Relativizing against home's parent keeps the home folder's own name: with home
            // /home/user, /home/user/Movies becomes user/Movies.
            return HOME_PATH.getParent().relativize(absoluteFolder);
        } else if (Platform.isMac() && absoluteFolder.startsWith("/Volumes")) {
            // Drops only the Volumes element, so /Volumes/Disk/Clips becomes the relative path
            // Disk/Clips.
            return absoluteFolder.subpath(1, absoluteFolder.getNameCount());
        } else {
            return absoluteFolder;
        }
    }

    public static FileKind locationType(Folder folder) {
        if (folder == null) {
            return null;
        }

        Path absoluteFolder = FileUtils.fromResource(folder).getAbsoluteFile().toPath();
        if (absoluteFolder.startsWith(HOME_PATH)) {
            return FileKind.HOME;
        } else if (Platform.isMac()) {
            if (absoluteFolder.startsWith("/Volumes")) {
                return FileKind.REMOVABLE_DEVICE;
            }
        } else if (Platform.isWindows()) {
            return FileKind.REMOVABLE_DEVICE;
        }

        return FileKind.FOLDER;
    }

    public static FileKind rootLocationType(Folder folder) {
        if (folder == null) {
            return null;
        }

        Path errorFolderPath = FileUtils.fromResource(folder).getAbsoluteFile().toPath();
        if (HOME_PATH.equals(errorFolderPath)) {
            return FileKind.HOME;
        } else if (Platform.isMac() && errorFolderPath.getNameCount() == 2) {
            if (errorFolderPath.startsWith("/Volumes")) {
                return FileKind.REMOVABLE_DEVICE;
            }
        } else if (Platform.isWindows() && errorFolderPath.getNameCount() == 0) {
            return FileKind.REMOVABLE_DEVICE;
        }
        return FileKind.FOLDER;
    }

    public static String statusText(@Nonnull MountPointRegistry mountPointRegistry, @Nonnull Folder location) {
        MountPoint mountPoint = mountPointRegistry.findMountPointOf(location);
        String label = DisplayNames.displayNameOf(new File(mountPoint.getLocation().getRoot().toUri()));

        if (mountPoint.getLocation().getRoot().equals(location)) {
            return String.format("<b>%s</b>", label);
        } else {
            // Strips a leading and a trailing slash, so /clips/day1/ is shown as clips/day1.
            String path = LineSeparators.removeSuffix(LineSeparators.removePrefix(location.getPath().toString(), "/"), "/");

            return Resources.formatText("OffloadingDialog.StatusMessage.FolderInfo", path, label);
        }
    }

    @SneakyThrows
    public static Folder resolveFolder(MountPointRegistry mountPointRegistry, File folder) {
        Preconditions.checkState(folder.isAbsolute(), "File is not absolute, cannot find folder");

        MountPoint mountPoint = mountPointRegistry.findMountPoint(folder);

        Volume location = mountPoint.getLocation();
        // isSameFile compares the filesystem objects themselves, so the mount's own directory maps
        // to the volume root however its path is written. Its IOException is rethrown unchecked by
        // SneakyThrows.
        if (java.nio.file.Files.isSameFile(folder.toPath(), Paths.get(mountPoint.getPath()))) {
            return location.getRoot();
        } else {
            return (Folder) location.resolve(folder.toURI());
        }
    }

    public static String displayName(Path path) {
        String result;
        try {
            result = DisplayNames.displayNameOf(path.toFile());
        } catch (Exception e) {
            if (path.getNameCount() > 0) {
                // On failure, /a/b/clip.mov gives clip.mov, and a bare root with no names gives
                // its whole string.
                result = path.getName(path.getNameCount() - 1).toString();
            } else {
                result = path.toString();
            }
        }

        return result;
    }
}
