/*
 * Converts a path option into an IoSource via FileUtils.contentOf; a relative path resolves
 * against the working directory, as java.io.File does.
 */
package de.lanteno.mediatool.cli;

import com.beust.jcommander.IStringConverter;

import de.lanteno.content.IoSource;
import de.lanteno.files.FileUtils;

import java.io.File;

public class FileConverter
    implements IStringConverter<IoSource>
{
    public IoSource parse(String fileName)
    {
        return FileUtils.contentOf(new File(fileName));
    }

    @Override
    public IoSource convert(String value)
    {
        return parse(value);
    }
}
