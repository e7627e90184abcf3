/*
 * Static factories for ByteSink over files, folder entries, URLs, in-memory buffers and a
 * process's standard input.
 */
package de.lanteno.content;

import de.lanteno.file.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;

public class ByteSinks {

    /**
     * Creates any missing parent directories before the sink is built, so the caller needs no
     * separate mkdir. If mkdirs fails, an IOException naming the absolute parent path is thrown.
     */
    public static ByteSink fromFile(File file) throws IOException {
        File parent = file.getParentFile();
        // A bare file name has no parent (null), so nothing is created.
        if (parent != null && !parent.exists()) {
            if (!parent.mkdirs()) {
                throw new IOException("Unable to create parent dir " + parent.getAbsolutePath());
            }
        }

        return FileUtils.toContent(file);
    }

    public static ByteSink fromDirectory(Folder rootDir, String name) {
        return rootDir.resolveFile(name);
    }

    public static ByteSink fromUrl(URL url) {
        return new UrlByteSink(url);
    }

    public static ByteSink fromStream(ByteArrayOutputStream output) {
        return new StreamByteSink(output);
    }

    public static ByteSink fromProcess(Process process) {
        return new ProcessByteSink(process);
    }
}
