/*
 * Turns arbitrary values into LazyMessage log arguments, picking a placeholder supplier by the
 * value's runtime type. The supplier is only used when the message is rendered, so calling
 * setEnabled also changes how arguments that were already wrapped will print.
 */
package de.lanteno.logging;

import de.lanteno.content.ByteSource;
import de.lanteno.content.RegularFile;
import de.lanteno.content.FsPath;
import de.lanteno.content.Folder;

import java.io.File;
import java.net.URI;
import java.nio.file.Path;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;

/**
 * Wraps values for logging. When enabled, values are printed as placeholders describing their kind instead of their
 * own text.
 */
public class LogFormatter
{

    /**
     * Fallback for any type describe does not match, such as a String; a null value still prints
     * null because LazyMessage checks for it first.
     */
    private static final Supplier<String> defaultMessage = () -> "xxxx";

    /**
     * Package-private so LazyMessage can read it directly; it starts false, so values print their
     * own text until setEnabled(true) is called.
     */
    static boolean enabled;

    public static void setEnabled(boolean enabled)
    {
        LogFormatter.enabled = enabled;
    }

    public static boolean isEnabled()
    {
        return enabled;
    }

    @Nonnull
    public static LazyMessage describe(Object o)
    {
        // The order of tests matters: java.nio.file.Path is itself Iterable, so the Path test must
        // stay ahead of the Iterable test or a path would print as a list of its name elements.
        // For a value of several types, the first matching test wins.
        if (o instanceof File)
            return wrap(o, describeFile((File) o));
        else if (o instanceof RegularFile)
            return wrap(o, describeItem((RegularFile) o));
        else if (o instanceof Folder)
            return wrap(o, describeFolder((Folder) o));
        else if (o instanceof ByteSource)
            return wrap(o, describeInputSource((ByteSource) o));
        else if (o instanceof URI)
            return wrap(o, describeUri((URI) o));
        else if (o instanceof Path)
            return wrap(o, describeNioPath((Path) o));
        else if (o instanceof FsPath)
            return wrap(o, describePath((FsPath) o));
        else if (o instanceof Iterable)
            return wrap(o, describeIterable((Iterable) o));

        return wrap(o, defaultMessage);
    }

    @Nonnull
    public static LazyMessage wrap(Object o, Supplier<String> supplier)
    {
        return new LazyMessage(o, supplier);
    }

    public static Supplier<String> describeFile(File file)
    {
        return () -> "< file>";
    }

    public static Supplier<String> describeItem(RegularFile item)
    {
        return () -> "<item>";
    }

    public static Supplier<String> describeFolder(Folder folder)
    {
        return () -> "<folder>";
    }

    public static Supplier<String> describeInputSource(ByteSource source)
    {
        return () -> "<inputsource>";
    }

    public static Supplier<String> describeUri(URI uri)
    {
        return () -> "<uri>";
    }

    public static Supplier<String> describeNioPath(Path path)
    {
        return () -> "<nio.path>";
    }

    public static Supplier<String> describePath(FsPath path)
    {
        return () -> "<path>";
    }

    public static Supplier<String> describeIterable(Iterable<?> iterable)
    {
        // Elements are described recursively and joined with a comma and a space: a list holding a
        // File, a URI and a String gives "< file>, <uri>, xxxx". An empty iterable gives an empty
        // string, and joining keeps encounter order for ordered sources even on a parallel stream.
        return () -> StreamSupport.stream(iterable.spliterator(), true)
            .map(o -> describe(o).toString())
            .collect(Collectors.joining(", "));
    }

}
