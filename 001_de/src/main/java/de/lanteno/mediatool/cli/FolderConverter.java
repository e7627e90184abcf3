package de.lanteno.mediatool.cli;

import com.beust.jcommander.IStringConverter;

import de.lanteno.content.Folder;
import de.lanteno.content.ResourceException;
import de.lanteno.file.FileUtils;

import java.io.File;
import java.io.IOException;

@SuppressWarnings("javadoc")
public class FolderConverter implements IStringConverter<Folder> {
    /**
     * convert cannot declare checked exceptions, so an IOException from resolving the folder is
     * rethrown as an unchecked ResourceException.
     */
    public Folder parse(String value) {
        try {
            return FileUtils.toFolder(new File(value));
        }
        catch (IOException e) {
            throw new ResourceException("Error parsing folder parameter:" + e.getMessage(), e);
        }
    }

    @Override
	public Folder convert(String value) {
        return parse(value);
    }
}
