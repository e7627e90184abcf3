/*
 * Static factories for ByteSource over text, byte arrays, files, URLs, class-loader resources and
 * process output, plus a helper that drains a whole source into memory.
 */
package de.lanteno.content;

import de.lanteno.file.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;

public class ByteSources {

    public static ByteSource fromString(String text) {
        return fromString(text, "UTF-8");
    }

    public static ByteSource fromString(String text, String charset) {
        return new StringByteSource(text, charset);
    }

    public static ByteSource fromBytes(byte[] bytes) {
        return new ByteArraySource(bytes);
    }

    public static ByteSource fromFile(File file) {
        return FileUtils.toContent(file);
    }

    public static ByteSource fromUrl(URL url) {
        return new UrlByteSource(url);
    }

    public static ByteSource fromResource(ClassLoader loader, String resource) {
        return new ResourceByteSource(loader, resource);
    }

    public static ByteSource fromProcess(Process process) {
        return new ProcessByteSource(process);
    }

    /**
     * Runs a copy built by CopyBuilder from the source into a fresh in-memory sink, then returns
     * everything collected there. The whole content is held in memory at once.
     */
    public static byte[] readBytes(ByteSource source) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        CopyBuilder.from(source).to(ByteSinks.fromStream(output)).build().run();
        return output.toByteArray();
    }
}
