package de.lanteno.mediatool.cli;

import com.beust.jcommander.IStringConverter;

import de.lanteno.content.Folder;
import de.lanteno.file.FileUtils;

import java.io.File;

@SuppressWarnings("javadoc")
public class FolderConverter implements IStringConverter<Folder> {
    /**
     * Resolving the folder throws no checked exception (FileUtils.toFolder), so convert can hand it on.
     */
    public Folder parse(String value) {
        return FileUtils.toFolder(new File(value));
    }

    @Override
	public Folder convert(String value) {
        return parse(value);
    }
}
