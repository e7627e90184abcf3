/*
 * Provides a FileVolume rooted at a local directory whose hidden check combines Java's file flag
 * with the native hidden resource key, and whose paths all report metadata support. All factory
 * methods end in createNamedWithFlag, which picks a name and attaches a FileMetadataProvider to
 * each new instance.
 */
package de.lanteno.media.components.mm.osx;

import com.google.common.base.Strings;

import de.lanteno.apple.frameworks.jni.corefoundation.CFBase;
import de.lanteno.apple.frameworks.jni.corefoundation.CFURL;
import de.lanteno.apple.frameworks.jni.foundation.NSFileManager;
import de.lanteno.apple.frameworks.jni.foundation.NSString;
import de.lanteno.apple.frameworks.jni.foundation.NSURL;
import de.lanteno.content.FsPath;
import de.lanteno.file.FileVolume;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MacFile extends FileVolume {

    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Shared file manager, fetched once per instance.
     */
    private final NSFileManager fileManager;

    private MacFile(File baseDir, boolean synchronous) {
        super(baseDir, synchronous);
        fileManager = NSFileManager.defaultManager();
    }

    public static MacFile isInsideVolume(File baseDir) {
        // Same as create(baseDir, false): asynchronous, named after the directory.
        return create(baseDir, false);
    }

    public static MacFile create(File baseDir, boolean synchronous) {
        return MacFile.createNamedWithFlag(baseDir, null, synchronous);
    }

    public static MacFile createNamed(File baseDir, String name) {
        return MacFile.createNamedWithFlag(baseDir, name, false);
    }

    public static MacFile createNamedWithFlag(File baseDir, String name, boolean synchronous) {
        MacFile macDev = new MacFile(baseDir, synchronous);
        // The name falls back to the directory name, then to Macintosh HD when that is empty, e.g.
        // for new File("/").
        if (name == null) {
            name = Strings.emptyToNull(baseDir.getName());
        }
        if (name == null) {
            name = "Macintosh HD";
        }
        macDev.setName(name == null ? baseDir.getName() : name);

        // Attached to every instance, which the unconditional true in supportsMetaData relies on.
        macDev.addMetaDataProvider(new FileMetadataProvider());

        return macDev;
    }

    @Override
    protected boolean isHidden(FsPath path) {
        log.trace("Checking hidden status of {}", path);

        // The path is resolved against baseDir and passed to ensureInsideVolume before any native
        // lookup.
        File file = new File(baseDir, path.toString());
        ensureInsideVolume(file.getAbsoluteFile());

        // Returns true when either Java or the hidden resource key marks the file hidden; a failed
        // URL or lookup counts as false. Readability is left to FileVolume.isReadable.
        if (file.isHidden()) {
            return true;
        } else {
            File realFile = file;
            CFURL.CFURLRef url = CFURL.fromPath(realFile.getAbsolutePath(), false);
            if (url == null) {
                log.warn("Failed to create CFURL for hidden key for path {}", realFile.getAbsolutePath());
                return false;
            }
            try {
                return CFURL.getBooleanResourceValue(url, CFURL.kCFURLIsHiddenKey);
            } catch (Exception e) {
                log.warn("Failed getting hidden key from " + realFile.getAbsolutePath(), e);
                return false;
            } finally {
                // Clearing the cached key makes the next check read the flag from the file system
                // again; the URL is released even when the lookup throws.
                CFURL.CFURLClearResourcePropertyCacheForKey(url, CFURL.kCFURLIsHiddenKey);
                CFBase.release(url);
            }
        }
    }

    @Override
    protected boolean supportsMetaData(FsPath resource) {
        // Resolves and checks the path with ensureInsideVolume just as isHidden does before
        // answering.
        File file = new File(baseDir, resource.toString());
        ensureInsideVolume(file.getAbsoluteFile());
        NSURL nsGdUrl = NSURL
                .URLWithString(NSString.nsString(file.toURI().toASCIIString()));
        // Every volume created here has a FileMetadataProvider, so paths inside it support metadata.
        return true;
    }

}
