package de.lanteno.media.components.metadata;

import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.LoadingCache;

import de.lanteno.base.Disposables;
import de.lanteno.content.Adaptable;
import de.lanteno.content.ContentType2;
import de.lanteno.content.Folder;
import de.lanteno.content.FsNode;
import de.lanteno.content.FsPath;
import de.lanteno.content.IoSource;
import de.lanteno.content.Listing;
import de.lanteno.content.MediaType;
import de.lanteno.content.RegularFile;
import de.lanteno.content.VisitResult;
import de.lanteno.datastore.AppStorage;
import de.lanteno.ffmpeg.metadata.MetadataProvider;
import de.lanteno.file.FileUtils;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.ImageUtils;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.Resolution;
import de.lanteno.media.av.ScaleMode;
import de.lanteno.media.av.streams.FrameParameters;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.streams.StreamPair;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.components.VideoFramePipeline;
import de.lanteno.media.components.format.DetectionResult;
import de.lanteno.media.components.format.EssenceRole;
import de.lanteno.media.components.format.MediaFormat;
import de.lanteno.media.components.format.MediaHandler;
import de.lanteno.media.components.format.ShotInfo;
import de.lanteno.media.components.i.version.MediaXmlConverter;
import de.lanteno.media.components.index.MountPath;
import de.lanteno.media.components.index.MountPointRegistry;
import de.lanteno.base.Pair;
import de.lanteno.volume.cache.MetaDataProvider;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;

import javax.imageio.ImageIO;
import javax.inject.Inject;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A cache for expensive to compute technical metadata, folder media container detections,
 * thumbnails and keyframes of media items.
 *
 * Technical metadata is extracted by the registered providers and kept as XML files in a cache
 * folder per item below the app's cache storage; an extraction error is kept beside it, so a
 * broken item is not parsed again until it changes. Thumbnails and keyframes are kept there as
 * JPEG files. The cached files of an item carry its modification time in their names, so a changed
 * item never sees the entries of its old content. Access to the cache files is guarded by a
 * read/write lock.
 */
public class MediaMetadataCache
{
	private static final int LOCK_TIMEOUT_SECONDS = 60;

	private static final int CACHE_LIMIT = 50000;

	static final String CACHE_FOLDER_NAME = "metaDataCache";
	static final String THUMBS_FOLDER = "thumbs";
	static final String KEYFRAMES_FOLDER = "keyframes";
	static final String METADATA_XML_SUFFIX = ".metadata.xml";
	static final String METADATA_ERROR_SUFFIX = ".metadata.error";
	static final String IMAGE_EXTENSION = ".jpg";

	private static final Logger logger = LoggerFactory.getLogger( MediaMetadataCache.class );

	/** read by TimeRangesCacheLoader */
	final DescriptiveMetadataStore descriptiveMetadataStore;

	private final MountPointRegistry mountPoints;

	private final File cacheFolder;

	/** Consulted in registration order; the first one supporting a type answers it. */
	private final List<MetaDataProvider> providers = new ArrayList<>();

	private final MediaXmlConverter xmlConverter = MediaXmlConverter.create();

	private final ReadWriteLock lock = new ReentrantReadWriteLock();

	private final LoadingCache<Folder, DetectionResult> detectionCache =
		CacheBuilder.newBuilder().maximumSize( CACHE_LIMIT ).build( new ContentCacheLoader( this ) );

	private final LoadingCache<Folder, TimeRangeList> timeRangesCache =
		CacheBuilder.newBuilder().maximumSize( CACHE_LIMIT ).build( new TimeRangesCacheLoader( this ) );

	private final MetaDataProvider metaDataProvider = new MetaDataProvider()
	{
		@Override
		public List<Class<?>> getSupportedTypes()
		{
			return List.of( MediaContainer.class, StreamPair.class );
		}

		@Override
		public <T> T getMetaData( Adaptable a, Class<T> type )
		{
			return getMetadata( a, type );
		}
	};

