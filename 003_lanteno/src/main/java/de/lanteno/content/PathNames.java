/*
 * Splits a name at its last dot into base name and extension, ignoring dots in directory parts,
 * and checks entries for directories with optional link resolution.
 */
package de.lanteno.content;

import com.google.common.base.Preconditions;

public class PathNames
{

    public static String getExtension(String name)
    {

        Preconditions.checkNotNull(name, "item name must not ne null");

        int lastPath = name.lastIndexOf("/");
        int lastExt = name.lastIndexOf('.');

        // A dot before the last slash belongs to a directory: dir.d/file has no extension,
        // a/b.tar.gz gives gz, and "file." gives an empty one.
        if (lastExt == -1 || lastExt < lastPath)
        {
            return null;
        }

        return name.substring(lastExt + 1, name.length());
    }

    public static String getNameWithoutExtension(String name)
    {
        Preconditions.checkNotNull(name, "item name must not ne null");

        int sIndex = name.lastIndexOf("/");

        if (sIndex == -1)
        {
            sIndex = 0;
        }
        else
        {
            // skip the separator itself
            sIndex++;
        }

        String ext = getExtension(name);

        if (ext == null)
        {
            return name.substring(sIndex);
        }

        // Cuts off the extension and its dot: for a/b.tar.gz the base starts at 2 and ends at 10 -
        // 2 - 1 = 7, giving b.tar.
        return name.substring(sIndex, name.length() - ext.length() - 1);

    }

    public static boolean canWrite(Entry entry, boolean resolveLink)
    {
        if (entry.isRegularFile() && entry.isDirectory())
        {
            return true;
        }

        if (!resolveLink)
        {
            return entry.isDirectory() ;
        }

        Entry e = PathResolver.resolve(entry);

        return e.isDirectory() ;
    }


}
