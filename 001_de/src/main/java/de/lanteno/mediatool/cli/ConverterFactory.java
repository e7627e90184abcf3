/*
 * Tells JCommander which converter class to create for an option field's declared type. It covers
 * five types from the media and content libraries plus java.util.Date. The checks run in turn and
 * the first one that matches returns.
 */
package de.lanteno.mediatool.cli;

import com.beust.jcommander.IStringConverter;
import com.beust.jcommander.IStringConverterFactory;

import de.lanteno.content.Folder;
import de.lanteno.content.IoSource;
import de.lanteno.media.av.Resolution;
import de.lanteno.media.av.analysis.ChannelMapping;
import de.lanteno.media.av.time.TimeValue;

import java.util.Date;

public class ConverterFactory implements IStringConverterFactory {

    @Override
    public Class<? extends IStringConverter<?>> getConverter(Class<?> forType)
    {
        // The checks use Class.equals, so a match needs the exact class: a field declared as a
        // subclass or supertype of these types gets no converter here.
        if (Resolution.class.equals(forType))
            return ResolutionConverter.class;

        if (TimeValue.class.equals(forType))
            return DurationConverter.class;

        if (Date.class.equals(forType))
            return DateConverter.class;

        if (IoSource.class.equals(forType))
            return FileConverter.class;

        if (Folder.class.equals(forType))
            return FolderConverter.class;

        if (ChannelMapping.class.equals(forType))
            return ChannelMappingConverter.class;

        // Any other type yields null, so JCommander looks up a converter for it somewhere else,
        // for example its built-in ones for String, boolean or List.
        return null;
    }

}