	private volatile long lastDetectionNanos;

	@Inject
	public MediaMetadataCache( AppStorage storage, DescriptiveMetadataStore descriptiveMetadataStore,
		MountPointRegistry mountPoints )
	{
		this.descriptiveMetadataStore = descriptiveMetadataStore;
		this.mountPoints = mountPoints;
		this.cacheFolder = new File( FileUtils.fromResource( storage.getCacheStorage().getRoot() ), CACHE_FOLDER_NAME );
		// The descriptive store is consulted first, images go through the image source before
		// the ffmpeg based provider.
		providers.add( descriptiveMetadataStore );
		providers.add( new PipelineContentLoader() );
		providers.add( new MetadataProvider() );
	}

	/**
	 * The provider that answers technical metadata through this cache, for the index's document
	 * enrichers.
	 */
	public MetaDataProvider getMetaDataProvider()
	{
		return metaDataProvider;
	}

	/**
	 * Returns the metadata of the given type, from the cache if present, otherwise extracted by
	 * the first provider supporting the type and cached. A cached extraction error is thrown
	 * again as long as the item is unchanged.
	 */
	public <T> T getMetadata( Adaptable item, Class<T> type )
	{
		T cached = getCached( item, type );
		if ( cached != null )
		{
			return cached;
		}
		String error = readLocked( () -> readText( getErrorFile( item, type ) ) );
		if ( error != null )
		{
			throw new IllegalStateException( "cached error for " + item + ": " + error );
		}
		MetaDataProvider provider = findProvider( type );
		try
		{
			T value = provider.getMetaData( item, type );
			if ( value != null )
			{
				cacheMetadata( item, type, value );
			}
			return value;
		}
		catch ( RuntimeException e )
		{
			cacheError( item, type, e );
			throw e;
		}
	}

	/**
	 * @return the cached metadata of the given type, or null if none is cached for the item in its
	 *         current state
	 */
	public <T> T getCached( Adaptable item, Class<T> type )
	{
		if ( !isCacheable( type ) )
		{
			return null;
		}
		return readLocked( () -> {
			File file = getMetadataFile( item, type );
			if ( file == null || !file.isFile() )
			{
				return null;
			}
			Element root = new SAXBuilder().build( file ).getRootElement();
			return parse( root, item, type );
		} );
	}

	public <T> T getCachedMetadata( Adaptable item, Class<T> type )
	{
		return getCached( item, type );
	}

	private MetaDataProvider findProvider( Class<?> type )
	{
		for ( MetaDataProvider provider : providers )
		{
			if ( provider.getSupportedTypes().contains( type ) )
			{
				return provider;
			}
		}
		throw new IllegalArgumentException( "Metadata of type " + type + " not supported" );
	}

	private static boolean isCacheable( Class<?> type )
	{
		return type == MediaContainer.class || type == StreamPair.class || type == DetectionResult.class;
	}

	private <T> T parse( Element root, Adaptable item, Class<T> type )
	{
		if ( type == MediaContainer.class )
		{
			return type.cast( xmlConverter.parseContainerMetadata( root, true ) );
		}
		else if ( type == StreamPair.class )
		{
			return type.cast( xmlConverter.parsePictureContainer( root, true ) );
		}
		return type.cast( xmlConverter.parseFolderMediaContainerInfo( root, (Folder) item ) );
	}

	private <T> void cacheMetadata( Adaptable item, Class<T> type, T value )
	{
		if ( !isCacheable( type ) )
		{
			return;
		}
		final Element root;
		if ( value instanceof MediaContainer )
		{
			root = xmlConverter.containerMetadataElement( (MediaContainer) value );
		}
		else if ( value instanceof StreamPair )
		{
			root = xmlConverter.pictureContainerElement( (StreamPair) value );
		}
		else
		{
			root = xmlConverter.folderMediaContainerInfoElement( (DetectionResult) value );
		}
		writeLocked( () -> {
			File file = getMetadataFile( item, type );
			if ( file == null )
			{
				return;
			}
			purgeSiblings( file );
			try ( OutputStream out = Files.newOutputStream( file.toPath() ) )
			{
				new XMLOutputter( Format.getPrettyFormat() ).output( new Document( root ), out );
			}
			// metadata is cached now, so a cached error is obsolete
			deleteQuietly( getErrorFile( item, type ) );
		} );
	}

