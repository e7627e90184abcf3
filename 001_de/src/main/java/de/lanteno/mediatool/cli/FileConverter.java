/*
 * Turns a path option into an IoSource by wrapping the text in a java.io.File and passing that to
 * FileUtils.toContent; convert only delegates to parse.
 */
package de.lanteno.mediatool.cli;

import com.beust.jcommander.IStringConverter;

import de.lanteno.content.IoSource;
import de.lanteno.file.FileUtils;

import java.io.File;

@SuppressWarnings("javadoc")
public class FileConverter implements IStringConverter<IoSource> {
    public IoSource parse(String value) {
        return FileUtils.toContent(new File(value));
    }

    @Override
	public IoSource convert(String value) {
        return parse(value);
    }
}
