/*
 * Runs one metadata extraction pass over a list of files and pushes the results to a MediaListener
 * sink, whose asListener() also supplies the ExtractionOptions. The sink and items must be set
 * before execute or call; markers, the LUT provider and LUT presets are optional. For each file
 * the task may resolve a playable item through the metadata cache, loads descriptive metadata and
 * sends a record with container and thumbnail. For non-image files it then sends start and end key
 * frames for each selected marker. A thread interrupt stops the pass, and failures in the loop
 * surface as an ExtractionException.
 */
package de.lanteno.media.components.metadata;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import de.lanteno.content.IoSource;
import de.lanteno.content.RegularFile;
import de.lanteno.media.av.Dimension2;
import de.lanteno.media.av.ScaleMode;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.streams.StreamPair;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.components.lut.LutCategory;
import de.lanteno.media.components.lut.LutItem;
import de.lanteno.media.components.lut.LutManager;
import de.lanteno.media.components.lut.LutOption;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javax.inject.Inject;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtractionTask implements Callable<Void>
{
    private ExtractionListener listener = new DefaultListener(this);
    private final MediaMetadataCache pipeline;
    private final DescriptiveMetadataStore metaDataReader;
    private LutManager lutProvider;
    private LutOption cameraLut;
    private LutOption creativeLut;
    /**
     * Required: execute fails its state check when no sink was set.
     */
    private MediaListener sink;
    private List<RegularFile> items;
    /**
     * When null at execute time, this list is filled from each item's descriptive metadata. Only
     * markers in it get key frames and track callbacks, matched by marker id.
     */
    private List<Marker> markers;
    /**
     * Set when an interrupt is seen; it decides which final sink call runs.
     */
    private boolean cancelled = false;
    private Logger logger = LoggerFactory.getLogger(ExtractionTask.class);

    @Inject
    public ExtractionTask(MediaMetadataCache pipeline, DescriptiveMetadataStore metaDataReader)
    {
        this.pipeline = pipeline;
        this.metaDataReader = metaDataReader;
    }

    public void setListener(ExtractionListener listener)
    {
        this.listener = listener;
    }

    public void setSink(MediaListener sink)
    {
        this.sink = sink;
    }

    public void setItems(List<RegularFile> items)
    {
        this.items = items;
    }    
    
    public void setMarkers(List<Marker> markers)
    {
        this.markers = markers;
    }       
    
    public void setLutProvider(LutManager lutProvider)
    {
        this.lutProvider = lutProvider;
    }

    /**
     * A camera or creative LUT option set here replaces the one in each item's metadata (unless it
     * is the metadata option itself).
     */
    public void setCameraLut(LutOption cameraLut)
    {
        this.cameraLut = cameraLut;
    }

    public void setCreativeLut(LutOption creativeLut)
    {
        this.creativeLut = creativeLut;
    }
    
    /**
     * SneakyThrows lets the checked ExtractionException leave this method without a throws clause,
     * and call() passes it through.
     */
    @SneakyThrows
    public Void execute()
    {
        Preconditions.checkState(sink != null, "Called with no processor set");
        try
        {
            ExtractionOptions options = sink.asListener();
            
            // Markers are gathered from the unresolved items, before any isResolveItem mapping,
            // and the sink receives the full list before any record.
            if (markers == null)
            {
                markers = new ArrayList<>();
                for (RegularFile item:items)
                {
                    markers.addAll(findMarkers(item, options));
                }
            }
            
            sink.onItemsChanged(items, markers);

            // These live outside the loop but are reset in their own branches, so the marker step
            // below reads only the current item's container.
            MediaContainer container = null;
            StreamPair pictureContainer = null;

            for (RegularFile item : items)
            {
                // isInterrupted does not clear the flag, so an interrupt seen in the marker loop
                // also ends this loop at the next item.
                if (Thread.currentThread().isInterrupted())
                {
                    cancelled = true;
                    break;
                }
                
                if (options.isResolveItem())
                {
                    item = pipeline.getPlayableItem(item);
                }
                
                // The item must also be an IoSource; otherwise the cast throws and the whole pass
                // ends in an ExtractionException.
                DescriptiveMetaData dmd = metaDataReader.loadMetadataForContext((IoSource) item);
                
                MediaBuffer thumbnail = null;

                Dimension2 thumbnailDimension = options.getThumbnailDimension();

                logger.debug("Extracting meta data for {}", item);

                // Images become PictureRecords sent to onEvent, video becomes a ContainerResult
                // sent to onLoaded, audio becomes a ContainerResult sent to onFailed, and any
                // other type aborts the pass.
                switch (item.getContentType().getMediaType())
                {
                    case IMAGE:
                        pictureContainer = null;
                        if (options.isIncludeContainer())
                        {
                            try
                            {
                                pictureContainer = item.adaptTo(StreamPair.class);
                            }
                            catch (Exception e)
                            {
                                logger.warn("Failed to retrieve PictureContainer for item {}. {}", item, e);
                            }
                        }

                        // A null thumbnail dimension means no thumbnail. Extraction always uses
                        // box-fit with the aspect ratio kept, whatever getScalingStrategy returns.
                        if (thumbnailDimension != null)
                        {
                            try
                            {
                                thumbnail = pipeline.getOrExtractThumbnail(item, thumbnailDimension.getWidth(), thumbnailDimension.getHeight(), ScaleMode.BOXFIT_KEEP_ASPECT_RATIO);
                            }
                            catch (Exception e)
                            {
                                logger.warn("Failed to extract thumbnail for item {}", item, e);
                            }
                        }

                        PictureRecord picMeta = new PictureRecord(item, pictureContainer, null, dmd, thumbnail);

                        // The thumbnail is released once onEvent returns or throws, so the sink
                        // must finish with the buffer inside the call.
                        try
                        {
                            sink.onEvent(picMeta);
                        }
                        finally
                        {
                            if (thumbnail != null)
                            {
                                thumbnail.release();
                            }
                        }
                        break;

                    case VIDEO:
                        container = null;
                        if (options.isIncludeContainer())
                        {
                            try
                            {
                                container = item.adaptTo(MediaContainer.class);
                            }
                            catch (Exception e)
                            {
                                logger.warn("Failed to retrieve AVContainer for item {}. {}", item, e);
                            }
                        }

                        if (thumbnailDimension != null)
                        {
                            try
                            {
                                thumbnail = pipeline.getOrExtractThumbnail(item, thumbnailDimension.getWidth(), thumbnailDimension.getHeight(), ScaleMode.BOXFIT_KEEP_ASPECT_RATIO);
                            }
                            catch (Exception e)
                            {
                                logger.warn("Failed to extract thumbnail for item {}", item, e);
                            }
                        }

                        ContainerResult meta = new ContainerResult(item, container, null, dmd, thumbnail);

                        try
                        {
                            sink.onLoaded(meta);
                        }
                        finally
                        {
                            if (thumbnail != null)
                            {
                                thumbnail.release();
                            }
                        }

                        break;

                    case AUDIO:
                        container = null;
                        if (options.isIncludeContainer())
                        {
                            try
                            {
                                container = item.adaptTo(MediaContainer.class);
                            }
                            catch (Exception e)
                            {
                                logger.warn("Failed to retrieve AVContainer for item {}. {}", item, e);
                            }
                        }

                        // Audio never gets a thumbnail: the variable was set to null for this item
                        // and nothing in this branch fills it.
                        ContainerResult meta2 = new ContainerResult(item, container, null, dmd, thumbnail);

                        sink.onFailed(meta2);
                        break;

                    default:
                        // Caught below and rethrown as an ExtractionException, which ends the pass
                        // for all remaining items.
                        throw new IllegalStateException("Illegal content type " + item.getContentType() + ", item was " + item);
                }

                // Images never get marker processing. Audio does, but reaches the sink with null
                // frames, since key frames are extracted only for video.
                if (options.isIncludeMarkers() && !item.getContentType().isImage())
                {
                    // Only markers in this item's metadata that are also in the task's marker list
                    // are used. With no descriptive metadata the loop runs zero times.
                    for (Marker marker:dmd != null ? dmd.getMarkers().stream().filter(m -> markers.contains(m)).collect(Collectors.toList()) : Collections.<Marker>emptyList())
                    {
                        if (Thread.currentThread().isInterrupted())
                        {
                            cancelled = true;
                            // Ends only the marker loop; the item is still reported as processed
                            // below.
                            break;
                        }

                        TimeValue interlaceShift = TimeValue.ZERO;
                        if (container != null)
                        {
                            VideoStream videoStream = container.getMainVideoStream();
                            if (videoStream != null && videoStream.isFixedFrameRate())
                            {
                                // Half of one frame's duration, taken as the denominator over
                                // twice the numerator: 25/1 fps gives 1/50 s. It is nonzero only
                                // when a container was loaded whose main video stream has a fixed
                                // frame rate.
                                interlaceShift = TimeValue.ofRational(videoStream.getFrameRate().getDenominator(), 2L * videoStream.getFrameRate().getNumerator());
                            }
                        }

                        // A zero-length marker asks for one frame at its start; otherwise the end
                        // frame is taken half a frame before the end. Start 10 s with duration 2 s
                        // at 25 fps gives 10 s and 11.98 s.
                        TimeValue[] timestamps = marker.getDuration().equals(TimeValue.ZERO) ?
                                new TimeValue[] { marker.getTimestamp() } :
                                new TimeValue[] { marker.getTimestamp(), marker.getEnd().minus(interlaceShift) };

                        MediaBuffer start = null, end = null;
                        Dimension2 dimension = null;
                        // This mode needs isIncludeContainer, because without a loaded container
                        // the dimension stays null and no key frames are extracted.
                        if (options.isUseContainerDimension())
                        {
                            if (container != null && container.getMainVideoStream() != null)
                            {
                                dimension = container.getMainVideoStream().getDisplaySize();
                            }
                        }
                        else
                        {
                            dimension = options.getKeyFrameDimension();
                        }

                        if (dimension != null && item.getContentType().isVideo())
                        {
                            // Starts empty, so a failed extraction leaves start and end null
                            // instead of aborting the marker.
                            List<ExtractedFrame> frames = new ArrayList<>();
                            try
                            {
                                KeyFrameRequest request = KeyFrameRequest.forItem(item)
                                        .setDimension(dimension)
                                        .setScalingStrategy(options.getScalingStrategy())
                                        .setTimestamps(timestamps)
                                        .setRotationPolicy(options.getRotationPolicy())
                                        .setExactTimestamps(options.isExactTimestamps())
                                        .setCameraLut(resolveLut(LutCategory.CAMERA_LUTS, dmd, item))
                                        .setCreativeLut(resolveLut(LutCategory.CREATIVE_LUTS, dmd, item))
                                        .build();

                                frames = pipeline.extractKeyFrames(request);                                
                            }
                            catch (Exception e)
                            {
                                logger.warn("Failed to extract key frames for item {}", item, e);
                            }

                            // The first frame becomes the start image and the second the end
                            // image. A zero-length marker requests only one timestamp, so end
                            // stays null.
                            if (frames.size() > 0)
                            {
                                start = frames.get(0).getImage();
                            }
                            if (frames.size() > 1)
                            {
                                end = frames.get(1).getImage();
                            }
                        }

                        // Both buffers are released after onTrackChanged returns or throws, so the
                        // sink may use them only during the call.
                        try
                        {
                            sink.onTrackChanged(marker, start, end);
                        }
                        finally
                        {
                            if (start != null)
                            {
                                start.release();
                            }
                            if (end != null)
                            {
                                end.release();
                            }
                        }

                        listener.onMarkerProcessed(marker);
                    }
                }

                listener.onItemProcessed(item);

                sink.onStart();
            }
        }
        catch (Exception e)
        {
            // Any failure in the loop ends the pass here, including the default-branch exception
            // and a missing items list.
            throw new ExtractionException("Error processing " + items, e);
        }

        try
        {
            // An interrupted pass ends with onFinish and a completed one with getResult, whose
            // value is discarded.
            if (cancelled)
            {
                sink.onFinish();
            }
            else
            {
                sink.getResult();
            }
        }
        catch (Exception e)
        {
            throw new ExtractionException("Error invoking " + (cancelled ? "onCancel" : "onEnd") + " while processing " + items, e);
        }
        return null;
    }
    
    /**
     * Picks the LUT for one category and item. A preset that is not the metadata option wins;
     * otherwise the name in the item's metadata applies; with neither, camera LUTs fall back to
     * automatic and creative LUTs to none. Returns null when there is no provider, for none, for
     * embedded options, and when the provider finds nothing.
     */
    private LutItem resolveLut(LutCategory category, DescriptiveMetaData dmd, RegularFile item)
    {
        if (lutProvider == null)
        {
            return null;
        }
        
        String lutName = null;
        if (dmd != null)
        {
            lutName = LutCategory.CAMERA_LUTS.equals(category) ? dmd.getCameraLut() : dmd.getCreativeLut();
        }
        
        LutOption lutOption;
        LutOption preset = LutCategory.CAMERA_LUTS.equals(category) ? cameraLut : creativeLut;
        if (preset != null && !preset.isMetadata())
        {
            lutOption = preset;
            lutName = preset.getId();
        }
        else if (Strings.isNullOrEmpty(lutName))
        {
            // For camera LUTs, we default to automatic selection.
            // For creative LUTs, we default to none.
            lutOption = category == LutCategory.CAMERA_LUTS ? LutOption.automatic() : LutOption.none();
        }
        else
        {
            lutOption = LutOption.of(lutName);
        }
        
        if (lutOption.isNone())
        {
            return null;
        }
        if (lutOption.isEmbedded())
        {
            logger.warn("Embedded LUTs not yet supported");
            return null;
        }
        
        if (lutOption.isAutomatic())
        {
            return lutProvider.getLutForItem(category, item).orElse(null);
        }
        
        return lutProvider.findLutByName(category, lutName).orElse(null);
    }
    
    /**
     * Loads the item's descriptive metadata and applies the option's marker filter. When markers
     * are not included, the filter rejects every marker, so the list is empty.
     */
    private List<Marker> findMarkers(RegularFile item, ExtractionOptions options)
    {
        DescriptiveMetaData dmd = metaDataReader.loadMetadataForContext((IoSource) item);
        return dmd != null ? 
                dmd.findMarkers(options.isIncludeMarkers() ? options.getMarkerFilter() : m -> false) :
                    Collections.emptyList();
    }

    /**
     * Callable entry point so the task can run on an executor; it delegates to execute.
     */
    @Override
    public Void call()
    {
        return execute();
    }
}