	private void cacheError( Adaptable item, Class<?> type, Exception e )
	{
		writeLocked( () -> {
			File file = getErrorFile( item, type );
			// only the first error is kept
			if ( file != null && !file.exists() )
			{
				purgeSiblings( file );
				Files.write( file.toPath(), Throwables.getStackTraceAsString( e ).getBytes( StandardCharsets.UTF_8 ) );
			}
		} );
	}

	/**
	 * Detects the folder media container (camera card structure) the given file belongs to,
	 * searching its folder and the folders above it.
	 *
	 * @param cacheOnly use detections cached for a folder instead of scanning it again
	 * @param detect scan folders that have no cached detection
	 * @return the handler of the container holding the file, or null
	 */
	public MediaHandler detectMediaContainer( RegularFile file, boolean cacheOnly, boolean detect )
	{
		Folder folder = getParent( file );
		for ( int depth = 0; folder != null && depth <= MediaFormat.maxDepth; depth++ )
		{
			for ( MediaHandler handler : detectMediaContainers( folder, cacheOnly, detect ) )
			{
				if ( handler.matches4( file ) )
				{
					return handler;
				}
			}
			folder = getParent( folder );
		}
		return null;
	}

	/**
	 * Same as {@link #detectMediaContainer(RegularFile, boolean, boolean)}, for callers that
	 * parse the container's shots.
	 */
	public MediaHandler getMediaHandler( RegularFile file, boolean cacheOnly, boolean detect )
	{
		return detectMediaContainer( file, cacheOnly, detect );
	}

	/**
	 * @param cacheOnly reuse the detection cached for the folder
	 * @param detect scan the folder when nothing is cached, otherwise answer an empty set
	 * @return the handlers of the folder media containers found in the folder
	 */
	public synchronized Set<MediaHandler> detectMediaContainers( Folder folder, boolean cacheOnly, boolean detect )
	{
		long start = System.nanoTime();
		try
		{
			if ( cacheOnly )
			{
				DetectionResult cached = detectionCache.getUnchecked( folder );
				if ( !( cached instanceof EmptyContent ) )
				{
					return cached.getHandlers();
				}
				detectionCache.invalidate( folder );
			}
			if ( !detect )
			{
				return Collections.emptySet();
			}
			Set<MediaHandler> handlers = new HashSet<>( MediaFormat.detectAll( folder ) );
			Set<String> names = new HashSet<>();
			for ( MediaHandler handler : new ArrayList<>( handlers ) )
			{
				try
				{
					handler.parse();
					names.add( handler.getFormatName() );
				}
				catch ( RuntimeException e )
				{
					logger.warn( "Error parsing shot info for {}", handler, e );
					handlers.remove( handler );
				}
			}
			cacheMetadata( folder, DetectionResult.class, new DetectionResult( handlers, names ) );
			return handlers;
		}
		finally
		{
			lastDetectionNanos = System.nanoTime() - start;
		}
	}

	/**
	 * @return the duration of the last folder media container detection, cache hits included
	 */
	public long getLastDetectionNanos()
	{
		return lastDetectionNanos;
	}

