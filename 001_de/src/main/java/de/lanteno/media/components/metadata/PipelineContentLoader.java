/*
 * Supplies stream descriptors for image content as a MetaDataProvider: getSupportedTypes
 * advertises StreamPair, and getMetaData opens an image source on the content, reads its
 * descriptor and disposes the source again. The platform image reader is chosen only on macOS with
 * the useAppleImageIO system property set to true and content that is not a raw image; in every
 * other case the raw image source is used. Each getMetaData call creates and disposes its own
 * source, so calls share no state.
 */
package de.lanteno.media.components.metadata;

import com.google.common.base.Preconditions;

import de.lanteno.base.Disposable;
import de.lanteno.base.Disposables;
import de.lanteno.content.Adaptable;
import de.lanteno.content.ContentType2;
import de.lanteno.content.IoSource;
import de.lanteno.volume.cache.MetaDataProvider;
import de.lanteno.ffmpeg.memory.NativeBufferAllocator;
import de.lanteno.imageio.RawImageSource;
import de.lanteno.media.av.pipeline.FilterDescriptor;
import de.lanteno.media.av.pipeline.ImageIOSource;
import de.lanteno.media.av.streams.StreamPair;
import de.lanteno.process.Platform;

import java.util.ArrayList;
import java.util.List;
import lombok.SneakyThrows;

/**
 * Extract stream metadata of image content via an image source.
 */
class PipelineContentLoader implements MetaDataProvider
{
	@Override
	public List<Class<?>> getSupportedTypes()
	{
		final List<Class<?>> list = new ArrayList<>();
		list.add( StreamPair.class );
		return list;
	}

	@Override
	@SneakyThrows
	public <T> T getMetaData( Adaptable context, Class<T> valueClass )
	{
		// Any context that is not an IoSource, null included, fails here with
		// IllegalArgumentException before a source is created.
		Preconditions.checkArgument( context instanceof IoSource, "Only Content supported as context" );
		final IoSource content = (IoSource) context;
		FilterDescriptor source = null;
		try
		{
			if ( Boolean.getBoolean( "useAppleImageIO" ) && Platform.isMacOs()
				&& !content.getContentType().equals( ContentType2.RAW_IMAGE ) )
			{
				source = ImageIOSource.create( content );
				( (ImageIOSource)source ).getAllocator().setValue( NativeBufferAllocator.getInstance() );
			}
			else
			{
				source = RawImageSource.create( content );
				( (RawImageSource)source ).previousElement().setValue( NativeBufferAllocator.getInstance() );
			}
			// The descriptor is read while the source is still open; the finally block disposes
			// the source only after this value has been taken.
			return (T) source.getDescriptor();
		}
		finally
		{
			// Runs on success and on failure; if create threw, source is still null and the
			// instanceof check skips disposal.
			if ( source instanceof Disposable )
			{
				Disposables.disposeQuietly( (Disposable) source );
			}
		}
	}
}
