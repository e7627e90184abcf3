/*
 * Tells JCommander which converter class handles each custom option type, comparing the requested
 * class against six fixed types in turn.
 */
package de.lanteno.mediatool.cli;

import com.beust.jcommander.IStringConverter;
import com.beust.jcommander.IStringConverterFactory;

import de.lanteno.content.IoSource;
import de.lanteno.content.Folder;
import de.lanteno.media.codec.Resolution;
import de.lanteno.media.av.analysis.ChannelMapping;
import de.lanteno.media.av.common.Timestamp2;

import java.util.Date;

public class ConverterFactory
    implements IStringConverterFactory
{
    @Override
    public <T> Class<? extends IStringConverter<T>> getConverter(Class<T> forType)
    {
        // Stays null for any other type, which tells JCommander this factory offers no converter
        // for it.
        Class<? extends IStringConverter<T>> result = null;
        // Matching uses equals on the class, so a subclass of a listed type gets no converter
        // here.
        if(Resolution.class.equals(forType))
        {
            result = cast(ResolutionConverter.class);
        }
        else if(Timestamp2.class.equals(forType))
        {
            result = cast(DurationConverter.class);
        }
        else if(Date.class.equals(forType))
        {
            result = cast(DateConverter.class);
        }
        else if(IoSource.class.equals(forType))
        {
            result = cast(FileConverter.class);
        }
        else if(Folder.class.equals(forType))
        {
            result = cast(FolderConverter.class);
        }
        else if(ChannelMapping.class.equals(forType))
        {
            result = cast(ChannelMappingConverter.class);
        }
        return result;
    }

    /**
     * Unchecked cast from the raw converter class to the generic return type; each branch above
     * has to pair forType with the converter that produces that type.
     */
    @SuppressWarnings("unchecked")
    private static <T> Class<? extends IStringConverter<T>> cast(Class<?> converterClass)
    {
        return (Class<? extends IStringConverter<T>>) converterClass;
    }
}
