package de.lanteno.media.components.mm.osx;

import com.google.common.base.Strings;

import de.lanteno.apple.frameworks.jni.corefoundation.CFBase;
import de.lanteno.apple.frameworks.jni.corefoundation.CFURL;
import de.lanteno.content.Path2;
import de.lanteno.file.FileVolume;
import de.lanteno.logging.ObjectLabels;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MacVolume extends FileVolume {

    /**
     * Visibility filter for a volume root. canRead returns true when either Java or the CFURL
     * hidden key marks the file hidden, and false if the native lookup throws.
     */
    static class HiddenStatusFilter extends VolumeRoot {

        private static final Logger LOGGER = LoggerFactory.getLogger(FileVolume.class);

        HiddenStatusFilter(File root) {
            super(root);
        }

        @Override
        public boolean canRead(Path2 resourcePath) {
            LOGGER.trace("Checking hidden status of {}", resourcePath);
            // Retrieves absolute path, but does no further canonicalization.
            // can check only local file exists here but not resolve symlinks to inside file system
            File f = new File(root, resourcePath.toString());
            // file path has to resolve to the registered volume!
            checkInsideVolume(f.getAbsoluteFile());

            // first try the java way
            if (f.isHidden()) {
                return true;
            }

            // second, also check the mac api
            CFURL.CFURLRef appUrl = CFURL.fromPath(f.getAbsolutePath(), false);
            try {
                return CFURL.getBooleanResourceValue(appUrl,
                        CFURL.kCFURLIsHiddenKey);
            } catch (Exception e) {
                LOGGER.warn("Failed getting hidden key from " + ObjectLabels.label(f), e);
            } finally {
                // invalidates any cache of the file
                CFURL.CFURLClearResourcePropertyCacheForKey(appUrl, CFURL.kCFURLIsHiddenKey);
                CFBase.CFRelease(appUrl);
            }
            return false;
        }
    }

    private MacVolume(File rootPathName) {
        // The filter root is the canonical root, remapped to the Google Drive path when remapping
        // applies.
        super(rootPathName, new HiddenStatusFilter(GoogleDriveRemapper.remapGDrivePath(rootPathName)));
    }

    /**
     * Same as forFileNamed with no name override.
     */
    public static MacVolume toResourcePath(File name) {
        return forFileNamed(name, null);
    }

    public static MacVolume forFileNamed(File name, String volumeNameOverride) {
        MacVolume v = new MacVolume(name);

        // Name fallback: the override, then the file name, then "Macintosh HD". For example new
        // File("/") has an empty name and so gets "Macintosh HD".
        if (volumeNameOverride == null) {
            volumeNameOverride = Strings.emptyToNull(name.getName());
        }
        if (volumeNameOverride == null) {
            volumeNameOverride = "Macintosh HD";
        }

        v.setName(volumeNameOverride);
        v.addMetaDataProvider(new MacMetadataProvider());

        return v;
    }

}