	/**
	 * The file to decode for an item: the primary essence or proxy of the folder media container
	 * shot it belongs to, otherwise the item itself.
	 */
	public RegularFile getPlayableItem( RegularFile item )
	{
		try
		{
			MediaHandler handler = detectMediaContainer( item, true, true );
			if ( handler == null )
			{
				return item;
			}
			Pair<EssenceRole, ShotInfo> shot = handler.findShot( item );
			if ( shot == null )
			{
				return item;
			}
			if ( shot.first == EssenceRole.PRIMARY_ESSENCE )
			{
				return shot.second.getBestEssence();
			}
			else if ( shot.first == EssenceRole.PROXY )
			{
				return shot.second.getProxy();
			}
			return item;
		}
		catch ( Exception e )
		{
			logger.warn( "Error retrieving media container for item {} to determine its playable item", item, e );
			return item;
		}
	}

	/**
	 * The pre-assigned time ranges of the item's folder.
	 *
	 * @param useCache take the ranges last read for the folder
	 */
	public TimeRangeList getTimeRanges( FsNode item, boolean useCache )
	{
		Folder folder = item instanceof Folder ? (Folder) item : getParent( item );
		if ( folder == null )
		{
			return null;
		}
		if ( !useCache )
		{
			timeRangesCache.invalidate( folder );
		}
		TimeRangeList ranges = timeRangesCache.getUnchecked( folder );
		return ranges instanceof EmptyTimeRanges ? null : ranges;
	}

	/**
	 * Checks whether it makes sense to try to extract a thumbnail based on the content type.
	 */
	public boolean supportsThumbnails( IoSource item )
	{
		try
		{
			ContentType2 type = item.getContentType();
			if ( type == null || type == ContentType2.RED )
			{
				return false;
			}
			if ( type.getMediaType() == MediaType.IMAGE )
			{
				return true;
			}
			if ( type.getMediaType() == MediaType.VIDEO )
			{
				MediaContainer container = getMetadata( item, MediaContainer.class );
				return container != null && container.getMainVideoStream() != null;
			}
		}
		catch ( Exception e )
		{
			logger.warn( "Error checking thumbnail support for {}:{}", item, e.getMessage() );
		}
		return false;
	}

	/**
	 * Returns the cached thumbnail of the given size, or extracts and caches it. The caller
	 * releases the buffer.
	 *
	 * @return the thumbnail or null if the item has none
	 */
	public MediaBuffer getOrExtractThumbnail( IoSource item, int width, int height, ScaleMode scaleMode )
	{
		File file = getImageFile( item, THUMBS_FOLDER, width + "_" + height + "_" + scaleMode.ordinal() );
		MediaBuffer cached = readLocked( () -> file != null && file.isFile() ? decodeFirstFrame( file ) : null );
		if ( cached != null )
		{
			return cached;
		}
		if ( !supportsThumbnails( item ) )
		{
			return null;
		}
		VideoFramePipeline extractor = VideoFramePipeline.builderFor( item ).setSize( width, height )
			.setScaleMode( scaleMode ).setFormat( PixelFormat.BGRA ).build();
		try
		{
			MediaBuffer thumbnail = extractor.iterator().next();
			if ( file != null )
			{
				writeLocked( () -> {
					purgeSiblings( file );
					writeImage( thumbnail, ContainerFormat.JPEG, FileUtils.toContent( file ) );
				} );
			}
			return thumbnail;
		}
		finally
		{
			Disposables.disposeQuietly( extractor );
		}
	}

	/**
	 * Extracts the requested keyframes of the request's item; cached frames are decoded from the
	 * cache, the others extracted and cached.
	 */
	public List<ExtractedFrame> extractKeyFrames( KeyFrameRequest request )
	{
		List<ExtractedFrame> frames = new ArrayList<>();
		CancellableCallback<ExtractedFrame> collector = new CancellableCallback<ExtractedFrame>()
		{
			@Override
			public void deliver( CallbackResult<ExtractedFrame> result )
			{
				if ( result.getStatus() == ResultStatus.ERROR )
				{
					throw Throwables.propagate( result.getError() );
				}
				frames.add( result.getValue() );
			}
		};
		extractKeyFramesAndNotify( collector, request );
		return frames;
	}

