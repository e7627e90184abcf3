package de.lanteno.media.components.proxystorage;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import de.lanteno.base.Named2;
import de.lanteno.content.Folder;
import de.lanteno.content.FsPath;
import de.lanteno.content.Listing;
import de.lanteno.content.Path2;
import de.lanteno.content.RegularFile;
import de.lanteno.file.FileHelper;
import de.lanteno.logging.ObjectLabels;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A proxy storage policy defining rules how and where to access file-based proxies
 * associated with a media asset.
 * Note that policies are immutable.
 */
public class ProxyStoragePolicy implements Named2 {

    private static Logger logger = LoggerFactory.getLogger(ProxyStoragePolicy.class);

    /**
     * Default instance proxies being stored in sub directory per preset within a proxy folder termed "Proxies".
     */
    public static ProxyStoragePolicy GENERIC_WITH_SUBFOLDER = new ProxyStoragePolicy("Generic with Subfolder",
            null,
            Path2.of("Proxies"),
            true);

    private final String name;
    private final Path2 proxyFolderPath;
    private final String proxySuffix;
    private final boolean subDirPerPreset;

    /**
     * Created through ProxyStorageRegistry.createPolicy. An empty name throws
     * IllegalArgumentException, and an absolute folder path throws IllegalStateException. A null
     * path becomes "." and an empty suffix becomes null.
     */
    ProxyStoragePolicy(@Nonnull String name,
                       @Nullable String proxySuffix,
                       @Nullable Path2 proxyFolderPath,
                       boolean subDirPerPreset) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(name), "Name cannot be null or empty");
        Preconditions.checkState(proxyFolderPath == null || !proxyFolderPath.isAbsolute(), "proxy folder path cannot be absolute");
        this.name = name;
        this.proxyFolderPath = proxyFolderPath == null ? Path2.of(".") : proxyFolderPath;
        this.proxySuffix = Strings.emptyToNull(proxySuffix);
        this.subDirPerPreset = subDirPerPreset;
    }

    /**
     * @return The name identifying the policy within the {@link ProxyStorageRegistry}.
     */
    @Override
    @Nonnull
    public String getName() {
        return name;
    }

    /**
     * @return A string to be appended to the original file name while excluding file extensions
     * before applying the extension of the proxy format.
     */
    @Nullable
    public String getProxySuffix() {
        return proxySuffix;
    }

    /**
     * Returns the proxy folder's path relative to the folder of the source media.
     * It defaults to Path2.of(".")
     * <p>
     * Example: If source media is located at "/Media/Footage/footage.mp4" and
     * the proxy path is defined as Path2.of("Proxy/GoPro"), then a proxy will be located at
     * "/Media/Footage/Proxy/GoPro/footage.mp4".
     * <br>
     * Proxy folder paths cannot be absolute, they are always resolved relative to the
     * media files parent folder.
     */
    @Nonnull
    public Path2 getProxyFolderPath() {
        return proxyFolderPath;
    }

    /**
     * @return Determines whether proxy files are assigned to specific sub folders per transcoding preset within the proxy folder.
     */
    public boolean isSubDirPerPreset() {
        return subDirPerPreset;
    }

    /**
     * Returns a list of all entries within the folders specified by {@link #findProxyFolders(RegularFile)}
     * that match the name returned by {@link #proxyFileName(String)}.
     */
    public List<RegularFile> listProxies(RegularFile item) {
        List<RegularFile> all = new ArrayList<>();
        // The proxy base name is the source name without its extension, plus the suffix. For
        // example, "clip.mov" with "_p" gives "clip_p", which matches "clip_p.mp4" and
        // "clip_p.mxf" alike.
        String proxyName = proxyFileName(FileHelper.removeExtension(item.getName()));
        Predicate<RegularFile> matchAll =
                p -> p != null && FileHelper.removeExtension(p.getName())
                        .matches("^" + Pattern.quote(proxyName) + "$");
        for (Folder proxyFolder : findProxyFolders(item)) {
            // Each listing is closed before the next folder is read.
            try (Listing<RegularFile> proxies = proxyFolder.filterFiles(p -> matchAll.test(p))) {
                for (RegularFile proxy : proxies) {
                    all.add(proxy);
                }
            }
        }
        return all;
    }

    /**
     * Checks whether the given item's location and name fit this policy: its folder (or, with one
     * sub folder per preset, the folder above) must end with the proxy folder path and its name
     * without extension must end with the proxy suffix.
     */
    public boolean matchesPolicy(RegularFile item) {
        // With no suffix, no preset folder and ".", every file anywhere would qualify. Such a
        // policy therefore never identifies a proxy.
        if (Strings.isNullOrEmpty(proxySuffix) && !subDirPerPreset && proxyFolderPath.equals(Path2.of("."))) {
            logger.warn("Cannot determine whether {} is a proxy file with this policy", ObjectLabels.label(item));
            return false;
        }

        if (item == null) {
            return false;
        }

        Path itemPath = Paths.get(item.getPath().toString());
        Path itemProxyFolder = itemPath.getParent();
        // A file directly at the root has no folder above it that could serve as a preset folder.
        if (itemProxyFolder.getNameCount() == 0 && subDirPerPreset) {
            return false;
        }

        // if there is a sub-folder level per transcoding preset, the preset name is the last segment
        // of the item's folder, thus to get the proxy master folder we need to refer to its parent
        Path itemRootPath = subDirPerPreset ? itemProxyFolder.getParent() : itemProxyFolder;
        // Segments are compared from the end. For example, "/M/Proxies/H264/a_p.mp4" with path
        // "Proxies" and preset folders gives the root "/M/Proxies", which ends with "Proxies". A
        // path of "." skips this check.
        if (!Path2.of(".").equals(proxyFolderPath) && !itemRootPath.endsWith(Paths.get(proxyFolderPath.toString()).normalize())) {
            return false;
        }

        String itemProxyName = FileHelper.removeExtension(item.getName());
        // With a null suffix this compares against "", so any name passes once the folder check
        // has passed.
        return itemProxyName.endsWith(Strings.nullToEmpty(proxySuffix));
    }

    /**
     * Returns the existing proxy folders of the item: the preset sub folders if there is one per preset,
     * otherwise the proxy folder itself.
     */
    Set<Folder> findProxyFolders(RegularFile item) {
        Folder proxyFolder = findProxyFolder(item);
        // A missing proxy folder yields an empty set, not an error.
        if (proxyFolder == null || !proxyFolder.exists()) {
            return Set.of();
        }

        if (subDirPerPreset) {
            // Every direct sub folder counts as a preset folder, whatever its name.
            try (Listing<Folder> allFolders = proxyFolder.listSubfolders()) {
                return Sets.newHashSet(allFolders);
            }
        } else {
            return Set.of(proxyFolder);
        }
    }

    /**
     * Resolves the proxy folder path against the given item's parent folder or, if it has none,
     * against the root folder of its provider.
     */
    @Nullable
    Folder findProxyFolder(RegularFile item) {
        // The constructor already rejects absolute paths, so this repeats that rule.
        if (proxyFolderPath.isAbsolute()) {
            throw new IllegalStateException("Cannot obtain proxy folders for absolute paths");
        }
        Folder mediaFolder = item.getParent();
        if (mediaFolder != null) {
            return mediaFolder.resolveFolderPath(FsPath.of(proxyFolderPath.toString()));
        }
        // An item without a parent folder resolves against the root folder of its provider.
        return item.getFileSystem().getRoot().resolveFolderPath(FsPath.of(proxyFolderPath.toString()));
    }

    /**
     * Appends the proxy suffix to the given base name.
     */
    String proxyFileName(String name) {
        return name + Strings.nullToEmpty(proxySuffix);
    }

    /**
     * Two policies are considered the same if their normalized proxy folder paths are equal,
     * their proxy suffixes are equal ignoring case and both agree on using a sub folder per preset.
     */
    boolean isSamePolicy(ProxyStoragePolicy obj) {
        // Normalizing makes "Proxies/./x" and "Proxies/x" equal. Names play no part in this
        // comparison.
        return Objects.equals(Paths.get(proxyFolderPath.toString()).normalize(), Paths.get(obj.proxyFolderPath.toString()).normalize())
                && Strings.nullToEmpty(proxySuffix).equalsIgnoreCase(Strings.nullToEmpty(obj.proxySuffix))
                && subDirPerPreset == obj.subDirPerPreset;
    }

    @Override
    public String toString() {
        return "ProxyStoragePolicy{" +
                "name='" + name + '\'' +
                ", proxyFolderPath=" + proxyFolderPath +
                ", proxySuffix='" + proxySuffix + '\'' +
                ", subDirPerPreset=" + subDirPerPreset +
                '}';
    }
}
