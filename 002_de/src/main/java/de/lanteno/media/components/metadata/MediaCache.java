package de.lanteno.media.components.metadata;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;

import de.lanteno.base.Digests;
import de.lanteno.base.Disposables;
import de.lanteno.base.Pair;
import de.lanteno.base.PredicateFactory;
import de.lanteno.base.ThrowingRunnable;
import de.lanteno.files.CacheRoot;
import de.lanteno.content.CopyBuilder;
import de.lanteno.content.CopyOption;
import de.lanteno.files.CopyOption2;
import de.lanteno.files.FileContents;
import de.lanteno.content.IoSource;
import de.lanteno.files.FileOperations;
import de.lanteno.files.FilePredicates;
import de.lanteno.files.FileVisitor;
import de.lanteno.content.Folder;
import de.lanteno.content.RegularFile;
import de.lanteno.content.ContentType2;
import de.lanteno.content.FsNode;
import de.lanteno.content.StreamCopier;
import de.lanteno.files.UnsupportedMetadataException;
import de.lanteno.content.WriteOption;
import de.lanteno.file.FileUtils;
import de.lanteno.files.metadata.CachedException;
import de.lanteno.files.metadata.DefaultResolver;
import de.lanteno.files.metadata.MetadataCacheApi;
import de.lanteno.files.metadata.MetadataException;
import de.lanteno.watch.Resolver;
import de.lanteno.ffmpeg.FfmpegEncoderRegistry;
import de.lanteno.ffmpeg.encoder.FFScale;
import de.lanteno.ffmpeg.metadata.MetadataProvider;
import de.lanteno.media.codec.AspectRatio;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.codec.Dimension2;
import de.lanteno.media.codec.FitMode;
import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.codec.MediaBuffers;
import de.lanteno.media.codec.PixelFormat;
import de.lanteno.media.av.info.MediaContainer;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.media.av.info.TrackPair;
import de.lanteno.media.av.info.VideoTrack;
import de.lanteno.media.av.metadata.xml.OutdatedMetadataException;
import de.lanteno.media.av.xml.XmlMetadataCodec;
import de.lanteno.media.av.pipeline.source.StreamSelector;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.components.FrameExtractor;
import de.lanteno.media.components.FrameExtractorBuilder;
import de.lanteno.media.components.index.DeviceManager;
import de.lanteno.media.components.index.MountPointPath;
import de.lanteno.media.components.index.SystemIds;
import de.lanteno.media.components.index.VolumeProviderResourceEvent;
import de.lanteno.media.samples.metadata.SampleMetaData;
import de.lanteno.media.samples.metadata.SampleMetadataProvider;
import de.lanteno.support.events.EventBus;
import de.lanteno.support.features.FeatureToggles;
import de.lanteno.storage.AppStorage;
import de.lanteno.util.Predicates2Helper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import lombok.SneakyThrows;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaders;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MarkerFactory;

/**
 * 
 * A cache for expensive to compute descriptive, technical and sampled metadata.
 * 
 * Technical and descriptive metadata can be accessed using {@link #getMetadata(IoSource, Class)}.
 * 
 * Sampled data like thumbnails and keyframes is stored in the cache folder. This cache allows direct access to such
 * sampled data iff it has been previously computed and cached. 
 * 
 * Access to the cache files is guarded by a read/write lock, so that concurrent callers do not corrupt
 * cache files.
 *
 */
public class MediaCache implements ThrowingRunnable, Resolver, MetadataCacheApi {
	private static final int LOCK_TIMEOUT_SECONDS = 60;

	private static final int CACHE_LIMIT = 50000;

	static final String CACHE_FOLDER_NAME = "metaDataCache";
	/**
	 * This separates width, height and fit mode in thumbnail and keyframe names, and
	 * findLargerCachedThumbnail splits on it.
	 */
	private static final String SEPARATOR = "_";

    static final String THUMB_EXTENSION = ".jpg";
    static final String THUMBS_FOLDER = "thumbs";

    /**
     * Smaller BOXFIT_KEEP_ASPECT_RATIO thumbnails are derived by scaling a master of this edge
     * length.
     */
    public static final int MASTER_THUMB_SIZE = 512;
    public static final int MAX_THUMB_SIZE = 512;

    static final String METADATA_XML_SUFFIX = ".metadata.xml";
	static final String METADATA_ERROR_SUFFIX = ".metadata.error";

    static final String KEYFRAME_EXTENSION = ".jpg";
    static final String KEYFRAMES_FOLDER = "keyframes";
    
    private ReadWriteLock lock = new ReentrantReadWriteLock();

	private XmlMetadataCodec metadataXml = XmlMetadataCodec.create();

	@Inject
	private FeatureToggles configuration;

	@Inject
	private AppStorage storageService;

	@Inject
	private MetadataStore descriptiveStore;

	@Inject
	private EventBus eventBus;

	@Inject
	private DeviceManager sourceResolver;

	private Folder cacheFolder;

	private List<Resolver> providers = new ArrayList<>();

	private Set<Class<?>> supportedTypes = new LinkedHashSet<>();

	private Resolver defaultProvider;
	
	Logger logger = LoggerFactory.getLogger(MediaCache.class);

	/**
	 * Initializes this cache by setting up the storage of metadata
	 */
	@Override
	@PostConstruct
	public void run() {
		// The cache folder must be set before providers are registered, since DefaultResolver and
		// the listeners call back into this cache.
		this.cacheFolder = storageService.getCacheStorage().getRoot().resolveFolder(CACHE_FOLDER_NAME);
		
		// Registration order is the order of the providers list that resolve searches. The
		// descriptive store is therefore consulted before the technical and sample providers.
		registerProvider(this.descriptiveStore);
		registerProvider(new PipelineContentProvider());
		registerProvider(new MetadataProvider());
		registerProvider(new SampleMetadataProvider());
		defaultProvider = new DefaultResolver(this, this);
		
		// if cache folders are removed, we must also remove these in cache
		this.eventBus.subscribe(new CacheEventListener(this), VolumeProviderResourceEvent.class);
	}

	/**
	 * Resolves metadata of the given type through the default provider.
	 * 
	 * @param resource the resource to return metadata for
	 * @param type the type of metadata to be returned
	 * 
	 */
	public <T> T getMetadata(IoSource resource, Class<T> type) {
		return fetchMetadata(null, resource, type);
	}
	
	public <T> T getCachedMetadata(IoSource mediaFile, Class<T> metadataType) throws MetadataException {
		Pair<T, Long> metadata = readCachedMetadata(mediaFile, metadataType);
		if(metadata != null) {
			return metadata.first;
		} else {
			return null;
		}
	}


	/**
	 * Returns the first frame of cached keyframes decoded as an image for a requested point in time.
	 * 
	 * @param resource the file to retrieve the keyframe for
	 * @param width the requested width of the frame
	 * @param height the requested height of the frame
	 * @param fitMode how to fit the image if the aspect ratio of the original video differs frame the requested dimensions
	 * @param ticks the cached point in time to return the keyframe for
	 * @return the requested thumbnail or null
	 */
	public MediaBuffer getKeyframe(final IoSource resource, final int width, final int height, final FitMode fitMode, final long ticks) {
			return readLocked(
					() -> {
						// The cache stores keyframes as JPEG, so a hit is decoded back to BGRA.
						// The caller must release the result.
						RegularFile keyframe = getKeyframeFile(resource, width, height, fitMode, ticks);
						if (keyframe.exists()) {
							return decodeFirstFrame(keyframe);
						} else {
							return null;
						}
					});
	}