	/**
	 * Delivers the requested keyframes one by one to the callback, until it is cancelled.
	 */
	public void extractKeyFramesAndNotify( CancellableCallback<ExtractedFrame> callback, KeyFrameRequest request )
	{
		RegularFile item = request.getItem();
		int width = request.getDimension().getWidth();
		int height = request.getDimension().getHeight();
		List<TimeValue> missing = new ArrayList<>();
		for ( TimeValue timestamp : request.getTimestamps() )
		{
			if ( callback.isCancelled() )
			{
				return;
			}
			File file = getKeyframeFile( request, timestamp );
			MediaBuffer cached = readLocked( () -> file != null && file.isFile() ? decodeFirstFrame( file ) : null );
			if ( cached != null )
			{
				callback.deliver( new CallbackResult<>( item, new ExtractedFrame( cached, timestamp ), ResultStatus.COMPLETE, null ) );
			}
			else
			{
				missing.add( timestamp );
			}
		}
		if ( missing.isEmpty() )
		{
			return;
		}
		VideoFramePipeline extractor = null;
		try
		{
			extractor = VideoFramePipeline.builderFor( item ).setSize( width, height )
				.setScaleMode( request.getScalingStrategy() ).setOrientationMode( request.getRotationPolicy() )
				.setTimestampSource( missing ).setAccurate( request.isExactTimestamps() )
				.setInterpolation( request.getInterpolation() ).setPreFilter( request.getCameraLut() )
				.setPostFilter( request.getCreativeLut() ).setFormat( PixelFormat.BGRA ).build();
			int index = 0;
			for ( MediaBuffer frame : extractor )
			{
				if ( callback.isCancelled() || index >= missing.size() )
				{
					frame.release();
					break;
				}
				TimeValue timestamp = missing.get( index++ );
				File file = getKeyframeFile( request, timestamp );
				if ( file != null && request.getCameraLut() == null && request.getCreativeLut() == null )
				{
					writeLocked( () -> writeImage( frame, ContainerFormat.JPEG, FileUtils.toContent( file ) ) );
				}
				callback.deliver( new CallbackResult<>( item, new ExtractedFrame( frame, timestamp ), ResultStatus.COMPLETE, null ) );
			}
		}
		catch ( Exception e )
		{
			logger.warn( "Error extracting keyframes of {}", item, e );
			callback.deliver( new CallbackResult<>( item, null, ResultStatus.ERROR, e ) );
		}
		finally
		{
			if ( extractor != null )
			{
				Disposables.disposeQuietly( extractor );
			}
		}
	}

	/**
	 * Encodes a BGRA image as JPEG or PNG and writes it to the target.
	 */
	public void writeImage( MediaBuffer image, ContainerFormat format, IoSource target ) throws IOException
	{
		writeScaledImage( image, format, 0f, target );
	}

	/**
	 * Encodes a BGRA image, turned clockwise by the given angle in degrees, as JPEG or PNG and
	 * writes it to the target.
	 */
	public void writeScaledImage( MediaBuffer image, ContainerFormat format, float rotationAngle, IoSource target ) throws IOException
	{
		BufferedImage bitmap = rotate( toBufferedImage( image ), rotationAngle );
		if ( ContainerFormat.JPEG.equals( format ) )
		{
			ImageUtils.writeJpeg( bitmap, target, 64 * 1024 );
		}
		else if ( ContainerFormat.PNG.equals( format ) )
		{
			try ( OutputStream out = target.openOutputStream() )
			{
				ImageIO.write( bitmap, "png", out );
			}
		}
		else
		{
			throw new IllegalArgumentException( "Container format " + format + " not supported in writeImage" );
		}
	}

