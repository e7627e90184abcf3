/*
 * Converts a path option into a Folder through FileUtils.folderOf.
 */
package de.lanteno.mediatool.cli;

import com.beust.jcommander.IStringConverter;

import de.lanteno.content.Folder;
import de.lanteno.files.StorageException;
import de.lanteno.files.FileUtils;

import java.io.File;
import java.io.IOException;

public class FolderConverter implements IStringConverter<Folder>
{
    public Folder parse(String value)
    {
        try
        {
            return FileUtils.folderOf(new File(value));
        }
        catch(IOException e)
        {
            // The IOException is rethrown as an unchecked StorageException, with its message
            // appended right after the colon, so conversion fails without a checked exception.
            throw new StorageException("Error parsing folder parameter:" + e.getMessage(), e);
        }
    }

    @Override
    public Folder convert(String value)
    {
        return parse(value);
    }
}