	/**
	 * Executes a {@link Retriever} with a read lock.
	 * 
	 * @param retriever the action to execute
	 * @return the result of the action (can be null)
	 */
	@SneakyThrows
	private <T> T readLocked(Retriever<T> retriever) {
		// The thread must not call writeLocked from inside a retriever. ReentrantReadWriteLock
		// cannot upgrade a held read lock, so the write attempt would wait the full timeout and
		// then fail.
		try {
			Lock guard = lock.readLock();
			
			if(!guard.tryLock(LOCK_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
				// The message repeats LOCK_TIMEOUT_SECONDS and must be kept in sync with it.
				// @SneakyThrows lets this checked IOException escape undeclared, which is why
				// public callers catch Exception and test for IOException.
				throw new IOException("could not acquire cache read lock after 60 seconds");
			}
			
			try {
				return retriever.retrieve();
			} finally {
				guard.unlock();
			}
		} catch (InterruptedException e) {
			// On interrupt the flag is restored and null is returned. Callers that unbox the
			// result, such as hasCachedThumbnail, must keep this in mind.
			Thread.currentThread().interrupt();
			return null;
		}
		
	}

	/**
	 * Executes a {@link ThrowingAction} with a write lock.
	 * 
	 * @param action the action to execute
	 */
	@SneakyThrows
	private void writeLocked(ThrowingAction action) {
		try {
			Lock guard = lock.writeLock();

			if(!guard.tryLock(LOCK_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
				throw new IOException("could not acquire cache write lock after 60 seconds");
			}

			try {
				// The write lock is reentrant, so an action may call other writeLocked methods, as
				// writeCachedMetadata does through invalidateCachedError.
				action.execute();
			} finally {
				guard.unlock();
			}
		} catch (InterruptedException e) {
			// On interrupt the action is skipped without error and only the interrupt flag signals
			// it.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Checks whether it makes sense to try to extract a thumbnail based on the file type
	 * 
	 * @param file the file which thumbnail retrieval is being tried
	 * @return true if there is a chance to retrieve a thumbnail
	 */
	public boolean supportsThumbnails(IoSource file) {
		try {
			ContentType2 type = file.getMediaType();
			
			if(type == null) { 
				return false;
			}
			
			de.lanteno.content.MediaType mediaCategory = type.getMediaType();
	
			if(mediaCategory == de.lanteno.content.MediaType.IMAGE) {
				Set<ContentType2> supportedImageTypes = Sets.newHashSet(
						ContentType2.JPEG, 
						ContentType2.PNG, 
						ContentType2.TIFF, 
						ContentType2.BMP, 
						ContentType2.GIF, 
						ContentType2.PSD,
						ContentType2.DNG, ContentType2.CR2, ContentType2.NEF, 
						ContentType2.ARW,
						ContentType2.TGA,
						ContentType2.WEBP
				);
				
				return supportedImageTypes.contains(type);
			} else if(mediaCategory == de.lanteno.content.MediaType.VIDEO || mediaCategory == de.lanteno.content.MediaType.AUDIO) {
				// R3D and BRAW are refused before their container metadata is read.
				if(Sets.newHashSet(ContentType2.R3D, ContentType2.BRAW).contains(type)) {
					return false;
				} else {
					MediaContainer container = file.adaptTo(MediaContainer.class); 
					
					// Audio-only containers have no video stream and therefore get no thumbnail.
					return container.getVideoStream() != null ? true : false;
				}
			} 
		} catch(Exception e) {
			// Any failure, including missing metadata, means no thumbnail support rather than an
			// exception.
			logger.warn("Error checking thumbnail support for {}:{}", file, e.getMessage());
			logger.debug("Exception was", e);
		}
		
		return false;
	}

	/**
	 * Returns an already cached thumbnail fitted to the requested dimensions. If there's no match,
	 * we return null.
	 * 
	 * @param resource to return the thumbnail for
	 * @param width the target thumbnail width
	 * @param height the target thumbnail height
	 * @param fitMode how to handle aspect ratio changes
	 * @return the MediaBuffer of the thumb or null, if the thumb is not yet present
	 */
	public MediaBuffer getThumbnail(final IoSource resource, 
			final int width, final int height, 
			final FitMode fitMode
	) {
		return 
			readLocked(() -> {
					RegularFile thumbnailFile = getThumbnailFile(resource, width, height, fitMode);
			
					if (thumbnailFile.exists()) {
						if(logger.isDebugEnabled()) logger.debug(MarkerFactory.getMarker("thumbnails"), "cache hit for {}, {}x{} {} ", resource, width, height, fitMode);
						
						return decodeFirstFrame(thumbnailFile);
					} else {
						if(logger.isDebugEnabled()) logger.debug(MarkerFactory.getMarker("thumbnails"), "cache miss for " + resource + ", " + width + "x" + height + " " + fitMode + " checking at " + thumbnailFile);
	
						return null;
					}
			}
		);
	}

	public <T> boolean hasCachedMetadata(IoSource resource, Class<T> type) {
		return isMetadataCached(resource, type);
	}
	
	public boolean hasCachedThumbnail(final IoSource resource,
			final int width, final int height, final FitMode fitMode) {
		
		return readLocked(() -> {
				RegularFile thumbnailFile = getThumbnailFile(resource, width, height, fitMode);
				
				return thumbnailFile.exists();
		});
	}

	public void copyMetadata(IoSource initial, IoSource finalFile) {
		logger.debug("Copying Metadata from {} to {}", initial, finalFile);
		
		MediaItem mediaItemFinal = finalFile.adaptTo(MediaItem.class);
		MediaItem mediaItemInitial = initial.adaptTo(MediaItem.class);
		
		mediaItemFinal.mergeFrom(mediaItemInitial);
		
		mediaItemFinal.save();

		copyCacheFolder(initial, finalFile);
		// The target gets the source's modification time, which takes part in getCacheKey for the
		// target file.
		copyFileTimestamp(initial, finalFile);
		
		if(initial instanceof RegularFile) {
			SampleMetaData initialSampleData = initial.getMetadata(SampleMetaData.class);
			
			if(initialSampleData != null) {
				// Sample data is copied only if the source actually computed it. A missing source
				// leaves the target unchanged.
				if(!initialSampleData.isMissing()) {
					// only copy sample data if it exists (was computed before)
					SampleMetaData finalSampleData = finalFile.getMetadata(SampleMetaData.class);
					
					if(finalSampleData != null) {
							finalSampleData.copyFrom(initialSampleData);
							finalSampleData.save();
					}
				}
			}
		}
	}

	/**
	 * We basically just call {@link #moveAllMetadata(MountPointPath, MountPointPath)} by using the {@link MountPointPath} of both
	 * arguments.
	 * 
	 * @param oldHandle the handle to move the metadata from
	 * @param newHandle the handle to move the metadata to
	 */
	public void moveMetadata(IoSource oldHandle, IoSource newHandle) {
		logger.debug("moving metadata from {} to {}", oldHandle.getLocation(), newHandle.getLocation());
		
		moveAllMetadata(oldHandle.adaptTo(MountPointPath.class), newHandle.adaptTo(MountPointPath.class));
	}
	
	
	/**
	 * Moves the cache folder, the descriptive metadata and the sample metadata from oldHandle to newHandle.
	 * 
	 * @param oldHandle the handle
	 * @param newHandle the handle
	 */
	public void moveAllMetadata(MountPointPath oldHandle, MountPointPath newHandle) {
		logger.debug("moving metadata from {} to {}", oldHandle, newHandle);
		
		// move cache folder
		moveCacheFolder(oldHandle, newHandle);
		
		// let store handle the rest
		MediaItem mediaItem = this.descriptiveStore.get(oldHandle);
		
		if(mediaItem != null) {
			logger.debug("moving descriptive metadata from {} to {}", oldHandle, newHandle);
			
			MediaItem written = this.descriptiveStore.get(newHandle);
			if(written != null) {
				written.mergeFrom(mediaItem);
			} else {
				written = mediaItem;
			}
			this.descriptiveStore.put(newHandle, written);
			
			// Storing null for the old handle removes its descriptive entry once it has been
			// merged into the new one.
			this.descriptiveStore.put(oldHandle, null);
        }
        
		// do not move meta data iff it is the same file
		// if we don't check, we actually destroy meta data
		if(!oldHandle.sameFileAs(newHandle)) {
			RegularFile oldFile = this.sourceResolver.resolveFile(oldHandle);
			RegularFile newFile = this.sourceResolver.resolveFile(newHandle);
			
			SampleMetaData oldSampleData = oldFile.getMetadata(SampleMetaData.class);
			SampleMetaData newSampleData = newFile.getMetadata(SampleMetaData.class);
			
			if(oldSampleData != null && !oldSampleData.isMissing()) {
					if(newSampleData != null) {
						newSampleData.copyFrom(oldSampleData);
						newSampleData.save();
					}
					
					// delete the old file
					oldSampleData.delete();
			} else if(newSampleData != null) {
				newSampleData.delete();
			}
		} else {
			logger.debug("Is move on same file {} -> {}, not moving sample metadata", oldHandle, newHandle);
		}
	}


	/**
	 * Returns a list of metadata based on the passed files. Null is returned in the metadata list when it cannot
	 * be determined.
	 * 
	 * @param resources to return metadata for
	 * @param type the type of metadata to be returned
	 * @return a list of matching metadata
	 */
	public <T>  List<T> getMetadataList(Iterable<? extends IoSource> resources, Class<T> type) {
        return collectMetadata(null, resources, type);
    }

	/**
	 * Extracts the thumbnail, returning null instead of raising an exception in case of interruption.
	 */
	public MediaBuffer getThumbnailSafely(IoSource resource, int width, int height, FitMode fitMode) {
		try {
			return extractThumbnail(null, resource, width, height, fitMode);
		} catch (InterruptedException e) {
			return null;
		}
	}

	public List<MediaBuffer> getThumbnails(Iterable<? extends IoSource> resources, int width, int height, FitMode fitMode) {
		return extractThumbnails(null, resources, width, height, fitMode);
	}

	/**
	 * Extracts thumbnails for multiple files at once.
	 * 
	 * Errors for particular files will be collected in a null value in the list.
	 * 
	 * @param resources the files to extract the thumbnails for
	 * @param width the requested thumbnail width
	 * @param height the requested thumbnail height
	 * @param fitMode how to fit the image into these dimensions
	 * @return a list of thumbnail mediabuffers or nulls for every failed file
	 */
	public List<MediaBuffer> extractThumbnails(ResultHandler<MediaBuffer> resultHandler, Iterable<? extends IoSource> resources, int width, int height, FitMode fitMode) {
        logger.debug(MarkerFactory.getMarker("thumbnails"), "thumbnail batch on {}, {}x{} {}", resources, width, height, fitMode);
    	
    	List<MediaBuffer> thumbnails = new ArrayList<MediaBuffer>();

        CHECK_ALL_INTERRUPTED:
    	for(IoSource resource : resources) {
            logger.debug("Thumbnail batch processing {}", resource);

    		// Thread.interrupted clears the flag. The batch stops and returns a list shorter than
    		// the input, with one entry per processed resource.
    		if(Thread.interrupted()) {
                logger.debug("Thumbnail batch interrupted");

                break CHECK_ALL_INTERRUPTED;
    		}

    		MediaBuffer thumbnail = null;
    		Exception exception = null;

    		try {
    			if(this.supportsThumbnails(resource)) {
                    logger.debug("Thumbnails supported by {}, extracting", resource);

    				thumbnail = extractThumbnail(null, resource, width, height, fitMode);
    			} else {
                    logger.debug("Thumbnails not supported by {}, skipping", resource);
    			}
    		} catch(InterruptedException interrupt) {
                logger.debug("Thumbnail batch interrupted while extracting thumbnail for {}", resource);
    			
    			// if we were interrupted, return immediately
    			break CHECK_ALL_INTERRUPTED;
    		} catch(Exception e) {
    			// if we encounter an exception here, do not fail fast
    			// as this is batch operation  we maximize the amount of thumbnails extracted
                logger.warn("failed extracting thumbnail for {}", resource);

    			thumbnail = null;
    			exception = e;

                logger.debug(MarkerFactory.getMarker("thumbnails"), "error was:", e);
    		}

    		// report the result to the handler, if any
    		reportResult(resultHandler, new Result(resource, thumbnail, exception != null ? ResultStatus.ERROR : ResultStatus.COMPLETE, exception));
    
    		// Unsupported resources add null with COMPLETE status, while failures add null with
    		// ERROR status. Indexes stay aligned with the processed resources.
    		thumbnails.add(thumbnail);
    	}

    	return thumbnails;
	}

	/**
	 * Returns keyframes for the given timecodes, taking cached frames from the cache and extracting the others.
	 * 
	 * @param resource the file to get the keyframes for
	 * @param width width of the extracted frame
	 * @param height height of the extracted frame
	 * @param fitMode the fitting mode 
	 * @param frameTimeCodes the list of timestamps to extract
	 * 
	 * @return a new list of keyframes as additional info by frameTimeCodes
	 */
	public List<MediaRequest> getKeyframes(IoSource resource, int width, int height, FitMode fitMode, Timestamp2... frameTimeCodes) {
		return extractKeyframes(null, resource, width, height, fitMode, frameTimeCodes);
	}

    /**
     * Extracts frames at the given timecodes from the passed resource and reports every frame to the passed handler.
     * 
     * <li>It first lists which frames are already cached</li> 
     * <li>Cached frames up to the first uncached one are placed in the returned list (and reported to the result handler)</li>
     * <li>Only uncached frames will be seeked and calculated</li>
     * <li>Any frame that is calculated will be cached</li>
     * 
     * @param resource the file to extract the keyframes for
     * @param width the width of the frames
     * @param height the height of the frames
     * @param fitMode how to fit the image into these dimensions
     * @param frameTimeCodes the list of unique timestamps to extract
     * @return a new list of keyframes as additional info by frameTimeCodes
     * 
     */
    public List<MediaRequest> extractKeyframes(ResultHandler<MediaRequest> resultHandler, final IoSource resource, int width, int height, FitMode fitMode, Timestamp2... frameTimeCodes) {
    	// Requires a non-null video resource and at least one timecode. Anything else fails before
    	// any cache access.
    	Preconditions.checkNotNull(resource);
    	Preconditions.checkNotNull(frameTimeCodes);
    	Preconditions.checkArgument(frameTimeCodes.length > 0, "empty timecodes list");
    	
    	// check whether the resource is video content
    	Preconditions.checkArgument(de.lanteno.content.MediaType.VIDEO == resource.getMediaType().getMediaType(), "non-video content");
    	
    	// timecodes are converted to the time base of the file
        final List<Timestamp2> completedFrames = new ArrayList<Timestamp2>();
        final List<Timestamp2> remainingFrames = new ArrayList<Timestamp2>();

    	final MediaContainer mediaContainer = resource.adaptTo(MediaContainer.class);
    	final TimeBase fileClock = TimeBase.of(mediaContainer.getVideoStream().getFormat().getTimeBase());

    	if(logger.isDebugEnabled()) {
    		logger.debug("extracting frames [" + Arrays.toString(frameTimeCodes) + "] using timebase " + fileClock);
    	}

    	// split the timecodes into cached and uncached ones
    	for(Timestamp2 timecode : frameTimeCodes) {
    		// Presence is checked by decoding the cached frame, which is then released at once.
    		// Cached frames are decoded a second time when they are published.
    		MediaBuffer frame = getKeyframe(resource, width, height, fitMode, timecode.convertTo(fileClock).ticks);

    		if(frame != null) {
    			logger.debug("cache hit {}", frame);

    			completedFrames.add(timecode);
    			frame.release();
    		} else {
    			logger.debug("cache miss {}", frame);

    			remainingFrames.add(timecode);
    		}
    	}

    	if(logger.isDebugEnabled()) {
    		logger.debug("timecodes: " + Arrays.asList(frameTimeCodes) + ", cached: " + completedFrames + ", uncached: " + remainingFrames);
    	}

    	boolean extractionRequired = remainingFrames.size() > 0;
    	
    	logger.debug("extraction required: {}", extractionRequired);

    	
    	List<MediaRequest> images = new ArrayList<MediaRequest>();
    	
    	List<Timestamp2> remainingKeyframes = new LinkedList<Timestamp2>(completedFrames);
    	
    	// Example: timecodes 1s, 2s, 3s with 1s and 3s cached. This loop publishes 1s and stops at
    	// 3s. The extractor yields 2s, which publishes nothing earlier than itself and then
    	// itself. The final loop publishes 3s, giving 1s, 2s, 3s.
    	for(Timestamp2 timecode : completedFrames) {
    		logger.debug("checking timecode {}", timecode);

    		if(extractionRequired) {
    			// remainingFrames.get(0) is the earliest uncached timecode when the input is
    			// ascending. Cached frames after it are held back in remainingKeyframes so they
    			// can be interleaved with extracted frames in timecode order.
    			if(timecode.isAfter(remainingFrames.get(0))) {
        			logger.debug("stopping after {}"  + timecode);
        			break;
        		}
    		}
    		
    		long ticks = timecode.convertTo(fileClock).ticks;

    		MediaBuffer frame= getKeyframe(resource, width, height, fitMode, ticks);
    		logger.debug("getting cached key frame for " + resource + " at " + timecode + ", ticks " + ticks);
    		
    		// add the goodie to the result list
    		MediaRequest mediaRequest = new MediaRequest(frame, timecode);
    		if(resultHandler != null) {
    			reportResult(resultHandler, new Result(resource, mediaRequest, ResultStatus.COMPLETE, null));
    		}
    		
    		images.add(mediaRequest);
    		
			remainingKeyframes.remove(timecode);
    	}

    	if(extractionRequired) {
    		try {
	    		FrameExtractor imageIterator = FrameExtractor.builder(resource)
	    					.setPixelFormat(PixelFormat.BGRA)
		    				.setDimensions(width, height)
		    				.setScalingStrategy(fitMode)
		    				.setTimestampSource(remainingFrames).build();
	    		
	    		try {
	    			for(MediaBuffer rgbaFrame : imageIterator) {
				    	// Thread.interrupted clears the flag, so it is set again before returning
				    	// the partial list. The extractor is still disposed by the finally block.
				    	if(Thread.interrupted()) {
				    		Thread.currentThread().interrupt();
				    		return images;
				    	}
						Timestamp2 inFileCode = rgbaFrame.getTimestamp().toTimecode(
								mediaContainer.getStartTime()
						);
							
						// The frame is cached under ticks derived from its own decoded timestamp
						// relative to the container start. A later lookup hits only if the
						// requested timecode converts to the same ticks.
						cacheKeyframe(resource, width, height, fitMode, inFileCode.convertTo(fileClock).ticks, rgbaFrame);
						
			    		// publish cached frames that lie before the extracted frame
						ArrayList<Timestamp2> rCopy = new ArrayList<Timestamp2>(remainingKeyframes);
						
			    		outer:for(Timestamp2 textTc : rCopy) {
			    			if(textTc.isAfter(inFileCode)){
			    				// we don't want this timecode. Leave for next run
			    				break outer;
			    			} else {
			    				long ticks = textTc.convertTo(fileClock).ticks;
			    				MediaBuffer cachedFrame= getKeyframe(resource, width, height, fitMode, ticks);
			    				
			    				logger.debug("publishing cached key frame for " + resource + " at " + textTc + ", ticks " + ticks);
			    				
			    				// Frames found in the split loop are expected to still be on disk.
			    				// A concurrent clear or purge makes this fail.
			    				Preconditions.checkState(cachedFrame != null, "cached keyframe not there anyomore");
			    				
			    				MediaRequest mediaRequest = new MediaRequest(cachedFrame, textTc);
			    				if(resultHandler != null) {
			    					reportResult(resultHandler, new Result(resource, mediaRequest, ResultStatus.COMPLETE, null));
			    				}
			    				
			    				images.add(mediaRequest);
			    				
			    				remainingKeyframes.remove(textTc);
			    			}
			    		}
			    		
			    		// now return freshly computed
			    		MediaRequest mediaRequest = new MediaRequest(rgbaFrame, inFileCode);
			    		reportResult(resultHandler, new Result(resource, mediaRequest, ResultStatus.COMPLETE, null));
			    		
			    		images.add(mediaRequest);
	    			}
	    			
	    			// publish the cached frames that lie after the last extracted frame
	    			for(Timestamp2 timecode : new ArrayList<Timestamp2>(remainingKeyframes)) {
	    				long ticks = timecode.convertTo(fileClock).ticks;
	    				MediaBuffer cachedFrame= getKeyframe(resource, width, height, fitMode, ticks);
	    				
	    				logger.debug("publishing cached key frame for " + resource + " at " + timecode + ", ticks " + ticks);
	    				
	    				MediaRequest mediaRequest = new MediaRequest(cachedFrame, timecode);
	    				if(resultHandler != null) {
	    					reportResult(resultHandler, new Result(resource, mediaRequest, ResultStatus.COMPLETE, null));
	    				}
	    				
	    				images.add(mediaRequest);
	    				
	    				remainingKeyframes.remove(timecode);
	    			}
	    		} finally {
	    			Disposables.dispose(imageIterator);
	    		}
	    		return images;
    		} catch(Exception e) {
    			logger.error("Error extracting keyframes", e);
    			
    			throw e;
    		}
    	}

    	return images;
    }

	/**
	 * Encodes an image into the given container format and writes it to the given handle.
	 * 
	 * @param image the source of the image
	 * @param format the container format
	 * @param resource the target handle 
	 */
	public void writeImage(MediaBuffer image, ContainerFormat format, IoSource resource) throws IOException {
		FrameExtractorBuilder builder = FrameExtractor.builder(new StreamSelector(image));
		
		if(ContainerFormat.JPEG.equals(format)) {
			// MJPEG is fed YUV420P, so BGRA input is converted before encoding. PNG keeps the
			// source pixel format.
			builder.setEncoder(FfmpegEncoderRegistry.MJPEG);
			builder.setPixelFormat(PixelFormat.YUV420P);
		} else if(ContainerFormat.PNG.equals(format)) {
			builder.setEncoder(FfmpegEncoderRegistry.PNG);
		} else {
			throw new IllegalArgumentException("Container format " + format + " not supported in writeImage");
		}
		
		FrameExtractor builded = builder.build();
		
		MediaBuffer frame = null;
		WritableByteChannel output = null;
		
		try {
			frame = builded.iterator().next();
			
			output = resource.openChannel(WriteOption.OVERWRITE);
			
			// Only the first encoded frame's first data plane is written, and any existing content
			// is overwritten.
			output.write(frame.getData(0));
		} finally {
			Disposables.dispose(builded);
			MediaBuffers.releaseQuietly(frame);
			StreamCopier.closeQuietly(output);
		}
	}

	/**
	 * Purges the content of the cache storage root and with it all cache files
	 */
	public void clear() {
		writeLocked(() -> {
			// The whole cache folder is walked under the write lock, so no reader sees a
			// half-cleared cache.
			this.cacheFolder.walk(createClearer());
			
			this.logger.debug("Successfully cleared cache. All items deleted.");
		});
	}
	
	/**
	 * Purges the content of the cache folder associated with a certain file
	 * 
	 * @param resource the file whose cache folder is cleared
	 */
	public void clearThumbnails(IoSource resource) {
		CacheRoot systemId = SystemIds.getSystemId(resource);

		// This clears everything under the resource's system-id folder, including keyframes and
		// metadata or error files, not only thumbnails.
		writeLocked(() -> {
        	Folder resourceFolder = cacheFolder.resolveFolder(systemId);
        	
            if (resourceFolder.exists()) {
            	// purge resource cache folder
                logger.debug("clearing cache folder {}", resourceFolder);
                
                resourceFolder.walk(createClearer());
            }
        });
	}
	
	/**
	 * Copies the cache at the source file storage folder to the cache at the target file storage folder.
	 * 
	 * @param from the {@link IoSource} for the source of the cache
	 * @param to the {@link IoSource} for the target of the cache
	 * 
	 */
	public void copyCacheFolder(IoSource from, IoSource to) {
		final Folder fromAccessor = cacheFolder.resolveFolder(
				SystemIds.getSystemId(from)
		);
		
		writeLocked(() -> {
			if(!fromAccessor.exists()) {
				logger.debug("cache folder {} for {} does not exist", fromAccessor, from);
				return;
			} 
			
			Folder toAccessor = cacheFolder.resolveFolder(
					SystemIds.getSystemId(to)	
			);
			
			// The target is created if missing, and existing files with the same name are
			// replaced.
			if(!toAccessor.exists()) {
				toAccessor.create();
			}
			
			logger.debug("copying cache from " + from + "(" + fromAccessor + ") to " + to + "(" + toAccessor + ")");

			fromAccessor.walk(
				FileOperations.copyTo(
					toAccessor, // destination folder
					FileOperations.withOptions(CopyBuilder.create()
							.with(CopyOption2.REPLACE_EXISTING))
					)
			);
		});
	}
	
	
	public void moveCache(IoSource from, IoSource to) {
		moveCacheFolder(
				this.sourceResolver.getMountPointPath(from),
				this.sourceResolver.getMountPointPath(to)
		);
	}
	
	public void moveCacheFolder(MountPointPath fromPath, MountPointPath toPath) {
		final Folder fromAccessor = this.cacheFolder.resolveFolder(
				SystemIds.getSystemId(fromPath)
		);
		
		writeLocked(() -> {
			if(!fromAccessor.exists()) {
				logger.debug("cache folder {} for {} does not exist", fromAccessor, fromPath);
				return;
			}

			Folder toAccessor = cacheFolder.resolveFolder(
					SystemIds.getSystemId(toPath)	
			);

			logger.debug("moving cache from " + fromPath + "(" + fromAccessor + ") to " + toPath + "(" + toAccessor + ")");

			if(toAccessor.exists()) {
				// empty the target folder if it has content
				if(toAccessor.getChildren().iterator().hasNext()) {
					toAccessor.walk(FileOperations.delete());
					if(!toAccessor.exists()) {
						toAccessor.create();
					}
				}
			} 
			
			// The source folder is moved as a whole, so it no longer exists afterwards.
			fromAccessor.moveTo(toAccessor, CopyOption.REPLACE_EXISTING);
		});
	}
	
	
	
	public Resolver getProvider() {
		return this.defaultProvider;
	}
	
	@Override
	public List<Class<?>> listTypes() {
		// A copy is returned, so callers cannot alter the registered types.
		return new ArrayList<Class<?>>(this.supportedTypes);
	}

	@Override
	public <T> T resolve(FsNode object, Class<T> type) {
		Resolver provider = Predicates2Helper.find(this.providers, new ContentTypePredicate(this, type));
        // An unknown metadata type fails immediately instead of returning null.
        if(provider == null) {
            throw new UnsupportedMetadataException("Metadata of type " + type + " not supported");
        }

        return provider.resolve(object, type);
    }

	/**
	 * @return whether a metadata cache file of the given type exists
	 */
	private boolean isMetadataCached(FsNode object, Class type) {
		final IoSource resource = (IoSource) object;
		
		return readLocked(() -> {
				RegularFile metadataFile = getMetadataFile(resource, type);
				
				return metadataFile.exists();
		});
	}

	@Override
	public <T> Pair<T, Long> readCachedMetadata(FsNode object, final Class<T> type) throws MetadataException {
		final IoSource file = (IoSource) object;
		
		try {
			return readLocked(() -> {
					final RegularFile metadataFile = getMetadataFile(file, type);
					
					if(!metadataFile.exists()) {
						return null;
					} 
					
					Element rootNode = readXml(metadataFile);
					
					try {
						T serialized;
						
						// Only MediaContainer and TrackPair can be read back. Other types throw
						// IllegalStateException.
						if(MediaContainer.class.isAssignableFrom(type)) {
							serialized = type.cast(
									metadataXml.parseContainer(rootNode, true)
							);
						} else if(TrackPair.class.isAssignableFrom(type)) {
							serialized = type.cast(
								metadataXml.parsePicture(rootNode, true)
							);
						} else {
							throw new IllegalStateException("don't know how to deal with cached metadata of type " + type + " in " + metadataFile.getAbsolutePath());
						}
						
						// The second element is the cache file's modification time in
						// milliseconds.
						return Pair.of(serialized, metadataFile.getLastModified().getTime());
					} catch(OutdatedMetadataException om) {
						logger.debug("ignoring outdated cached metadata of version " + om.getVersion());
						
						return null;
					}
			});
		} catch (Exception e) {
			if(e instanceof IOException) {
				throw new MetadataException("Error retrieving cached metadata of type " + type + " for " + object, e);
			}
			throw e;
		}
	}

	@Override
	public <T> void writeCachedMetadata(FsNode object, final Class<T> type, final T value) throws MetadataException {
		try {
			writeLocked(() -> {
					Element rootNode = null;
					// Only MediaContainer and TrackPair values are serialized. Other classes leave
					// rootNode null and nothing is written.
					if(MediaContainer.class.isAssignableFrom(value.getClass())) {
						rootNode = metadataXml.toXml((MediaContainer) value);
					} else if(TrackPair.class.isAssignableFrom(value.getClass())) {
						rootNode = metadataXml.toXml((TrackPair) value);
					}
					
					// dump the info as XML
		            try {
		            	if(rootNode != null) {
							RegularFile metadataFile = getMetadataFile((IoSource) object, type);
			            	
			            	logger.debug("writing cache file {} for {}", metadataFile, object);
			            	
			            	writeXml(rootNode, metadataFile);
		            	}
					} catch (IOException e) {
						throw new MetadataException("Error caching metadata of type " + type + " for " + object, e);
					}

		            // metadata is cached now, so a cached error is obsolete
		            invalidateCachedError(object, type);
			});
		} catch (Exception e) {
			if(e instanceof IOException) {
				throw new MetadataException("Error caching metadata of type " + type + " for " + object, e);
			}
			throw e;
		}
	}
	
	@Override
	public <T> void invalidateMetadata(FsNode object, final Class<T> type) throws MetadataException {

		try {
			writeLocked(() -> {
					final RegularFile metadataFile = getMetadataFile((IoSource) object, type);

					// Both the metadata and any cached error are removed, so the next read
					// recomputes from scratch.
					if (metadataFile.exists()) {
						metadataFile.delete();
					}

					final RegularFile errorFile = getErrorFile((IoSource) object, type);

					if (errorFile.exists()) {
						errorFile.delete();
					}
			});
		} catch (Exception e) {
			if(e instanceof IOException) {
				throw new MetadataException("Error invalidating metadata of type " + type + " for " + object, e);
			}
			throw e;
		}
	}

	@Override
	public <T> Pair<? extends Exception, Long> readCachedError(FsNode handle, final Class<T> type) throws MetadataException {
		final IoSource file = (IoSource) handle;
		
		try {
			return readLocked(() -> {
					// do not return an error if we have metadata cached
					if(isMetadataCached(file, type)) {
						return null;
					}
					
					final RegularFile errorFile = getErrorFile(file, type);
					if (errorFile.exists()) {
						String errorMessage = new String(FileContents.read(errorFile), Charsets.UTF_8);
						
						logger.debug("Returning cached error: {}", errorMessage);
						
						// The timestamp is the source file's modification time, not that of the
						// error file.
						return Pair.of(new CachedException(errorMessage), file.getLastModified().getTime());
					}

					return null;
			});
		} catch (Exception e) {
			if(e instanceof IOException) {
				throw new MetadataException("Error retrieving cached error for " + file + ", type " + type);
			}
			throw e;
		}
	}

	/**
	 * Writes a cached error to the storage.
	 * 
	 * The given error is only cached if there is no file existing. As such, this method can safely be used in pre-check scenarios
	 * without the risk of overriding already existing exceptions.
	 * 
	 * @param object the object to cache the error for
	 * @param type the type of metadata that threw the exception
	 * 
	 * @param exception the exception that occured
	 */
	@Override
	public <T> void writeCachedError(FsNode object, final Class<T> type, final Exception exception) throws MetadataException {
		final IoSource file = (IoSource) object;
		
		try {
			writeLocked(() -> {
					RegularFile errorFile = getErrorFile(file, type);
					
					// Only the first error is kept. Later errors for the same type are ignored
					// until invalidateCachedError or invalidateMetadata removes the file.
					if(!errorFile.exists()) {
						errorFile.create();
			
						PrintWriter writer = null;
						
						try {
							String message = Throwables.getStackTraceAsString(exception);
							
							logger.debug("caching error for {}:{}", object, message);
							
							// The atomic write keeps readers from seeing a partly written error
							// message.
							BufferedOutputStream out = new BufferedOutputStream(errorFile.openOutputStream(WriteOption.OVERWRITE, WriteOption.ATOMIC));
							writer = new PrintWriter(
									new OutputStreamWriter(out, Charsets.UTF_8)
							);
							writer.print(message);
						} finally {
							StreamCopier.closeQuietly(writer);
						}
					}
			});
		} catch (Exception e) {
			if(e instanceof IOException) {
				throw new MetadataException("Error caching error for metadata of type " + type + " for " + object, e);
			}
			throw e;
		}
	}

	@Override
	public <T> void invalidateCachedError(final FsNode object, final Class<T> type) throws MetadataException {
		try {
			writeLocked(() -> {
					final RegularFile metadataFile = getErrorFile((IoSource) object, type);
					
					if(metadataFile.exists()) {
						metadataFile.delete();
					}
			});
		} catch (Exception e) {
			if(e instanceof IOException) {
				throw new MetadataException("Error invalidating cached error for metadata of type " + type + " for " + object, e);
			}
			throw e;
		}
	}

	/**
	 * Produces "<TypeName>-<cacheKey><suffix>" under the resource's system-id folder, e.g.
	 * "AVContainer-<key>.metadata.xml".
	 */
	static RegularFile resolveCacheFile(IoSource resource, Class<?> type, final String suffix, Folder parent) {
    	CacheRoot resourceFolderId = SystemIds.getSystemId(resource);

    	// create cache file name
    	StringBuilder cacheFileName = new StringBuilder();
        cacheFileName.append(getTypeName(type));
        cacheFileName.append("-");
        cacheFileName.append(getCacheKey(resource));
        cacheFileName.append(suffix);
        
        RegularFile cacheFile = parent.resolveFile(resourceFolderId.resolve(cacheFileName.toString()));
        
        return cacheFile;
    }

    /**
     * Adds a resolver to the internal list of providers and registers the metadata types it supports.
     * 
     * @param provider a {@link Resolver}
     */
    private void registerProvider(Resolver provider) {
    	// supportedTypes is a LinkedHashSet, so types keep registration order and duplicates
    	// across providers collapse.
    	this.supportedTypes.addAll(provider.listTypes());
        this.providers.add(provider);
    }


    private <T> List<T> collectMetadata(ResultHandler<T> resultHandler, Iterable<? extends IoSource> resources, Class<T> type) {
        List<T> metadatas = new ArrayList<T>();
    
        CHECK_ALL_INTERRUPTED:
    	for(IoSource resource : resources) {
    		// As in extractThumbnails, an interrupt ends the batch early and clears the flag.
    		if(Thread.interrupted()) {
    			break CHECK_ALL_INTERRUPTED;
    		}
    		
    		T metadata = null;
    		Exception exception = null;
    		
			try {
				metadata = getMetadata(resource, type);
			} catch(Exception e) {
				logger.warn("failed extracting metadata for '" + resource + "'", e);

				metadata = null;
				exception = e;
			}
			
			reportResult(resultHandler, new Result(resource, metadata, exception != null ? ResultStatus.ERROR : ResultStatus.COMPLETE, exception));
    		
    		metadatas.add(metadata);
    	}
        
        return metadatas;
    }
    

    @SneakyThrows
    private MediaBuffer extractThumbnail(ResultHandler<MediaBuffer> resultHandler, IoSource resource, final int width, final int height, FitMode fitMode) throws InterruptedException {
		Preconditions.checkState(supportsThumbnails(resource), "attempt to extract thumbnail from unsupported format " + resource);
		
        resource.getMediaType();
        MediaBuffer thumbnail = null;

        logger.debug(MarkerFactory.getMarker("thumbnails"), "requesting thumbnail for {}, {}x{} {}", resource, width, height, fitMode);

        // if technical extraction failed, caching of the exception gives us instant rejection of that
        Exception technicalExtractionError = getCachedTechnicalError(resource);
        
        // A cached extraction error rejects the resource without touching the source. With a
        // handler, the error is reported and null is returned; without one, it is thrown.
        if(technicalExtractionError != null) {
        	if(resultHandler != null) {
        		reportResult(resultHandler, new Result(resource, null, ResultStatus.ERROR, technicalExtractionError));

        		return null;
        	} else {
        		throw technicalExtractionError;
        	}
        }
        
        try {
	        thumbnail = getThumbnail(resource, width, height, fitMode);
        
		    if (thumbnail != null) {
		    	// if we have a cache hit, we don't need to notify anybody
		    	logger.debug(MarkerFactory.getMarker("thumbnails"), "returning cached thumbnail");
		
		    	return thumbnail;
		    } 
            
			MediaBuffer largerCachedThumb = getLargerCachedThumbnail(resource, width, height, fitMode);

			    if (largerCachedThumb != null) {
			    	try {
				    	VideoTrack masterTrack = (VideoTrack) largerCachedThumb.getTrack(MediaTrack.class);
				
				    	logger.debug("computing thumbnail from larger cached thumbnail " + masterTrack.getWidth() + "x" + masterTrack.getHeight());
				
				    	int scaledWidth = Math.min(width, masterTrack.getWidth());
				        int scaledHeight = Math.min(height, masterTrack.getHeight());
				        
				    	Dimension2 desiredDims = new Dimension2(scaledWidth, scaledHeight).fitTo(AspectRatio.of(masterTrack.getWidth(), masterTrack.getHeight()));
				
				        if(desiredDims.getWidth() != masterTrack.getWidth() || desiredDims.getHeight() != masterTrack.getHeight()) {
				            thumbnail = scaleImage(largerCachedThumb, desiredDims.getWidth(), desiredDims.getHeight());
				        } else {
				            thumbnail = largerCachedThumb;
				        }
				
						cacheThumbnail(resource, width, height, fitMode, thumbnail);
			    	} finally {
						// The larger cached buffer is released unless it is returned unchanged as
						// the thumbnail, in which case the caller owns it.
						if(thumbnail != largerCachedThumb) {
							MediaBuffers.releaseQuietly(largerCachedThumb);
						}
			    	}
			    } else {
					logger.debug("no larger version found, computing thumbnail from {}", resource);
					
				    // Only BOXFIT_KEEP_ASPECT_RATIO requests smaller than the master, e.g.
				    // 128x128, first cache a 512x512 master. Later requests of any smaller size
				    // can then be scaled from the master instead of decoding the source again.
				    if((width < MASTER_THUMB_SIZE || height < MASTER_THUMB_SIZE) && fitMode == FitMode.BOXFIT_KEEP_ASPECT_RATIO) {
				    	logger.debug("precomputing master thumbnail for {}", resource);
				    	
						MediaBuffer masterThumb = computeThumbnail(resource, MASTER_THUMB_SIZE, MASTER_THUMB_SIZE, fitMode);
			
						if(masterThumb != null) {
							try {
								VideoTrack masterTrack = (VideoTrack) masterThumb.getTrack(MediaTrack.class);
								
								cacheThumbnail(resource, MASTER_THUMB_SIZE, MASTER_THUMB_SIZE, fitMode, masterThumb);
								
								// it may happen that we do not obtain keyframes of the required size from the input.
								if(masterTrack.getWidth() == MASTER_THUMB_SIZE || masterTrack.getHeight() == MASTER_THUMB_SIZE) {
									// masterThumb got cached earlier and can be used for scaling the requested thumbnail size
									Dimension2 desiredDims = new Dimension2(width, height).fitTo(AspectRatio.of(masterTrack.getWidth(), masterTrack.getHeight()));
									
									logger.trace("Scaling from master ({}x{}) to {}x{}", masterTrack.getWidth(), masterTrack.getHeight(), desiredDims.getWidth(), desiredDims.getHeight());
									
									thumbnail = scaleImage(masterThumb, desiredDims.getWidth(), desiredDims.getHeight());
								}
							} finally {
								// The master is always released here, because scaleImage returns a
								// separate buffer that becomes the thumbnail.
								MediaBuffers.releaseQuietly(masterThumb);
							}
						}
					}
			    
					 // extract the preferred thumbnail from the source if still not existing
				    if(thumbnail == null) {
					    logger.trace("Neither cached nor master thumb available, extracting with {}x{}", Integer.valueOf(width), Integer.valueOf(height));
				    	
						thumbnail = computeThumbnail(resource, width, height, fitMode);
				    }
				    
				    if(thumbnail != null) {
					    cacheThumbnail(resource, width, height, fitMode, thumbnail);
				    }
			    }
        } catch(Exception e) {
			if(resultHandler != null) {
				reportResult(resultHandler, new Result(resource, null, ResultStatus.ERROR, e));
			}
			
        	throw e;
        }

        if(resultHandler != null) {
        	reportResult(resultHandler, new Result(resource, thumbnail, ResultStatus.COMPLETE, null));
        }

		return thumbnail;
    }


	private MediaBuffer scaleImage(MediaBuffer masterBuffer, int scaleToWidth, int scaleToHeight) {
		FFScale ffscale = null;
		
		try {
			// The scaler is always released, even when configuration or scaling fails.
			ffscale = new FFScale();
			ffscale.width().set(Integer.valueOf(scaleToWidth));
			ffscale.height().set(Integer.valueOf(scaleToHeight));
			
    		ffscale.configure(masterBuffer.getTrack(MediaTrack.class));
			
			return ffscale.scale(masterBuffer);
		} finally {
    		// dispose ffScale immediately
    		ffscale.release();
		}
	}

    /**
     * Computes a thumbnail image for the given resource with the given size.
     * 
     * @param resource the file to compute the thumbnail for
     * @param thumbnailWidth the requested width
     * @param thumbnailHeight the requested height
     * @param fitMode how to fit the image into these dimensions
     * @return the thumbnail or null if the resource does not support thumbnails
     */
    private MediaBuffer computeThumbnail(IoSource resource, int thumbnailWidth, int thumbnailHeight, FitMode fitMode) {
    	logger.debug("extracting thumbnail for " + resource + " " + thumbnailWidth + "x" + thumbnailHeight);
    	
    	ContentType2 mediaType = null;
    	MediaBuffer thumbnail = null;
    	
		// can we actually extract the thumbnail?
        if(!supportsThumbnails(resource)) {
        	return thumbnail;
        }
        
    	FrameExtractor frameExtractor = null;
    	
        try {
			FrameExtractorBuilder builder = FrameExtractor
			       .builder(resource)
			       .setPixelFormat(PixelFormat.BGRA)
			       .setDimensions(thumbnailWidth, thumbnailHeight)
			       .setUseSourceStream(true)
			       .setScalingStrategy(fitMode)
			       .setAllowUpscaling(false);
			
			mediaType = resource.getMediaType();
			
			if(mediaType.getMediaType().equals(de.lanteno.content.MediaType.VIDEO)) {
				MediaItem metadata = resource.adaptTo(MediaItem.class);
				MediaContainer container = resource.adaptTo(MediaContainer.class);
				
				Timestamp2 posterFrameTime = metadata.getPosterFrameTime();
				
				// An explicit poster frame time wins, and the stored thumbnail time is only a
				// fallback.
				if(posterFrameTime == null && metadata.getThumbnailTime() != null){
					// take the defined existing thumbnail time or nothing
					posterFrameTime = metadata.getThumbnailTime();
				}
				
				if(posterFrameTime != null) {
						// A poster time at or beyond the duration has no frame to decode, so it is
						// ignored and extraction starts at the default position.
						if(posterFrameTime.equals(container.getDuration()) || posterFrameTime.isAfter(container.getDuration())) {
							logger.warn("Ignoring invalid poster frame time {}", posterFrameTime);
						} else {
							builder.setInPoint(posterFrameTime);
						}
				}
			}
			
			frameExtractor = builder.build();
			
            thumbnail = frameExtractor.iterator().next();
        } finally {
        	Disposables.dispose(frameExtractor);
		}
		
        return thumbnail;
    }

    private void cacheThumbnail(IoSource resource, int width, int height, FitMode fitMode, final MediaBuffer thumbnail) {
		// The path is resolved outside the lock, so the stale-folder purge in getThumbnailFolder
		// also runs unlocked.
		final RegularFile thumbnailFile = getThumbnailFile(resource, width, height, fitMode);
    	final String messagePrefix = "caching thumbnail for {} at {}";
    	
		writeLocked(() -> {
	    		logger.debug(messagePrefix, resource, thumbnailFile);
	
				if (!thumbnailFile.exists()) {
					thumbnailFile.create();
				}
		
				// The file name encodes the requested size, not the buffer's actual dimensions.
				writeImage(thumbnail, ContainerFormat.JPEG, thumbnailFile);
		});
	}

    private MediaBuffer decodeFirstFrame(RegularFile thumbnailFile) {
    	FrameExtractor frameExtractor = FrameExtractor.builder(thumbnailFile)
				.setPixelFormat(PixelFormat.BGRA)
				.build();
		try {
			// The returned buffer belongs to the caller, who must release it.
			MediaBuffer frame = frameExtractor.iterator().next();
			
			return frame;
		} finally {
			frameExtractor.dispose();
		}
	}

	private void cacheKeyframe(IoSource resource, int width, int height, FitMode fitMode, long inFileCodeTicks, final MediaBuffer frame) {
		final RegularFile thumbnailFile = getKeyframeFile(resource, width, height, fitMode, inFileCodeTicks);
	    	
		// write image needs write access
		writeLocked(() -> {
				if (!thumbnailFile.exists()) {
					thumbnailFile.create();
				}
		
				writeImage(frame, ContainerFormat.JPEG, thumbnailFile);
		});
	}

    /**
     * Decodes the smallest cached thumbnail that is larger than the requested size, if any.
     *
     * @param resource the file to look up the thumbnail for
     * @return the decoded thumbnail or null
     */
    private MediaBuffer getLargerCachedThumbnail(IoSource resource, int thumbnailWidth, int thumbnailHeight, FitMode fitMode) {
    	return readLocked(() -> {
	    	final RegularFile largestThumb = findLargerCachedThumbnail(resource, thumbnailWidth, thumbnailHeight, fitMode);
	
	        if (largestThumb != null && largestThumb.exists()) {
	            return decodeFirstFrame(largestThumb);
	        } else {
	            return null;
	        }
    	});
    }

	private Exception getCachedTechnicalError(IoSource resource) {
		try {
			ContentType2 mediaType = resource.getMediaType();
			
			Exception cachedError = null;
			
			{
				switch(mediaType.getMediaType()) {
				case VIDEO:
				case AUDIO:
					Pair<? extends Exception, Long> avError = readCachedError(resource, MediaContainer.class);
					// Video and audio files check errors cached for MediaContainer, images check
					// TrackPair, and other categories never have a cached technical error.
					return avError != null ? avError.first : null;
				case IMAGE:
					Pair<? extends Exception, Long> pictureError = readCachedError(resource, TrackPair.class);
					cachedError = pictureError != null ? pictureError.first : null;
					break;
				default:						
					return null;
				}
			}

			return cachedError;
		} catch(Exception e) {
			// Any failure while reading the error is wrapped, so it aborts thumbnail extraction
			// instead of passing as "no error".
			throw new RuntimeException("Error retrieving cached technical metadata error", e);
		}
	}
	
	@SneakyThrows
	private <T> T fetchMetadata(ResultHandler<T> resultHandler, IoSource resource, Class<T> type) {
		logger.debug("getting metadata type {} for {}", type, resource);
			
		T metadata = null;
		
		try {
			// Only IOExceptions are reported to the handler before being rethrown. Other
			// exceptions propagate unreported.
			metadata = defaultProvider.resolve(resource, type);
		} catch(Exception e) {
			if(e instanceof IOException) {
				reportResult(resultHandler, new Result(resource, null, ResultStatus.ERROR, e));
			}

			throw e;
		}

		reportResult(resultHandler, new Result(resource, metadata, ResultStatus.COMPLETE, null));

		return metadata;
	}
    
    private static void reportResult(ResultHandler resultHandler, Result result) {
    	if(resultHandler == null) {
    		return;
    	}
    	
    	resultHandler.process(result);
	}

	private static void copyFileTimestamp(IoSource from, IoSource to) {
		File toFile = FileUtils.fromContent(to);
		
		toFile.setLastModified(from.getLastModified().getTime());
	}
    
    /**
     * Searches the cached thumbnail with the largest width that is larger than the requested size in both directions
     * 
     * @param resource the file to search the thumbnail for
     * @return the cached thumbnail file or null
     */
    private RegularFile findLargerCachedThumbnail(IoSource resource, int thumbnailWidth, int thumbnailHeight, FitMode fitMode) {
        Folder resourceFolder = getThumbnailFolder(resource);

        if (resourceFolder.exists()) {
            // content of this folder: iterate until we find a larger resolution in both directions
            String abbrevFitMode = getAbbreviation(fitMode);
        	int largestWidth = 0;
        	RegularFile largestFile = null;
        	
            @SuppressWarnings({ "unchecked", "rawtypes" })
    		Iterable<RegularFile> files = (Iterable<RegularFile>) (Iterable) resourceFolder.list(
            		Predicates.and(new Predicate[] {
	            		FilePredicates.isFile(), 
	            		PredicateFactory.nameContains(THUMB_EXTENSION),
            			PredicateFactory.containsText((CharSequence) abbrevFitMode)
            		})
            );
            	
            for (RegularFile file : files) {
            	logger.trace("checking cached thumbnail {}", file);
            	
            	// check resolution in filename
            	String[] split = file.getName().split(SEPARATOR); 
            	int xResolution = Integer.valueOf(split[0]);
            	int yResolution = Integer.valueOf(split[1]);
            		
    			// A candidate must be strictly larger in both axes. Among those, the one with the
    			// greatest width wins, so 1024_1024 beats 512_512 for a 256x256 request.
    			if(xResolution > thumbnailWidth && yResolution > thumbnailHeight) {
    				if(xResolution > largestWidth) {
    					logger.debug("largest now {}", file);

    					largestFile = file;
    					largestWidth = xResolution;
    				}
    			}
            }
            
            logger.debug("larger cached thumbnail {}", largestFile);
    		return largestFile;
        } else {
            logger.debug("no thumbnail cache folder found for {}", resource);

            return null;
        }
    }


	private FileVisitor createClearer() {
		return new CacheDeleteVisitor(this);
	}


    private Folder getThumbnailFolder(IoSource resource) {
        CacheRoot resourceFolderId = SystemIds.getSystemId(resource);
    	
    	// create cache file name
    	StringBuilder cacheFileName = new StringBuilder();
        cacheFileName.append(THUMBS_FOLDER);
        cacheFileName.append("-");
        cacheFileName.append(getCacheKey(resource));
        
        Folder thumbnailFolder = this.cacheFolder.resolveFolder(resourceFolderId.resolve(cacheFileName.toString()));
        
        // Resolving the folder has a side effect: sibling folders that StaleFolderFilter matches
        // are deleted. Even read paths such as getThumbnail therefore modify the cache.
        purgeThumbnailFolder(thumbnailFolder);
        
		return thumbnailFolder;

    }


	private void purgeThumbnailFolder(Folder thumbnailFolder) {
		purgeFolder(THUMBS_FOLDER, thumbnailFolder);
	}


	private void purgeFolder(final String folderName, Folder thumbnailFolder) {
		// removes sibling folders with the same prefix, keeping the current one
		Iterable<? extends RegularFile> existingThumbFolders = 
			thumbnailFolder.getParent().list(new StaleFolderFilter(this, folderName, thumbnailFolder));
		
		for(RegularFile existingThumbFolder : existingThumbFolders) {
			logger.trace("removing cache folder {}", existingThumbFolder);
			
			// just remove any found folder
			((Folder) existingThumbFolder).walk(FileOperations.delete());
		}
	}

    private RegularFile getThumbnailFile(IoSource resource, int width, int height, FitMode fitMode) {
    	StringBuilder cacheFileName = new StringBuilder();

    	Folder destinationFolder = getThumbnailFolder(resource);
    	
        // The name holds the requested box, not the real pixel size. A 128x128 request may hold a
        // smaller or non-square image under "128_128_bar.jpg", and findLargerCachedThumbnail
        // compares against these requested numbers.
        cacheFileName.append(width);
        
        cacheFileName.append(SEPARATOR);
        
        cacheFileName.append(height);
        cacheFileName.append(SEPARATOR);
        cacheFileName.append(getAbbreviation(fitMode));
        
        cacheFileName.append(THUMB_EXTENSION);

        return destinationFolder.resolveFile(cacheFileName.toString());
    }


 	/**
 	 * The abbreviations end up in thumbnail and keyframe file names. Changing them orphans cached
 	 * files, and a new FitMode value throws until it is added here.
 	 */
 	private static String getAbbreviation(FitMode fitMode) {
		// BOXFIT_KEEP_ASPECT_RATIO,BOXFIT_LETTERBOX, BOXFIT_ZOOM, EXACT
		switch(fitMode) {
		case BOXFIT_KEEP_ASPECT_RATIO: 
			return "bar";
		case BOXFIT_ZOOM:
			return "bz";
		case BOXFIT_LETTERBOX:
			return "bl";
		case EXACT:
			return "e";
		default:
			throw new IllegalArgumentException("No abbrev known for " + fitMode);
		}
	}


	private RegularFile getKeyframeFile(IoSource resource, int width, int height, FitMode fitMode, long inFileCodeTicks) {
    	Folder destinationFolder = getKeyframeFolder(resource);
    	
        String relName = width + SEPARATOR + height + SEPARATOR + getAbbreviation(fitMode);
        
        String timeBase = String.valueOf(inFileCodeTicks);
        
        // The layout is "<width>_<height>_<abbrev>/<ticks>.jpg", e.g. "320_180_bar/90000.jpg".
        // Each size and fit mode gets its own subfolder.
        return destinationFolder.resolveFile(relName, timeBase + KEYFRAME_EXTENSION);
	}



    private Folder getKeyframeFolder(IoSource resource) {
        CacheRoot resourceFolderId = SystemIds.getSystemId(resource);
    	
    	// create cache file name
    	StringBuilder cacheFileName = new StringBuilder();
        cacheFileName.append(KEYFRAMES_FOLDER);
        cacheFileName.append("-");
        cacheFileName.append(getCacheKey(resource));
        
        Folder keyframeFolder = this.cacheFolder.resolveFolder(resourceFolderId.resolve(cacheFileName.toString()));
        
        purgeKeyframeFolder(keyframeFolder);
        
		return keyframeFolder;
    }


	private void purgeKeyframeFolder(Folder keyframeFolder) {
		purgeFolder(KEYFRAMES_FOLDER, keyframeFolder);
	}


    /**
     * These names are part of cache file names and of the stale-entry filter. Renaming one orphans
     * existing files, and any other type throws.
     */
    private static String getTypeName(Class<?> type) {
		if(type.equals(MediaContainer.class)) {
			return "AVContainer";
		} else if(type.equals(TrackPair.class)) {
			return "PictureContainer";
		} else if(type.equals(MediaItem.class)) {
			return "DescriptiveMetaData";
		} else if(type.equals(SampleMetaData.class)) {
			return "SampleMetaData";
		}

		throw new IllegalArgumentException("Unknown metadata type " + type);
	}
	
   
	/**
	 * The key hashes "<lastModified millis>-<zone offset>-<systemId>" twice, e.g.
	 * "1000-3600000-<systemId>". Any change to the file's modification time or system id gives a
	 * new key and new cache names, so old entries stop matching and are removed later by the purge
	 * helpers. Changing the composition here orphans every existing cache file.
	 */
	private static String getCacheKey(IoSource resource) {
		// the key combines modification time, time zone offset and system id of the file
    	StringBuilder cacheFileName = new StringBuilder();
    	
        Calendar instance = Calendar.getInstance();
        instance.setTime(resource.getLastModified());
        
    	cacheFileName.append(instance.getTimeInMillis());
        cacheFileName.append("-");
        cacheFileName.append(instance.get(Calendar.ZONE_OFFSET));
        
        String systemId = resource.getSystemId();
        
        cacheFileName.append("-");
        cacheFileName.append(systemId);
        
        String key = Digests.hash(Digests.hash(cacheFileName.toString()));

		return key;
	}


	/**
	 * Resolving the path also deletes stale entries of the same type and suffix next to it, so
	 * only the file for the current cache key survives.
	 */
	private RegularFile getMetadataFile(IoSource resource, Class<?> type) {
		RegularFile metadataFile = resolveCacheFile(resource, type, METADATA_XML_SUFFIX, this.cacheFolder);
		
		purgeMetadataFile(type, metadataFile);
		
		return metadataFile;
    }
    

    private void purgeMetadataFile(Class<?> type, RegularFile metadataFile) {
		// destroy existing cache files
		purgeEntries(getTypeName(type), METADATA_XML_SUFFIX, metadataFile);
	}


	private void purgeEntries(final String typeName, final String extension, RegularFile neighborFile) {
		// The purge runs next to the freshly resolved file and deletes only what StaleEntryFilter
		// matches.
		Folder parent = neighborFile.getParent();
		
		Iterable<? extends RegularFile> existingMetadataFiles = 
			parent.list(new StaleEntryFilter(this, typeName, extension, neighborFile));
		
		for(RegularFile existingMetadataFile : existingMetadataFiles) {
			logger.trace("removing cache entry {}", existingMetadataFile);

			existingMetadataFile.delete();
		}
	}

    private RegularFile getErrorFile(IoSource resource, Class<?> type) {
		RegularFile metadataFile = resolveCacheFile(resource, type, METADATA_ERROR_SUFFIX, this.cacheFolder);

    	purgeErrorFile(type, metadataFile);
    	
		return metadataFile;
    }


	private void purgeErrorFile(Class<?> type, RegularFile errorFile) {
		purgeEntries(getTypeName(type), METADATA_ERROR_SUFFIX, errorFile);
	}
	
	@SneakyThrows
	private Element readXml(IoSource resource) {
    	BufferedInputStream in = null;
    	
        // Parse errors are rethrown as IOException, so the public read methods turn them into
        // MetadataException.
        SAXBuilder jdomBuilder = new SAXBuilder(XMLReaders.NONVALIDATING);
        // cache files never carry a DOCTYPE; refuse one to keep external entities out
        jdomBuilder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

        Document document;
        
        try {
        	in = new BufferedInputStream(resource.openInputStream());

			document = jdomBuilder.build(in);


			return document.getRootElement();
        } catch (JDOMException e) {
        	throw new IOException("error parsing XML", e);
		} finally {
        	StreamCopier.closeQuietly(in);
        }
	}

   private void writeXml(final Element rootNode, final RegularFile dataFile) throws IOException {
    	Format prettyFormat = Format.getPrettyFormat();
    	
        XMLOutputter xmlOutputter = new XMLOutputter(prettyFormat);
        
        BufferedOutputStream out = null;
        
        try {
        	if(! dataFile.exists()) {
        		dataFile.create();
			}
        		
        	// The XML file is opened with OVERWRITE only, unlike the atomic write used for error
        	// files.
        	out = new BufferedOutputStream(dataFile.openOutputStream(WriteOption.OVERWRITE));

        	xmlOutputter.output(rootNode, out);
        } finally {
        	StreamCopier.closeQuietly(out);
        }
    }
    
}
