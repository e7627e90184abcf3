package de.lanteno.mediatool.cli;

import com.beust.jcommander.IStringConverter;

import de.lanteno.files.FileHandle;
import de.lanteno.files.FileUtils;

import java.io.File;

public class FileConverter
    implements IStringConverter<FileHandle>
{
    public FileHandle parse(String fileName)
    {
        // Relative names resolve against the working directory, as for any java.io.File.
        return FileUtils.contentOf(new File(fileName));
    }

    @Override
    public FileHandle convert(String value)
    {
        return parse(value);
    }
}
