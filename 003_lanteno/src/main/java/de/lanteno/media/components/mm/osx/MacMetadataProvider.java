/*
 * Provides file attributes for content entries as MacFileMetadata, after turning each entry into a
 * local File. MacFileMetadata guesses the media type from the file name. When that fails, it asks
 * the workspace for the file's type and maps that type's preferred extension to a MIME type,
 * falling back to octet-stream. The creation time comes from the file manager's item attributes,
 * and unreadable or sentinel dates become defaultInstant.
 */
package de.lanteno.media.components.mm.osx;

import de.lanteno.apple.frameworks.appkit.NSWorkSpace;
import de.lanteno.apple.frameworks.foundation.NSAutoreleasePool;
import de.lanteno.apple.frameworks.foundation.NSDate;
import de.lanteno.apple.frameworks.foundation.NSDictionary;
import de.lanteno.apple.frameworks.foundation.NSError;
import de.lanteno.apple.frameworks.foundation.NSFileManager;
import de.lanteno.apple.frameworks.foundation.NSString;
import de.lanteno.content.ChannelSource;
import de.lanteno.content.FileAttributes2;
import de.lanteno.content.FileObject;
import de.lanteno.content.MimeType;
import de.lanteno.content.ServiceLocator;
import de.lanteno.file.FileHelper;
import de.lanteno.content.impl.MetaDataProvider;

import java.io.File;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MacMetadataProvider implements MetaDataProvider {

    public static class MacFileMetadata extends FileHelper.LocalFileAttributes {

        /**
         * Sentinel timestamp: readDateAttribute returns defaultInstant when the creation date
         * equals this value.
         */
        private static final long MAC_EPOCH_OFFSET_MS = -2082844800000L;
        private final File file;

        public MacFileMetadata(File file) {
            super(file);
            this.file = file;
            // The name-based guess comes first; the native workspace lookup below runs only when
            // it returns null.
            MimeType mimeType = MimeType.guessFromFileName(file.getName());
            if (mimeType == null) {
                // get mime type from macos workspace
                NSAutoreleasePool pool = NSAutoreleasePool.create();
                NSWorkSpace workspace = NSWorkSpace.sharedWorkspace();

                // try to get type for given file path
                NSError.Ref outError = NSError.byReference();
                // Failure is detected through the out-error rather than the return value; on error
                // mimeType stays null and becomes octet-stream below.
                NSString type = workspace.typeOfFile(file.getAbsolutePath(), outError);
                if (outError.nsError() == null) {
                    // try to get an extension from the type
                    NSString extension = workspace.preferredFilenameExtensionForType(type);
                    if (extension != null) {
                        // 4: UTF-8 string encoding
                        mimeType = MimeType.fromExtension(extension.cStringUsingEncoding(4));
                    }
                }

                pool.drain();
            }
            // Final fallback, so this constructor always sets a non-null mediaType.
            if (mimeType == null) {
                mimeType = MimeType.octetStream;
            }
            if (mimeType != null) {
                this.mediaType = mimeType;
            }
        }

        @Override
        public Instant getCreated() {
            return readDateAttribute(NSFileManager.NSFileCreationDate.get());
        }

        /**
         * Returns defaultInstant when the attributes can't be read or hold the sentinel date; the
         * finally block drains the pool on every path, the early returns included.
         */
        private Instant readDateAttribute(NSString attr) {
            NSAutoreleasePool pool = NSAutoreleasePool.create();
            try {
                NSDictionary attribs = NSFileManager.defaultManager()
                        .attributesOfItemAtPath_Error(file.getAbsolutePath());
                if (attribs == null) {
                    return defaultInstant;
                }
                long time = attribs.objectForKey(attr).as(NSDate.class).getTime();
                if (time == MAC_EPOCH_OFFSET_MS) {
                    // too old to convert to Java's time (unix epoch)
                    return defaultInstant;
                }
                return Instant.ofEpochMilli(time);
            } finally {
                pool.drain();
            }
        }

    }

    private static List<Class<?>> SUPPORTED_TYPES = new ArrayList<>();

    static {
        SUPPORTED_TYPES.add(FileAttributes2.class);
    }

    /**
     * Lists only FileAttributes2, the single type that getMetaData accepts.
     */
    @Override
    public List<Class<?>> getSupportedTypes() {
        return Arrays.asList(new Class[]{FileAttributes2.class});
    }

    /**
     * The entry must be a ChannelSource or a FileObject, otherwise IllegalArgumentException; the
     * entry is turned into a File before metaDataType is checked, so an unsupported type is
     * rejected only after that conversion.
     */
    @Override
    public <T> T getMetaData(ServiceLocator entry, Class<T> metaDataType) {
        File file = null;
        if (entry instanceof ChannelSource) {
            file = FileHelper.contentToFile((ChannelSource)entry);
        } else if (entry instanceof FileObject) {
            file = FileHelper.resourceToFile((FileObject)entry);
        } else {
            throw new IllegalArgumentException("Unsupported type " + entry + ". Dont no how to convert to java.io.File");
        }
        if (FileAttributes2.class.equals(metaDataType)) {
            return metaDataType.cast(new MacFileMetadata(file));
        }
        throw new IllegalArgumentException("unsupported metadata type: " + metaDataType);
    }

}
