/*
 * Provides a macOS local file tree that checks hidden status through both Java and CoreFoundation
 * and deletes by moving items to the Trash. Instances come only from the create factories, which
 * settle a display name and attach the native metadata provider. Both overrides build the file
 * under the tree root and call checkAccess before touching it.
 */
package de.lanteno.media.components.mountmanager.osx;

import com.google.common.base.Strings;

import de.lanteno.apple.frameworks.jni.corefoundation.CFBase;
import de.lanteno.apple.frameworks.jni.corefoundation.CFURL;
import de.lanteno.apple.frameworks.jni.foundation.NSFileManager;
import de.lanteno.apple.frameworks.jni.foundation.NSString;
import de.lanteno.apple.frameworks.jni.foundation.NSURL;
import de.lanteno.logging.LogFormatter;
import de.lanteno.content.FsPath;

import de.lanteno.vfs.file.LocalFileTree;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MacTrashingVolume extends LocalFileTree {

    private Logger log = LoggerFactory.getLogger(getClass());
    private final NSFileManager fileManager = NSFileManager.defaultManager();

    private MacTrashingVolume(File root, boolean stopOnFirstError) {
        super(root, stopOnFirstError);
    }

    public static MacTrashingVolume create(File root) {
        return create(root, false);
    }

    public static MacTrashingVolume create(File root, boolean stopOnFirstError) {
        return create(root, null, stopOnFirstError);
    }

    public static MacTrashingVolume create(File root, String name) {
        return create(root, name, false);
    }

    public static MacTrashingVolume create(File root, String name, boolean stopOnFirstError) {
        MacTrashingVolume volume = new MacTrashingVolume(root, stopOnFirstError);
        // The name is resolved as the given name, else the root's last path segment unless that is
        // empty (as for the root /), else a fixed default label.
        name = name != null ? name : Strings.emptyToNull(root.getName());
        name = name != null ? name : "Macintosh HD";
        volume.setName(name != null ? name : root.getName());
        // Attaches the provider that supplies FileCreationDateMetadata for this tree's files.
        volume.addMetadataProvider(new NativeFileMetadataProvider());
        return volume;
    }


    @Override
    protected boolean isHidden(FsPath resource) {
        log.trace("Checking hidden status of {}", resource);
        File file = new File(root, resource.toString());
        checkAccess(file.getAbsoluteFile());
        // Java's check runs first, and only files it doesn't report as hidden reach the
        // CoreFoundation property lookup.
        if (file.isHidden()) {
            return true;
        }
        CFURL.CFURLRef url = CFURL.createFromPath(file.getAbsolutePath(), false);
        // If no URL can be created, the file is reported as visible.
        if (url == null) {
            log.warn("Failed to create CFURL for hidden key for path {}", LogFormatter.describe((Object) file));
            return false;
        }
        try {
            return CFURL.getBooleanProperty(url, CFURL.HIDDEN_KEY);
        } catch (Exception e) {
            log.warn("Failed getting hidden key from " + LogFormatter.describe((Object) file), e);
            return false;
        } finally {
            // Clears the cached property value so the next check reads it fresh, and releases the
            // URL on every path.
            CFURL.CFURLClearResourcePropertyCacheForKey(url, CFURL.HIDDEN_KEY);
            CFBase.release(url);
        }
    }

    @Override
    protected boolean moveToTrash(FsPath resource) {
        File file = new File(root, resource.toString());
        checkAccess(file.getAbsoluteFile());

        // toURI().toASCIIString() percent-encodes spaces and non-ASCII characters before the
        // string becomes an NSURL.
        NSURL url = NSURL.URLWithString(NSString.nsString(file.toURI().toASCIIString()));
        // Returns the framework's success flag; null is passed for the resulting trash location
        // and for the error.
        return fileManager.trashItemAtURL_resultingItemURL_error(url, null, null);
    }
}
