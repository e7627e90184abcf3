/*
 * Adapts files, folders, URLs, in-memory byte streams and processes to OutputSink. Of the sinks
 * built here, only the folder-backed one passes open options on. The URL, byte-stream and process
 * sinks ignore the options and wrap their stream in a BufferedOutputStream when a channel is
 * requested, so channel data reaches the target only when the buffer fills or the channel is
 * closed.
 */
package de.lanteno.content;

import de.lanteno.file.FileHelper;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.util.Arrays;

import lombok.SneakyThrows;

public class Sinks
{


    public static OutputSink fromFile(File file) throws IOException
    {
        // Missing parent directories are created right away, before any stream is opened; a failed
        // mkdirs surfaces as IOException here.
        File dir = file.getParentFile();

        if (dir != null && !dir.exists())
        {
            if (!dir.mkdirs())
            {
                throw new IOException("Unable to create parent dir " + dir.getAbsolutePath());
            }
        }

        return FileHelper.toContent(file);
    }

    /**
     * The folder's file of that name; the sink's open options go to the file as the write options
     * of the same name.
     */
    public static OutputSink fromFileSystem(Folder path, String name)
    {
        final RegularFile file = path.resolveFile(name);
        return new OutputSink()
        {
            @Override
            public OutputStream openStream(OpenOption... options)
            {
                return file.openOutputStream(writeOptions(options));
            }

            @Override
            public WritableByteChannel openChannel(OpenOption... options)
            {
                return file.openWriteChannel(writeOptions(options));
            }
        };
    }

    private static WriteOption[] writeOptions(OutputSink.OpenOption... options)
    {
        // Options map by constant name; an option with no same-named WriteOption makes valueOf
        // throw IllegalArgumentException.
        return Arrays.stream(options).map(o -> WriteOption.valueOf(o.name())).toArray(WriteOption[]::new);
    }

    public static OutputSink fromUrl(final URL url)
    {
        return new OutputSink()
        {

            @Override
            @SneakyThrows
            public OutputStream openStream(OpenOption... options)
            {
                // Each open makes a new connection; setDoOutput must come before getOutputStream,
                // and IOException escapes unchecked through SneakyThrows.
                URLConnection connection = url.openConnection();
                connection.setDoOutput(true);
                return connection.getOutputStream();
            }

            @Override
            public WritableByteChannel openChannel(OpenOption... options)
            {
                return Channels.newChannel(new BufferedOutputStream(openStream(options)));
            }


        };
    }

    public static OutputSink fromStream(final ByteArrayOutputStream stream)
    {
        return new OutputSink()
        {



            @Override
            public OutputStream openStream(OpenOption... options)
            {
                // Every open returns the same stream, so writes from separate opens accumulate and
                // OVERWRITE does not reset it.
                return stream;
            }

            @Override
            public WritableByteChannel openChannel(OpenOption... options)
            {
                return Channels.newChannel(new BufferedOutputStream(openStream(options)));
            }


        };
    }

    public static OutputSink fromProcess(final Process process)
    {
        return new OutputSink()
        {

            @Override
            public OutputStream openStream(OpenOption... options)
            {
                // This is the process's standard input; every open returns that same stream.
                return process.getOutputStream();
            }

            @Override
            public WritableByteChannel openChannel(OpenOption... options)
            {
                return Channels.newChannel(new BufferedOutputStream(openStream(options)));
            }
        };
    }
}