	private static BufferedImage toBufferedImage( MediaBuffer image )
	{
		Resolution size = image.getMetadata( FrameParameters.class ).getFrameSize();
		int width = size.getWidth();
		int height = size.getHeight();
		ByteBuffer data = image.getBuffer( 0 ).duplicate();
		int stride = data.remaining() / height;
		BufferedImage bitmap = new BufferedImage( width, height, BufferedImage.TYPE_INT_RGB );
		for ( int y = 0; y < height; y++ )
		{
			int row = data.position() + y * stride;
			for ( int x = 0; x < width; x++ )
			{
				int p = row + x * 4;
				int b = data.get( p ) & 0xff;
				int g = data.get( p + 1 ) & 0xff;
				int r = data.get( p + 2 ) & 0xff;
				bitmap.setRGB( x, y, ( r << 16 ) | ( g << 8 ) | b );
			}
		}
		return bitmap;
	}

	private static BufferedImage rotate( BufferedImage bitmap, float angle )
	{
		int quarterTurns = Math.floorMod( Math.round( angle / 90f ), 4 );
		if ( quarterTurns == 0 )
		{
			return bitmap;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		AffineTransform transform = new AffineTransform();
		if ( quarterTurns == 1 )
		{
			transform.translate( h, 0 );
		}
		else if ( quarterTurns == 2 )
		{
			transform.translate( w, h );
		}
		else
		{
			transform.translate( 0, w );
		}
		transform.quadrantRotate( quarterTurns );
		return new AffineTransformOp( transform, AffineTransformOp.TYPE_NEAREST_NEIGHBOR ).filter( bitmap, null );
	}

	private static MediaBuffer decodeFirstFrame( File file )
	{
		VideoFramePipeline decoder = VideoFramePipeline.builderFor( FileUtils.toContent( file ) ).setFormat( PixelFormat.BGRA ).build();
		try
		{
			return decoder.iterator().next();
		}
		finally
		{
			Disposables.disposeQuietly( decoder );
		}
	}

	/**
	 * Copies the cached files of the source item to the target item, for a copied file.
	 */
	public void copyMetadata( RegularFile source, RegularFile target )
	{
		File from = getItemFolder( source );
		File to = getItemFolder( target );
		if ( from == null || to == null || !from.isDirectory() )
		{
			return;
		}
		// Entries carry the source's modification time, so they match the target only if it has
		// the same one.
		writeLocked( () -> org.apache.commons.io.FileUtils.copyDirectory( from, to ) );
	}

	/**
	 * Moves the cache folder of an item or folder to its new location.
	 */
	public void moveMetadata( MountPath from, MountPath to )
	{
		File fromFolder = getItemFolder( from );
		File toFolder = getItemFolder( to );
		if ( from.isSameLocation( to ) )
		{
			return;
		}
		writeLocked( () -> {
			if ( !fromFolder.exists() )
			{
				return;
			}
			if ( toFolder.exists() )
			{
				org.apache.commons.io.FileUtils.deleteDirectory( toFolder );
			}
			toFolder.getParentFile().mkdirs();
			org.apache.commons.io.FileUtils.moveDirectory( fromFolder, toFolder );
		} );
		detectionCache.invalidateAll();
		timeRangesCache.invalidateAll();
	}

	public void moveMetadata( Adaptable from, Adaptable to )
	{
		moveMetadata( mountPathOf( from ), mountPathOf( to ) );
	}

	/**
	 * Drops the in-memory detections and time ranges of a renamed item's folders.
	 */
	public void moveItemCache( Adaptable from, Adaptable to )
	{
		for ( Adaptable node : new Adaptable[] { from, to } )
		{
			Folder folder = node instanceof Folder ? (Folder) node : node instanceof FsNode ? getParent( (FsNode) node ) : null;
			if ( folder != null )
			{
				detectionCache.invalidate( folder );
				timeRangesCache.invalidate( folder );
			}
		}
	}

	/**
	 * Removes the cached data of the given kinds of one item or folder.
	 */
	public void clearCache( Adaptable item, ExtractionKind... kinds )
	{
		clearItemCategories( item, kinds );
	}

	public void clearItemCategories( Adaptable item, ExtractionKind... kinds )
	{
		File folder = getItemFolder( item );
		for ( ExtractionKind kind : kinds )
		{
			switch ( kind )
			{
				case TECHNICAL_METADATA:
					writeLocked( () -> {
						deleteEntries( folder, getTypeName( MediaContainer.class ) );
						deleteEntries( folder, getTypeName( StreamPair.class ) );
					} );
					break;
				case THUMBNAILS:
					writeLocked( () -> deleteEntries( folder == null ? null : new File( folder, THUMBS_FOLDER ), "" ) );
					break;
				case KEYFRAMES:
					writeLocked( () -> deleteEntries( folder == null ? null : new File( folder, KEYFRAMES_FOLDER ), "" ) );
					break;
				default:
					if ( item instanceof Folder )
					{
						clearFolderMetadata( (Folder) item, kind );
					}
			}
		}
	}

	/**
	 * Removes the cached data of the given kinds of a folder and, if recursive, of everything
	 * below it, asking the callback before each folder whether to go on.
	 */
	public void clearItemCaches( Folder folder, boolean recursive, Supplier<VisitResult> callback, ExtractionKind... kinds )
	{
		if ( callback.get() == VisitResult.TERMINATE )
		{
			return;
		}
		clearItemCategories( folder, kinds );
		try ( Listing<FsNode> children = folder.listFiles() )
		{
			for ( FsNode child : children )
			{
				if ( child.isDirectory() )
				{
					if ( recursive )
					{
						clearItemCaches( child.asDirectory(), true, callback, kinds );
					}
				}
				else
				{
					clearItemCategories( child, kinds );
				}
			}
		}
	}

	/**
	 * Forgets the folder level data of the given kind, so it is read again at its next use.
	 */
	public void clearFolderMetadata( Folder folder, ExtractionKind kind )
	{
		if ( kind == ExtractionKind.PRE_ASSIGNMENTS )
		{
			timeRangesCache.invalidate( folder );
		}
		else if ( kind == ExtractionKind.FOLDER_MEDIA_CONTAINER_INFO )
		{
			detectionCache.invalidate( folder );
			File itemFolder = getItemFolder( folder );
			writeLocked( () -> deleteEntries( itemFolder, getTypeName( DetectionResult.class ) ) );
		}
	}

	private MountPath mountPathOf( Adaptable item )
	{
		if ( item instanceof Folder )
		{
			return mountPoints.systemIdOfLocation( (Folder) item );
		}
		if ( item instanceof IoSource )
		{
			return mountPoints.systemIdOfDescriptor( (IoSource) item );
		}
		return item.adaptTo( MountPath.class );
	}

	private File getItemFolder( Adaptable item )
	{
		try
		{
			MountPath path = mountPathOf( item );
			return path == null ? null : getItemFolder( path );
		}
		catch ( RuntimeException e )
		{
			logger.debug( "no cache folder for {}: {}", item, e.getMessage() );
			return null;
		}
	}

	private File getItemFolder( MountPath path )
	{
		File folder = new File( cacheFolder, path.getMountName() );
		for ( String segment : path.getPath().split( "/" ) )
		{
			if ( !segment.isEmpty() )
			{
				folder = new File( folder, segment );
			}
		}
		return folder;
	}

	/**
	 * The modification time in milliseconds, part of every cache entry's name.
	 */
	private static long versionOf( Adaptable item )
	{
		if ( item instanceof IoSource && ( (IoSource) item ).getLastModified() != null )
		{
			return ( (IoSource) item ).getLastModified().getTime();
		}
		if ( item instanceof FsNode && ( (FsNode) item ).getLastModifiedTime() != null )
		{
			return ( (FsNode) item ).getLastModifiedTime().getTime();
		}
		return 0;
	}

	private static String getTypeName( Class<?> type )
	{
		return type.getSimpleName().toLowerCase();
	}

	private File getMetadataFile( Adaptable item, Class<?> type )
	{
		File folder = getItemFolder( item );
		return folder == null ? null : new File( folder, getTypeName( type ) + "-" + versionOf( item ) + METADATA_XML_SUFFIX );
	}

	private File getErrorFile( Adaptable item, Class<?> type )
	{
		File folder = getItemFolder( item );
		return folder == null ? null : new File( folder, getTypeName( type ) + "-" + versionOf( item ) + METADATA_ERROR_SUFFIX );
	}

	private File getImageFile( IoSource item, String kind, String name )
	{
		File folder = getItemFolder( item );
		return folder == null ? null : new File( new File( folder, kind ), name + "-" + versionOf( item ) + IMAGE_EXTENSION );
	}

	private File getKeyframeFile( KeyFrameRequest request, TimeValue timestamp )
	{
		return getImageFile( request.getItem(), KEYFRAMES_FOLDER, request.getDimension().getWidth() + "_"
			+ request.getDimension().getHeight() + "_" + request.getScalingStrategy().ordinal() + "_"
			+ request.getRotationPolicy() + "_" + timestamp.toString().replaceAll( "[^0-9A-Za-z]", "_" ) );
	}

	/**
	 * Entries are named key-version.suffix. Deletes the entries of older versions beside the given
	 * file (same key and suffix, other modification time) and creates the folder the file goes to.
	 */
	private static void purgeSiblings( File file )
	{
		File folder = file.getParentFile();
		folder.mkdirs();
		String name = file.getName();
		int dash = name.lastIndexOf( '-' );
		String prefix = name.substring( 0, dash + 1 );
		String suffix = name.substring( name.indexOf( '.', dash ) );
		File[] siblings = folder.listFiles();
		if ( siblings == null )
		{
			return;
		}
		for ( File sibling : siblings )
		{
			String other = sibling.getName();
			if ( !other.equals( name ) && sibling.isFile() && other.startsWith( prefix ) && other.endsWith( suffix ) )
			{
				sibling.delete();
			}
		}
	}

	private static void deleteEntries( File folder, String prefix ) throws IOException
	{
		File[] entries = folder == null ? null : folder.listFiles();
		if ( entries == null )
		{
			return;
		}
		for ( File entry : entries )
		{
			if ( entry.getName().startsWith( prefix ) )
			{
				if ( entry.isDirectory() )
				{
					org.apache.commons.io.FileUtils.deleteDirectory( entry );
				}
				else
				{
					entry.delete();
				}
			}
		}
	}

	private static void deleteQuietly( File file )
	{
		if ( file != null )
		{
			file.delete();
		}
	}

	private static String readText( File file ) throws IOException
	{
		return file != null && file.isFile() ? new String( Files.readAllBytes( file.toPath() ), StandardCharsets.UTF_8 ) : null;
	}

	private static Folder getParent( FsNode node )
	{
		FsPath parent = node.getPath().getParent();
		return parent == null ? null : node.getFileSystem().getRoot().resolveFolderPath( parent );
	}

	private interface LockedAction
	{
		void run() throws Exception;
	}

	private interface LockedRead<T>
	{
		T read() throws Exception;
	}

	private <T> T readLocked( LockedRead<T> read )
	{
		return locked( lock.readLock(), read );
	}

	private void writeLocked( LockedAction action )
	{
		locked( lock.writeLock(), () -> {
			action.run();
			return null;
		} );
	}

	private static <T> T locked( Lock guard, LockedRead<T> read )
	{
		try
		{
			if ( !guard.tryLock( LOCK_TIMEOUT_SECONDS, TimeUnit.SECONDS ) )
			{
				throw new IOException( "could not acquire cache lock after " + LOCK_TIMEOUT_SECONDS + " seconds" );
			}
			try
			{
				return read.read();
			}
			finally
			{
				guard.unlock();
			}
		}
		catch ( InterruptedException e )
		{
			Thread.currentThread().interrupt();
			return null;
		}
		catch ( Exception e )
		{
			throw Throwables.propagate( e );
		}
	}
}
