/*
 * Adapts strings, byte arrays, files, URLs, classpath resources and processes to InputSource2, and
 * readAll drains any source into an array. Except for the file case, each source builds its
 * channel by wrapping openStream with Channels.newChannel, adding a buffer for URL, resource and
 * process input.
 */
package de.lanteno.content;

import de.lanteno.file.FileHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

import lombok.SneakyThrows;

public class Sources
{



    public static InputSource2 fromString(String str)
    {
        // Text is encoded as UTF-8 when no charset name is given.
        return fromString(str, "UTF-8");
    }

    public static InputSource2 fromString(final String str, final String encoding)
    {
        return new InputSource2()
        {

            @Override
            @SneakyThrows
            public InputStream openStream()
            {
                // Encoding happens on every open, so an unknown charset name fails here rather
                // than when the source is built, as an unchecked UnsupportedEncodingException.
                return new ByteArrayInputStream(str.getBytes(encoding));
            }

            @Override
            public ReadableByteChannel openChannel()
            {
                return Channels.newChannel(openStream());
            }
        };
    }

    public static InputSource2 fromBytes(final byte[] bytes)
    {
        return new InputSource2()
        {

            @Override
            public InputStream openStream()
            {
                // Each open reads the same array from the start; the array is not copied, so later
                // changes to it show up in later reads.
                return new ByteArrayInputStream(bytes);
            }

            @Override
            public ReadableByteChannel openChannel()
            {
                return Channels.newChannel(openStream());
            }
        };
    }

    public static InputSource2 fromFile(File file)
    {
        return FileHelper.toContent(file);
    }

    public static InputSource2 fromUrl(final URL url)
    {
        return new InputSource2()
        {

            @Override
            @SneakyThrows
            public InputStream openStream()
            {
                // Each open fetches the URL again.
                return url.openStream();
            }

            @Override
            public ReadableByteChannel openChannel()
            {
                return Channels.newChannel(new BufferedInputStream(openStream()));
            }
        };
    }

    public static InputSource2 fromResource(final ClassLoader classLoader, final String resource)
    {
        return new InputSource2()
        {

            @Override
            public InputStream openStream()
            {
                // Yields null when the class loader finds no such resource.
                return classLoader.getResourceAsStream(resource);
            }

            @Override
            public ReadableByteChannel openChannel()
            {
                return Channels.newChannel(new BufferedInputStream(openStream()));
            }
        };
    }

    public static InputSource2 fromProcess(final Process process)
    {
        return new InputSource2()
        {
            @Override
            public InputStream openStream()
            {
                // The process's standard output; every open returns the same stream, so data read
                // once is gone.
                return process.getInputStream();
            }

            @Override
            public ReadableByteChannel openChannel()
            {
                return Channels.newChannel(new BufferedInputStream(openStream()));
            }
        };
    }

    @SneakyThrows
    public static byte[] readAll(InputSource2 content)
    {
        // The stream is closed even on failure; an IOException escapes unchecked.
        try (InputStream in = content.openStream()) {
            return com.google.common.io.ByteStreams.toByteArray(in);
        }
    }

}
