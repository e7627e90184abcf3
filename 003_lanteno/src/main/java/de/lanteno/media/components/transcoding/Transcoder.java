/*
 * Builds the lists of video encoders, audio encoders and container muxers once at construction,
 * based on license permissions and the host hardware, and answers questions about transcoding
 * support against them. createTranscodingTasks turns each input and its output entry into a
 * TranscodingJob and submits it to the scheduler. All of these jobs share one CountingPermit,
 * which caps how many run at once. A state listener on each task publishes activity events and
 * deletes outputs on cancel or failure. It also updates the index when a task finishes.
 * copyMetadata moves descriptive metadata and markers into the output's trimmed, rescaled
 * timeline, and analyzeInputs folds the metadata of many inputs into one InputAnalysisResults.
 */
package de.lanteno.media.components.transcoding;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import de.lanteno.datastore.DataStore;
import de.lanteno.inject.event.EventBroker;
import de.lanteno.inject.permission.PermissionChecker;
import de.lanteno.apple.frameworks.foundation.NSProcessInfo;
import de.lanteno.apple.frameworks.foundation.NSString;
import de.lanteno.base.NamedComparators;
import de.lanteno.base.Pair;
import de.lanteno.content.ChannelSource;
import de.lanteno.content.Entry;
import de.lanteno.content.Folder;
import de.lanteno.content.Locatable;
import de.lanteno.content.MimeType;
import de.lanteno.content.RegularFile;
import de.lanteno.content.Resource;
import de.lanteno.ffmpeg.CodecRegistry;
import de.lanteno.ffmpeg.ContainerFormats;
import de.lanteno.math.IntRational;
import de.lanteno.media.av.AppleCodecs;
import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.AudioCodec;
import de.lanteno.media.av.AudioStream;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.CodecNamedLibrary;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.MediaOption;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.Resolution2;
import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.av.VideoEncoder;
import de.lanteno.media.av.pipeline.AVFoundationMuxer;
import de.lanteno.media.av.stream.Picture;
import de.lanteno.media.av.MediaFormat;
import de.lanteno.media.av.stream.MediaFile;
import de.lanteno.media.av.stream.VideoTrack;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.activity.ActivityDescriptor;
import de.lanteno.media.components.activity.ActivityEventFactory;
import de.lanteno.media.components.activity.DeviceHolder;
import de.lanteno.media.components.config.ConfigLoader;
import de.lanteno.media.components.index.MountPointRegistry;
import de.lanteno.media.components.index.MountPointFeature;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.lut.LutManager;
import de.lanteno.media.components.lut.LutOption;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.metadata.Marker2;
import de.lanteno.media.components.metadata.MediaCacheManager;
import de.lanteno.platform.HardwareSupport;
import de.lanteno.prores.track.ProResMuxerSink;
import de.lanteno.prores.track.ProResVideoEncoder;
import de.lanteno.scheduling.CountingPermit;
import de.lanteno.scheduling.Scheduler;
import de.lanteno.scheduling.SchedulerService;
import de.lanteno.scheduling.StateListener;
import de.lanteno.scheduling.TaskFuture;
import de.lanteno.scheduling.TaskState;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.inject.Inject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Transcoder
{
	public static final String TITLE_KEY = "title";
	/**
	 * Attribute key on a source item; copyMetadata reads it to pick the marker whose id matches,
	 * and that marker's title, description and range then drive the output.
	 */
	public static final String MARKER_ID_KEY = "markerID";

	/**
	 * Activity type given to every ActivityDescriptor created when a task reaches WAITING.
	 */
	public static final String TRANSCODING_KEY = "Transcoding";
	/**
	 * Key under which each job's Preset is stored in the activity attributes.
	 */
	public static final String SETTINGS_KEY = "settings";
	/**
	 * Both limit keys are written as transient ints in initializeCodecs; the concurrency key is
	 * read back at once to size the shared permit.
	 */
	public static final String MAX_CONCURRENT_TRANSCODINGS_KEY = "maxConcurrentTranscodings";
	public static final String THREADS_PER_TRANSCODING_KEY = "threadsPerTranscoding";

	private static final String OVERLAY_KEY = "overlay";

	private Logger log = LoggerFactory.getLogger(Transcoder.class);
	
	/**
	 * Kept sorted by name: initializeCodecs sorts it after filling, and addVideoEncoder sorts
	 * again after every insert, so insertion order never matters.
	 */
	private final List<VideoEncoder> videoEncoders = new ArrayList<VideoEncoder>();
	private final List<AudioStream> audioEncoders = new ArrayList<AudioStream>();
	
	/**
	 * Not sorted, so insertion order matters: findMuxer returns the first entry whose type equals
	 * the requested format.
	 */
	private final List<MediaOption> muxers = new ArrayList<MediaOption>();
	private final PermissionChecker license;
	private final SchedulerService taskFactory;
	private final EventBroker progressPublisher;
	private final IndexControl resourceStore;
	private final MountPointRegistry deviceResolver;
	private final LutManager lutProvider;
	private final MediaCacheManager mediaReader;
	private final DescriptiveMetadataStore metadataWriter;
	private DataStore configuration;
	/**
	 * One permit shared by every task built in createTranscodingTasks; a task needs it to run, so
	 * at most the configured number of transcodings run at once.
	 */
	private CountingPermit executor;

	/**
	 * The fields must be assigned before initializeCodecs runs, because that method reads license
	 * and configuration.
	 */
	@Inject
	public Transcoder(PermissionChecker license,
					  SchedulerService taskFactory,
					  EventBroker progressPublisher,
					  IndexControl resourceStore,
					  MountPointRegistry deviceResolver,
					  LutManager lutProvider,
					  MediaCacheManager mediaReader,
					  DescriptiveMetadataStore metadataWriter,
					  ConfigLoader configLoader
					  )
	{
		this.license = license;
		this.taskFactory = taskFactory;
		this.progressPublisher = progressPublisher;
		this.resourceStore = resourceStore;
		this.deviceResolver = deviceResolver;
		this.lutProvider = lutProvider;
		this.mediaReader = mediaReader;
		this.metadataWriter = metadataWriter;
		this.configuration = configLoader.getConfig();
		initializeCodecs();
	}

	private void initializeCodecs()
	{
		// A single experimental permission gates x264, ffv1 and vorbis, the nut and avi muxers,
		// and openH264 on Apple Silicon.
		boolean experimental = license.hasPermission(ExperimentalFeature.EXPERIMENTAL);

		videoEncoders.add(CodecRegistry.flvVideoCodec);
		if(experimental)
			videoEncoders.add(CodecRegistry.x264VideoCodec);
		videoEncoders.add(CodecRegistry.mjpegVideoCodec);
		videoEncoders.add(CodecRegistry.mpeg2VideoCodec);
		videoEncoders.add(CodecRegistry.mpeg4VideoCodec);
		videoEncoders.add(CodecRegistry.rawVideoCodec);
		videoEncoders.add(CodecRegistry.v210VideoCodec);
		videoEncoders.add(CodecRegistry.wmv2VideoCodec);
		
		// Apple Silicon gets the three Apple encoders, macOS Intel or OS X gets only the ProRes
		// encoder, and other platforms get none of them.
		if(HardwareSupport.isAppleSilicon())
		{
			videoEncoders.add(AppleCodecs.proResEncoder);
			videoEncoders.add(AppleCodecs.h264Encoder);
			videoEncoders.add(AppleCodecs.hevcEncoder);
		}
		else if(HardwareSupport.isMacOsIntel() || HardwareSupport.isMacOsX())
			videoEncoders.add(ProResVideoEncoder.codecInfo);
		videoEncoders.add(CodecRegistry.pngVideoCodec);
		
		// openH264 is added on every platform except Apple Silicon, where it needs the
		// experimental permission.
		if(!HardwareSupport.isAppleSilicon() || experimental)
			videoEncoders.add(CodecRegistry.openH264VideoCodec);
		videoEncoders.add(CodecRegistry.vp8VideoCodec);
		videoEncoders.add(CodecRegistry.vp9VideoCodec);
		
		if(license.hasPermission(ExperimentalFeature.DNXHD))
			videoEncoders.add(CodecRegistry.dnxhdVideoCodec);
		if(experimental)
			videoEncoders.add(CodecRegistry.ffv1VideoCodec);
		videoEncoders.add(CodecRegistry.cineformVideoCodec);
		Collections.sort(videoEncoders, NamedComparators.nameComparator());

		audioEncoders.add(CodecRegistry.aacAudioCodec);
		audioEncoders.add(CodecRegistry.ac3AudioCodec);
		audioEncoders.add(CodecRegistry.flacAudioCodec);
		audioEncoders.add(CodecRegistry.faacAudioCodec);
		audioEncoders.add(CodecRegistry.mp2AudioCodec);
		audioEncoders.add(CodecRegistry.mp3AudioCodec);
		audioEncoders.add(CodecRegistry.pcm16LeAudioCodec);
		audioEncoders.add(CodecRegistry.pcm24LeAudioCodec);
		audioEncoders.add(CodecRegistry.pcm32LeAudioCodec);
		audioEncoders.add(CodecRegistry.pcm16BeAudioCodec);
		audioEncoders.add(CodecRegistry.pcm24BeAudioCodec);
		audioEncoders.add(CodecRegistry.pcm32BeAudioCodec);
		audioEncoders.add(CodecRegistry.pcm8AudioCodec);
		audioEncoders.add(CodecRegistry.wma2AudioCodec);
		if(experimental)
			audioEncoders.add(CodecRegistry.vorbisAudioCodec);
		audioEncoders.add(CodecRegistry.libvorbisAudioCodec);
		Collections.sort(audioEncoders, NamedComparators.nameComparator());

		// Order here decides which muxer findMuxer returns when two entries share a type; the
		// platform-specific muxer is appended last.
		muxers.add(ContainerFormats.movFormat);
		muxers.add(ContainerFormats.mp4Format);
		muxers.add(ContainerFormats.mpegTsFormat);
		muxers.add(ContainerFormats.dvdFormat);
		muxers.add(ContainerFormats.matroskaFormat);
		muxers.add(ContainerFormats.hlsFormat);
		muxers.add(ContainerFormats.mxfFormat);
		muxers.add(ContainerFormats.mxfOpAtomFormat);
		muxers.add(ContainerFormats.mxfD10Format);
		muxers.add(ContainerFormats.mpegFormat);
		if(experimental)
		{
			muxers.add(ContainerFormats.nutFormat);
			muxers.add(ContainerFormats.aviFormat);
		}
		muxers.add(ContainerFormats.asfFormat);
		muxers.add(ContainerFormats.oggFormat);
		muxers.add(ContainerFormats.mp3Format);
		muxers.add(ContainerFormats.mp2Format);
		muxers.add(ContainerFormats.ac3Format);
		muxers.add(ContainerFormats.wavFormat);
		muxers.add(ContainerFormats.flvFormat);
		muxers.add(ContainerFormats.webmFormat);
		if(HardwareSupport.isAppleSilicon())
			muxers.add(AVFoundationMuxer.MUXER_TYPE);
		else if(HardwareSupport.isMacOsIntel() || HardwareSupport.isMacOsX())
			muxers.add(ProResMuxerSink.FORMAT);

		// Both limits are set to 2 as transient values just before the permit is created, so the
		// permit count is whatever getInt now returns for that key.
		configuration.putTransientInt(MAX_CONCURRENT_TRANSCODINGS_KEY, 2);
		configuration.putTransientInt(THREADS_PER_TRANSCODING_KEY, 2);

		this.executor = new CountingPermit(configuration.getInt(MAX_CONCURRENT_TRANSCODINGS_KEY));

		// Sorted codec name lists built only for the debug log below.
		List<String> vencoders = videoEncoders.stream().map(x -> x.getCodec().getName()).sorted().collect(Collectors.toList());
		List<String> aencoders = audioEncoders.stream().map(x -> x.getCodec().getName()).sorted().collect(Collectors.toList());
		log.debug("Initialized transcoder with muxers {}, video encoders {}, audio encoders {}", muxers, videoEncoders, audioEncoders);
		log.debug("Video codecs {}, audio codecs {}", vencoders, aencoders);
	}

	/**
	 * Checks run in this order, and the first one that fails returns false: a content type must
	 * exist, its category must be video or audio, and the type must not be in NOT_TRANSCODABLE.
	 * Every video track must have a codec id, and R3D needs a licensed feature. Every Picture must
	 * have a codec. Any exception, including a NullPointerException when the MediaFile extension
	 * is missing, also returns false.
	 */
	public boolean isTranscodable(ChannelSource source)
	{
		log.debug("checking transcoding support for {}", source);
		try
		{
			MimeType ct = source.getContentType();
			if (ct != null)
			{
				MimeType.Category c = ct.getCategory();

				if (!Sets.newHashSet(MimeType.Category.VIDEO, MimeType.Category.AUDIO).contains(c))
				{
					log.debug("neither video nor audio ({}), not transcodable", c);
					return false;
				}
				else
				{
					if (Sets.newHashSet(MimeType.NOT_TRANSCODABLE).contains(ct))
					{
						log.debug("unsupported content type {}, not transcodable", ct);
						return false;
					}

					MediaFile mf = source.getExtension(MediaFile.class);

					for (VideoTrack x : mf.getVideoTracks())
					{
						// The R3D license check comes before the null codec check for each track;
						// a track without a codec id is rejected by the second test.
						if (Codec2.R3D.equals(x.getCodecId()) && ! license.hasPermission(MountPointFeature.R3D_SUPPORT))
						{
							log.debug("red codec in stream {}, not playable with the current license", x);
							return false;
						}
						if (x.getCodecId() == null)
						{
							log.debug("unknown video codec in stream {}, not playable", x);
							return false;
						}
					}

					for (Picture y : mf.getPictures())
					{
						if (y.getCodec() == null)
						{
							log.debug("unknown audio codec in stream {}, not playable", y);
							return false;
						}
					}
					log.debug("{} transcodable", source);
					return true;
				}
			}
			log.debug("no content type, not transcodable");
			return false;

		}
		catch (Exception e)
		{
			log.debug("Error analyzing transcoding support for " + source, e);
			log.debug("error during check, not transcodable");
			return false;
		}
	}

	/**
	 * True only for a content type found in the set built from the three SUPPORTED constants; a
	 * null type or an IOException from getContentType returns false.
	 */
	public boolean isSupportedContentType(ChannelSource source)
	{
		try
		{
			MimeType ct = source.getContentType();
			if (ct == null)
				return false;
			else
				return Sets.newHashSet(MimeType.SUPPORTED_MOVIE, MimeType.SUPPORTED_VIDEO,
						MimeType.SUPPORTED_AUDIO).contains(ct);
		}
		catch (IOException e)
		{
			return false;
		}
	}
	
	/**
	 * Returns a new list, so callers may change it without touching the registered encoders.
	 */
	public List<VideoEncoder> getVideoEncoders()
	{
		return new ArrayList<VideoEncoder>(this.videoEncoders);
	}
	
	public List<AudioStream> getAudioEncoders()
	{
		return new ArrayList<AudioStream>(this.audioEncoders);
	}

	/**
	 * For ProRes video the requested format is ignored. The ProRes sink muxer wins if it is
	 * registered, which happens only on the macOS Intel or OS X path. Otherwise the AVFoundation
	 * muxer is used on Apple Silicon. If neither applies, the first registered muxer whose type
	 * equals format is returned, or null if there is none. For example, ProRes on Apple Silicon
	 * yields the AVFoundation muxer even when format is Matroska.
	 */
	@Nullable public MediaOption findMuxer(@Nonnull ContainerFormat format, @Nullable VideoCodec vc, @Nullable AudioCodec ac)
	{
		if(VideoCodec.PRORES.equals(vc))
		{
			if (this.muxers.contains(ProResMuxerSink.FORMAT))
				return ProResMuxerSink.FORMAT;
			if (HardwareSupport.isAppleSilicon() && this.muxers.contains(AVFoundationMuxer.MUXER_TYPE))
				return AVFoundationMuxer.MUXER_TYPE;
		}
		for(MediaOption x : this.muxers)
			if(x.getType().equals(format))
				return x;
		return null;
	}
	
	public List<MediaOption> getMuxers()
	{
		return new ArrayList<>(this.muxers);
	}
	
	/**
	 * Fixed caps: 8 for mpeg2, mpeg4 and ffv1, 16 for x264, and 1 for every other codec, including
	 * unregistered ones.
	 */
	public int getThreadLimit(CodecNamedLibrary codec)
	{
		if(CodecRegistry.mpeg2VideoCodec.equals(codec))
			return 8;
		if(CodecRegistry.mpeg4VideoCodec.equals(codec))
			return 8;
		if(CodecRegistry.ffv1VideoCodec.equals(codec))
			return 8;
		if(CodecRegistry.x264VideoCodec.equals(codec))
			return 16;
		return 1;
	}
	
	public List<TaskFuture> submitTranscodings(Preset preset, Collection<SourceItem> inputResources_, OutputItemSource outputItems)
	{
		// An empty map makes metadata.get return null for every item, so no job gets a metadata
		// override.
		return createTranscodingTasks(preset, inputResources_, outputItems, Collections.emptyMap());
	}
	
	public List<TaskFuture> submitTranscodings(Preset preset, Collection<SourceItem> inputResources_, OutputItemSource outputItems, Map<SourceItem, DescriptiveMetaData> metadata)
	{
		return createTranscodingTasks(preset, inputResources_, outputItems, metadata);
	}
	
	/**
	 * The estimate is in bytes, computed as seconds times bitrate divided by 8. It returns -1
	 * whenever the size cannot be known: video is not bitrate-based, the video bitrate is null,
	 * there is no audio encoder, the audio is compressed without a positive bitrate, or any
	 * exception occurs. Copied streams add nothing. For example, a 60 s clip at a video bitrate of
	 * 8000000 with audio copied gives 60000000.
	 */
	public long estimateOutputSize(Preset preset, SourceItem inResource)
	{
		long result = 0;
		
		try
		{
			MediaFile mf = inResource.getItem().getExtension(MediaFile.class);
			RationalTime trimLimit = OutputPlanner.computeTrimLimits(inResource, preset);

			log.debug("output clip duration {}", trimLimit);
			
			List<VideoTrack> videoStreams = mf.getVideoTracks();
			
			if(! videoStreams.isEmpty() && !preset.isVideoCopy().getValue())
			{
				VideoQualityMode rateControlUnit = preset.getRateControl().getValue();
				if(rateControlUnit == VideoQualityMode.BITRATE_BASED)
				{
					// The preset's single bitrate is added once per video track, so two video
					// tracks double the video part.
					for(VideoTrack stream : videoStreams)
					{
						Integer bitrate = preset.getVideoBitrate().getValue(); 
						if(bitrate == null)
							return -1;
						// A compound assignment to a long truncates the double result of each
						// addition.
						result += trimLimit.toSeconds() * bitrate / 8.0;
					}
				}
				else
				{
					return -1;
				}
			}
	
			List<Picture> audioStreams = mf.getPictures();
			// With no audio streams or with audio copy, only the video part is returned, which is
			// 0 when video is also copied.
			if (audioStreams.isEmpty() || preset.isAudioCopy().getValue())
				return result;

			AudioStream encoder = preset.getAudioEncoder().getValue();
			if(encoder == null)
			{
				return -1;
			}
			AudioCodec c = encoder.getCodec();
			Integer audioBitrate = preset.getAudioBitrate().getValue();

			// A positive bits-per-sample marks uncompressed audio, and its size is computed per
			// stream from channels, sample rate and bit depth. For example, 2 channels at 48000 Hz
			// and 16 bits for 10 s add 1920000.
			if(c.getBitsPerSample() > 0) // PCM - uncompressed
			{
				for (Picture sin : audioStreams)
				{
					int channels = OutputPlanner.resolveChannelCount(sin, preset);
					int sampleRate = sin.getSampleRate();
					result += channels
							* sampleRate
							* c.getBitsPerSample()
							* trimLimit.toSeconds() / 8.0;
				}
				return result;
			}
			else if(audioBitrate != null && audioBitrate > 0)
			{
				return (long) (result + trimLimit.toSeconds() * audioBitrate / 8.0);
			}
			return -1;
		}
		catch(Exception e)
		{
			log.error("Error calculating output file size", e);
		}
		return -1;
	}
	
	/**
	 * A file counts as valid only if it is a regular file with a positive size and mediaReader can
	 * read its MediaFile metadata. Any exception, including a failed cast to Resource, makes it
	 * invalid.
	 */
	public boolean isValidMediaFile(Entry entry)
	{
		boolean valid = false;
		if (! entry.isRegularFile() || entry.getSize() <= 0)
		{
			log.debug("{} not valid media file because it does not exist or has zero size {}", entry);
			valid = false;
		}
		else
		{
			try
			{
				mediaReader.getMetadata((Resource) entry, MediaFile.class);
				valid = true;
			}
			catch(Exception e)
			{
				log.debug("{} not valid media file because it seems to be broken, error {}", entry, e.getMessage());
				valid = false;
			}
		}
		
		return valid;
	}

	/**
	 * Runs in two passes. The first builds one job per input, skipping inputs whose output already
	 * exists. The second schedules every job and returns one future per scheduled job, so the list
	 * can be shorter than the input collection. A preset whose engine is not PIPELINE throws
	 * IllegalStateException before anything is created.
	 */
	private List<TaskFuture> createTranscodingTasks(Preset settings,
														Collection<SourceItem> inputResources_,
														OutputItemSource outputItems,
														Map<SourceItem, DescriptiveMetaData> metadata)
	{
		Preconditions.checkState(EncoderEngine.PIPELINE == settings.getEngine().getValue(), "Non-pipeline transcoding requested but in pipeline transcoding code");
		log.debug("Pipeline batch submitted with settings {} for selection {}", settings, inputResources_);
		
		int idx = 0;
		List<TranscodingJob> jobs = new ArrayList<TranscodingJob>(inputResources_.size());
		for(SourceItem sii : inputResources_)
		{
			// Each job gets its own Preset from copy() rather than sharing the batch settings
			// object.
			Preset itemSettings = settings.copy();
			// idx advances for every input, skipped ones included, so the index passed to the
			// output source always equals the input's position.
			Entry outEntry = outputItems.getOutputItem(sii, idx++);
			List<Entry> updatedInputs = new ArrayList<Entry>();
			List<Entry> createdInputs = new ArrayList<Entry>();
			List<Folder> createdFolders = new ArrayList<Folder>();

			boolean skip = false;
			// Inputs are skipped only when skipExisting is set and the output entry already passes
			// isValidMediaFile.
			if(settings.isSkipExisting().getValue())
			{
				skip = isValidMediaFile(outEntry);
			}

			// Files listed for the output entry count as updated when the output already exists as
			// a regular file, and as created otherwise; for a skipped input both lists stay empty.
			for (Entry file : resourceStore.listFiles(outEntry))
			{
				if (!skip)
				{
					if (outEntry.isRegularFile())
						updatedInputs.add(file);
					else
						createdInputs.add(file);
				}
			}

			Folder tf = outEntry.getParent();
			
			// Each folder listed under the output's parent adds its whole ancestor chain below the
			// root. Each chain is inserted at the front, so later chains come before earlier ones
			// in the list.
			Iterator<Folder> i = resourceStore.listFolders(tf).iterator();

			while (i.hasNext())
			{
				Folder nextFolder = i.next();

				// collect the folder chain up to the root, outermost first
				while(nextFolder != null && ! nextFolder.isRoot())
				{
					createdFolders.add(0, nextFolder);
					nextFolder = nextFolder.getParent();
				}
			}

			if (! createdFolders.isEmpty())
			{
				log.debug("added folders: {}", createdFolders);
			}
			if (! createdInputs.isEmpty())
			{
				log.debug("added items: {}", createdInputs);
			}
			if (! updatedInputs.isEmpty())
			{
				log.debug("changed items: {}", updatedInputs);
			}
			
			if (! skip)
				jobs.add(new TranscodingJob(sii, outEntry, itemSettings, createdFolders, createdInputs, updatedInputs, metadata.get(sii)));
		}

		List<TaskFuture> transcodings = new ArrayList<TaskFuture>();
		for (final TranscodingJob job : jobs)
		{
			// The scheduler is fetched for each job, and each job is submitted with the shared
			// permit and its own listener.
			Scheduler f = taskFactory.getScheduler();
			
			// The descriptor is set when the task reaches WAITING. The progress listener and the
			// RUNNING, CANCELLED, FAILED and FINISHED handlers dereference it without a null
			// check, so they rely on WAITING being reported first.
			final AtomicReference<ActivityDescriptor> descriptorRef = new AtomicReference<ActivityDescriptor>();
			// Guava's ImmutableMap.of rejects null keys and values, so the job's options must be
			// non-null here. The device holders come from the input item (source) and the output
			// entry (target).
			final ImmutableMap<String, Object> attributes = ImmutableMap.of("sourceDeviceBusy", new DeviceHolder(deviceResolver.resolveDevice((Locatable) job.engine.getItem())),
																			"targetDeviceBusy", new DeviceHolder(deviceResolver.resolveDevice((Locatable) job.source)),
																			SETTINGS_KEY, job.options,
																			"outputResources", ImmutableList.of(job.source)
																			);

			TranscodingCallable tc = new TranscodingCallable(this, this.resourceStore, this.progressPublisher, this.lutProvider, job);
			
			// Progress is throttled per job. The first call always publishes, and later calls
			// publish only when more than the preset's interval in milliseconds has passed. For
			// example, with an interval of 500, calls at 0, 300 and 600 ms publish at 0 and 600.
			tc.setProgressListener(new TranscodingCallable.ProgressListener()
			{ 
				private long lastPublished = -1;
				
				@Override
				public void onProgress(double progress)
				{
					if(lastPublished == -1 || System.currentTimeMillis() - lastPublished > settings.getProgressInterval().getValue())
					{
						log.trace("Publishing progress {}", progress);
						progressPublisher.publish(ActivityEventFactory.progress(descriptorRef.get().getId(), progress));
						lastPublished = System.currentTimeMillis();
					}
				}
			});

			transcodings.add(f.submitTask(f.scheduleCallable(tc)
												.withPermit(executor)
												.withListener(new StateListener<Void>()
												{
													// Set only when RUNNING is reached on Apple Silicon
													// with a new enough OS version, and null otherwise;
													// endOsxActivity checks for null.
													private NSProcessInfo.Activity osxActivity;


													@Override
													public void onFutureStateChanged(TaskFuture<Void> future,
																					 TaskFuture.TaskFutureState from, TaskFuture.TaskFutureState to)
													{
														log.debug("run state changed {} -> {}", from, to);

														switch (to)
														{
														case WAITING:
														{
															ActivityDescriptor descr = 
																	new ActivityDescriptor(future, job.getDescription(), TRANSCODING_KEY, attributes);

															descriptorRef.set(descr);
															progressPublisher.publish(ActivityEventFactory.scheduled(descr));

															break;
														}
														case RUNNING:
														{
															progressPublisher.publish(ActivityEventFactory.started(descriptorRef.get().getId()));
															// Marks the work as user-initiated for the operating
															// system while the task runs; the activity is ended
															// on finish, cancel and failure.
															if(HardwareSupport.isAppleSilicon() && HardwareSupport.isOsVersionAtLeast("10.9"))
															{
																osxActivity = NSProcessInfo.processInfo().beginActivityWithOptions_reason(NSProcessInfo.ActivityOption.NSActivityUserInitiated, NSString.create("Transcoding"));
																log.debug("Telling OSX activity started: " + osxActivity);
															}
															break;
														}
														// Cancellation publishes the ended event, not
														// failed, and then removes what the job wrote.
														case CANCELLED:
														{
															progressPublisher.publish(ActivityEventFactory.ended(descriptorRef.get().getId()));
															deleteOutputs();
															break;
														}
														case FAILED:
														{
															// The failure event carries the exception message,
															// or null when the future holds no exception.
															progressPublisher.publish(ActivityEventFactory.failed(descriptorRef.get().getId(), 
																							 future.getException() != null ? future.getException().getMessage() : null));
															deleteOutputs();
															break;
														}
														case FINISHED:
														{
															// Index errors are logged only, so the ended event
															// is still published after a failed index update.
															try
															{
																resourceStore.addMetadata(job.outputs);
																resourceStore.reindexItems(job.auxiliaryOutputs);
															}
															catch (IOException e)
															{
																log.warn("error publishing resource changes", e);
															}
															progressPublisher.publish(ActivityEventFactory.ended(descriptorRef.get().getId()));
															endOsxActivity();
														}
															break;
														// Other states, such as the initial one, publish
														// nothing.
														default:
														}
													}

													// Only future state changes drive events here; task
													// state changes are ignored.
													@Override
													public void onTaskStateChanged(TaskState from, TaskState to)
													{
													}
													
													private void endOsxActivity()
													{
														if(HardwareSupport.isAppleSilicon() && HardwareSupport.isOsVersionAtLeast("10.9") && osxActivity != null)
														{
															log.debug("Telling OSX activity ended: " + osxActivity);
															NSProcessInfo.processInfo().endActivity(osxActivity);
														}
													}
													
													// Every regular-file output is deleted. Auxiliary
													// outputs are deleted only if they were modified
													// within the last 10000 ms, so files that changed
													// before this run stay. Only the auxiliary entries
													// actually deleted are passed to removeMetadata. A
													// failed deletion is logged and the loop goes on,
													// and endOsxActivity runs even when the index update
													// throws.
													private void deleteOutputs()
													{
														try
														{
															for(Entry x : job.outputs)
															{
																if (x.isRegularFile())
																{
																	try
																	{
																		x.delete();
																	}
																	catch (IOException e)
																	{
																		log.warn("Error deleting {}:{}", x, e);
																	}
																}
															}
															long thresholdMillis = 10000;
															long now = System.currentTimeMillis();
															
															// only remove changed files that were modified recently
															List<Entry> deleted = new ArrayList<Entry>();
															for(Entry x : job.auxiliaryOutputs)
															{
																if (x.isRegularFile())
																{
																	// For example, an auxiliary file modified 4 s ago is
																	// deleted, while one modified 30 s ago is kept.
																	if(now - x.getLastModified().getTime() < thresholdMillis)
																	{
																		try
																		{
																			x.delete();
																			deleted.add(x);
																		}
																		catch (IOException e)
																		{
																			log.warn("Error deleting {}:{}", x, e);
																		}
																	}
																}
															}
															
															resourceStore.removeMetadata(deleted);
														}
														catch (IOException e)
														{
															log.warn("error publishing resource changes", e);
														}

														endOsxActivity();
													}
												}).get()));
		}
		return transcodings;
	}

	/**
	 * Copies all descriptive metadata from the input to the output and then rewrites the
	 * time-based parts. In, out and display-frame times become offsets from the trim start, scaled
	 * by the rate scale, and markers are relocated the same way. The media id is cleared, and the
	 * LUT ids are reset when the preset applies a LUT. The result is then saved for the output.
	 */
	void copyMetadata(TranscodingJob job, Pair<RationalTime, RationalTime> trimInfo)
	{
		final Preset preset = job.options;
		final ChannelSource inputSource = job.engine.getItem();
		final ChannelSource outputSource = job.source;
		final DescriptiveMetaData inmeta;
		
		// A metadata override stored on the job takes precedence over the metadata attached to the
		// input.
		if (job.progressListener != null)
			inmeta = job.progressListener;
		else
			inmeta = inputSource.getExtension(DescriptiveMetaData.class);

		final MediaFile midata = inputSource.getExtension(MediaFile.class);
		
		// When the caller gives no trim range it is computed here; its first element is the start
		// and its second the duration, so trimEnd is start plus duration.
		if(trimInfo == null)
		{
			trimInfo = OutputPlanner.computeTrimRange(job.engine, midata, inmeta, job.options);
		}
		final VideoTrack videoStream = midata.getVideoTrack();

		boolean transformsVideo = videoStream != null && ! preset.isVideoCopy().getValue();
		
		log.debug("copying descriptive metadata from {} to {}", inputSource, outputSource);
		
		DescriptiveMetaData outmeta = outputSource.getExtension(DescriptiveMetaData.class);
		outmeta.copyFrom(inmeta);
		IntRational videoRateScale = OutputPlanner.computeRateScale(midata, job.options);
		
		RationalTime trimStart = trimInfo.first;
		RationalTime trimEnd = trimStart.plus(trimInfo.second);
		
		log.debug("trim start: {}", trimStart);
		log.debug("trim out: {}", trimEnd);
		
		String segmentId = (String) job.engine.getAttribute(MARKER_ID_KEY);
		// If the marker id attribute is absent, equals(null) matches no marker and segment stays
		// null.
		Marker2 segment = inmeta.getMarkers().stream().filter(x -> x.getId().equals(segmentId)).findAny().orElse(null);
		
		if(segment != null)
		{
			outmeta.setTitle(segment.getTitle());
			outmeta.setDescription(segment.getDescription());
		}
		RationalTime maybeTrimmedInPoint;
		RationalTime maybeTrimmedOutPoint;
		
		// With a matching segment and a positive trim duration, in and out come from the segment
		// marker instead of the input. The out point is pulled back one frame when the video has a
		// frame rate. For example, a marker at 10 s lasting 5 s at 25 fps gives in 10 s and out
		// 14.96 s.
		if(segment != null && preset.getTrimDuration().getValue() != null && preset.getTrimDuration().getValue().isAfter(RationalTime.ZERO))
		{
			maybeTrimmedInPoint = segment.getTimestamp();
			maybeTrimmedOutPoint = maybeTrimmedInPoint.plus(segment.getDuration());
			if (videoStream != null && videoStream.hasFrameRate())
			{
				maybeTrimmedOutPoint = maybeTrimmedOutPoint.minus(videoStream.getFrameRate().getFrameDuration());
			}
		}
		else
		{
			maybeTrimmedInPoint = inmeta.getInPoint();
			maybeTrimmedOutPoint = inmeta.getOutPoint();
		}
				
		// In and out points outside the trimmed range become null in the output.
		outmeta.setInPoint(computeTrimmedTime(maybeTrimmedInPoint, trimStart, trimEnd, videoRateScale));
		outmeta.setOutPoint(computeTrimmedTime(maybeTrimmedOutPoint, trimStart, trimEnd, videoRateScale));
		
		outmeta.setDisplayFrameTimecode(computeTrimmedTime(inmeta.getDisplayFrameTimecode(), trimStart, trimEnd, videoRateScale));

		List<Marker2> markers = inmeta.getMarkers();
		// Markers are rebuilt from scratch; the segment marker itself is left out, and
		// relocateMarker drops markers outside the trim.
		outmeta.clearMarkers();
		
		boolean reencode = transformsVideo;
		markers.stream().filter(x->!x.equals(segment)).forEach(x ->
		{
			Marker2 y = relocateMarker(x, trimStart, trimEnd, videoRateScale, reencode, videoStream);
			if (y != null)
			{
				log.debug("re-adding marker {}", y);
				outmeta.addMarker(y);
			}
		});
		
		// copyFrom brought over the input's media id, so it is cleared here.
		outmeta.setMediaId((String) null);
		LutOption inputCamLut = preset.getCameraLut().getValue();
		LutOption inputCreatLut = preset.getCreativeLut().getValue();
		
		// When either LUT option is set to something other than none, both LUT ids in the output
		// are set to none.
		if (	(inputCamLut != null &&
				inputCamLut != LutOption.none()) ||
				(inputCreatLut != null &&
				inputCreatLut != LutOption.none()))
		{
			outmeta.setCameraLut(LutOption.none().getId());
			outmeta.setCreativeLut(LutOption.none().getId());
		}
		
		metadataWriter.saveMetadataForContext(outputSource, outmeta);
	}


	/**
	 * The rational scale is converted to a double, so scaled times go through floating point.
	 */
	private static RationalTime scaleTime(RationalTime time, IntRational scale)
	{
		return time.scale(scale.doubleValue());
	}
	
	/**
	 * Keeps only times strictly after trimStart and not after trimEnd. The offset from trimStart
	 * is then scaled, and every other time, including null, yields null. For example, with a trim
	 * of 10 to 20 s and a scale of 1, 15 s becomes 5 s, while 10 s and 25 s become null.
	 */
	private RationalTime computeTrimmedTime(RationalTime time, RationalTime trimStart, RationalTime trimEnd, IntRational videoRateScale)
	{
		if(time != null)
		{
			if(time.compareValue(trimStart) > 0 && ! time.isAfter(trimEnd))
			{
				RationalTime reStart = time.minus(trimStart);
				return scaleTime(reStart, videoRateScale);
			}
		}
		return null;
	}
	
	/**
	 * All comparisons run in the marker's own time base. A marker is kept if it overlaps the trim
	 * range or starts exactly at the trim start, which catches zero-length markers there. Its new
	 * offset is max(start minus trimIn, 0), scaled. Its duration is min(end, trimOut) minus trimIn
	 * minus that offset, clamped at zero and scaled, and a zero duration stays zero. For example,
	 * with a trim of 10 to 20 s, a marker at 8 s lasting 5 s becomes 0 s lasting 3 s.
	 */
	private Marker2 relocateMarker(Marker2 x,
								   RationalTime absTrimIn,
								   RationalTime absTrimOut,
			IntRational videoRateScale, boolean reencode, VideoTrack videoStream)
	{
		log.debug("relocating marker {}", x);
		RationalTime mto = x.getTimestamp();
		TimeBase tb = mto.timebase;
		RationalTime mtout = mto.plus(x.getDuration().convertTo(tb)); 
		RationalTime absTrimOutend = absTrimOut.convertTo(tb);
		RationalTime absTrimInstart = absTrimIn.convertTo(tb);
		if(
				(mto.isBefore(absTrimOutend) && mtout.isAfter(absTrimInstart)) ||
				mto.equals(absTrimInstart)
		)
		{
			RationalTime zero = RationalTime.zeroIn(tb);
			RationalTime markerOffset = RationalTime.max(mto.minus(absTrimInstart), zero);
			RationalTime markerDurOffsetEnd = RationalTime.min(
					mtout, absTrimOutend);
			RationalTime markerDurOffsetStart = markerDurOffsetEnd.minus(absTrimInstart);
			RationalTime newMarkerOffset = scaleTime(markerOffset, videoRateScale);
			RationalTime duration_ = zero;
			if (! x.getDuration().equals(zero))
			{
				duration_ = RationalTime.max(markerDurOffsetStart.minus(
						markerOffset), zero);

				duration_ = scaleTime(duration_, videoRateScale);

				// When video is re-encoded and the marker reaches the trim end, one scaled frame
				// is taken off. For example, a marker at 18 s lasting 5 s gets 2 s minus 0.04 s at
				// 25 fps.
				if (reencode)
				{
					if (! mtout.isBefore(absTrimOutend))
					{
						duration_ = duration_.minus(scaleTime(videoStream.getFrameRate().getFrameDuration(), videoRateScale));
					}
				}
			}
			return new Marker2.MarkerBuilder(x)
					.setTimestamp(newMarkerOffset)
					.setDuration(duration_).build();
		}

		log.debug("marker out of range, skipping.");
		
		return null;
	}

	/**
	 * Folds the metadata of every input into one result. Minimum and maximum values start at the
	 * -1 sentinel. A single source value is kept only while all inputs agree and becomes null or
	 * -1 otherwise, while the add calls collect values from every input. Errors from mediaReader
	 * are not caught and propagate to the caller.
	 */
	public InputAnalysisResults analyzeInputs(List<SourceItem> inputResources_)
	{
		ArrayList<Entry> inputs = Lists.newArrayList(Iterables.transform(inputResources_, SourceItem::getItem));
		
		log.debug("Analyzing input files {}", inputs);
		InputAnalysisResults.Builder result = new InputAnalysisResults.Builder();
		boolean foundProgressive = false;
		boolean foundInterlaced = false;
		boolean first = true;
		
		for (Entry inEntry : inputs)
		{
			MediaFile mi = mediaReader.getMetadata(inEntry, MediaFile.class);
			if (first)
			{
				// The first input's timecode is taken as is; later inputs can only clear it, and
				// once it is null it stays null.
				result.setSourceContainer(mi.getTimecode());
			}
			else if (result.getSourceContainer() != null && ! result.getSourceContainer().equals(mi.getTimecode()))
			{
				result.setSourceContainer((Timecode) null);
			}

			// Durations are compared as raw ticks.
			long durationTicks = mi.getDuration().ticks;

			if (result.getMinDuration() == -1
					|| durationTicks < result.getMinDuration())
			{
				result.setMinDuration(durationTicks);
			}
			if (result.getMaxDuration() == -1 || durationTicks > result.getMaxDuration())
			{
				result.setMaxDuration(durationTicks);
			}
			
			log.debug("got metadata {}", mi);

			// Stream counts are added across all inputs.
			result.addAudioStreamCount(mi.getPictures().size());
			result.addVideoStreamCount(mi.getVideoTracks().size());
            
            VideoTrack stream = mi.getVideoTrack();
            Picture soundTrack = mi.getPrimaryPicture();
            
            if(stream != null)
            {
            	VideoCodec codec = stream.getCodecId();
            	FrameRate frameRate = stream.getFrameRate();

            	if (frameRate != null)
            		result.addSourceItem(frameRate);
            	
            	result.addCodecItem(inEntry, codec);

            	// Coded width and height are raised to at least 1 before the min and max updates;
            	// display sizes are used unclamped.
            	int minWidth = Math.max(1, stream.getWidth());
            	if (result.getMinWidth() == -1 || minWidth < result.getMinWidth())
            		result.setMinWidth(minWidth);
            	if (result.getMaxWidth() == -1 || minWidth > result.getMaxWidth())
            		result.setMaxWidth(minWidth);
            	int minHeight = Math.max(1, stream.getHeight());
            	if (result.getMinHeight() == -1 || minHeight < result.getMinHeight())
            		result.setMinHeight(minHeight);
            	if (result.getMaxHeight() == -1 || minHeight > result.getMaxHeight())
            		result.setMaxHeight(minHeight);
            	

            	int minDisplayWidth = stream.getDisplayWidth();
            	if (result.getMinDisplayWidth() == -1 || minDisplayWidth < result.getMinDisplayWidth())
            		result.setMinDisplayWidth(minDisplayWidth);
            	if (result.getMaxDisplayWidth() == -1 || minDisplayWidth > result.getMaxDisplayWidth())
            		result.setMaxDisplayWidth(minDisplayWidth);
            	int minDisplayHeight = stream.getDisplayHeight();
            	if (result.getMinDisplayHeight() == -1 || minDisplayHeight < result.getMinDisplayHeight())
            		result.setMinDisplayHeight(minDisplayHeight);
            	if (result.getMaxDisplayHeight() == -1 || minDisplayHeight > result.getMaxDisplayHeight())
            		result.setMaxDisplayHeight(minDisplayHeight);
            	
            	if (stream.isInterlaced())
            		foundInterlaced = true;
            	else
            		foundProgressive = true;

            	// a value is kept only while it is the same for all inputs
            	boolean newItem = ! result.getContainsVideo();
            	result.setSourceFrameRate(newItem || Objects.equals(frameRate, result.getSourceFrameRate()) ? frameRate : null);
            	result.setSourceVideoCodec(newItem || Objects.equals(codec, result.getSourceVideoCodec()) ? codec : null);
            	
            	Resolution2 sourceRes = Resolution2.of3(stream.getWidth(), stream.getHeight());
            	
            	result.setSourceResolution(newItem || Objects.equals(sourceRes, result.getSourceResolution()) ? sourceRes : null);

            	AspectRatio sourceAspectRatio = stream.getDisplayAspectRatio();
            	
            	result.setSourceDisplayAspectRatio(newItem || Objects.equals(sourceAspectRatio, result.getSourceDisplayAspectRatio()) ? sourceAspectRatio : null);
            	
				PixelFormat sourcePixelFormat = stream.getPixelFormat();
				result.setPixelFormat(newItem || Objects.equals(sourcePixelFormat, result.getPixelFormat()) ? sourcePixelFormat : null);

				// Once any video input has a non-YUV or null pixel format this stays false,
				// because it is only recomputed while still true. For example, YUV then RGB then
				// YUV gives false.
				if(newItem || result.isAllYUV())
					result.setAllYUV(sourcePixelFormat != null && sourcePixelFormat.name().startsWith("YUV"));

            	result.setContainsVideo(true);

            	result.addVideoBitrate(stream.getBitrate());
            	result.addVideoDuration(stream.getDurationMillis());
            	result.addSourceFile(stream.getFrameSize());
            	result.addSourceFileKey(stream.getDisplaySize());
            	result.addFrameRate(Float.valueOf(stream.getFramesPerSecond()));
            	result.addPixelFormatOption(stream.getPixelFormat());
            	
            	result.addStreamOption(stream.getColorPrimaries());
            	result.addDecoderOption(stream.getColorTransfer());
            	result.addEncoderOption(stream.getColorSpaceInfo());
            	result.addOutputFilter(stream.getColorRange());
            	result.addEncoderName(stream.getColorGamma());
            	result.addSubtitleOption(stream.getCleanAperture());
            	result.addChapterOption(stream.getFieldOrder());

            	result.addVideoCodecOption(codec);
            }
        	// Audio facts come from the primary stream, but the stream selection lists the index
        	// and channel layout of every audio stream of this input.
        	if(soundTrack != null)
        	{
        		List<Pair<Integer, MediaFormat>> sampleRates = new ArrayList<>();
        		for(Picture track : mi.getPictures())
        			sampleRates.add(Pair.of(track.getIndex(), track.getChannelLayout()));
        		
            	boolean newItem = ! result.getContainsAudio();
            	result.setStreamSelection(newItem || Objects.equals(result.getStreamSelection(), sampleRates) ? sampleRates : null);

            	result.addStreamSelectionOption(sampleRates);
            	AudioCodec codec = soundTrack.getAudioCodec();
            	int bitDepth = soundTrack.getSampleSize();
            	result.addBitDepth(bitDepth);
            	
            	result.addCodecItem(inEntry, codec);
            	result.setSourceAudioCodec(newItem || Objects.equals(codec, result.getSourceAudioCodec()) ? codec : null);
            	result.setSourceSampleRate(newItem || Objects.equals(bitDepth, result.getSourceSampleRate()) ? bitDepth : -1);
            	result.setContainsAudio(true);

            	result.addAudioBitrate(soundTrack.getBitrate());
            	result.addAudioDuration(soundTrack.getDurationMillis());
            	result.addBitDepth(soundTrack.getSampleSize());
            	result.addAttachment(soundTrack.getSampleFormat());
            	result.addChannelCount(Integer.valueOf(soundTrack.getChannelCount()));
            	
            	result.addAudioCodecOption(codec);
        	}

        	first = false;
		}

	    // The scan type mix is set only when at least one video input was seen; with no video it
	    // keeps the builder's value.
	    if (foundInterlaced && !foundProgressive)
	    	result.setScanTypeMix(InputAnalysisResults.ScanTypeMix.ALL_INTERLACED);
	    else if (foundProgressive && !foundInterlaced)
	    	result.setScanTypeMix(InputAnalysisResults.ScanTypeMix.ALL_PROGRESSIVE);
	    else if (foundProgressive && foundInterlaced)
	    	result.setScanTypeMix(InputAnalysisResults.ScanTypeMix.SOME_INTERLACED);
	    
	    log.debug("Input analysis finished: {}", result);
		return result.build();
	}



	/**
	 * Maps each input and its position in the submitted collection, skipped inputs included, to
	 * the file it should be written to.
	 */
	public static interface OutputItemSource
	{
		RegularFile getOutputItem(SourceItem input_, int index_);
	}


	/**
	 * Encoders already present by equals are ignored; otherwise the list is re-sorted by name
	 * after adding.
	 */
	public void addVideoEncoder(VideoEncoder md)
	{
		if(! videoEncoders.contains(md))
		{
			videoEncoders.add(md);
			Collections.sort(this.videoEncoders, NamedComparators.nameComparator());
		}
	}


	public void addAudioEncoder(AudioStream md)
	{
		if(! audioEncoders.contains(md))
		{
			audioEncoders.add(md);
			Collections.sort(this.audioEncoders, NamedComparators.nameComparator());
		}
	}
	
	/**
	 * Appended unsorted, so a new muxer is returned by findMuxer only when no earlier muxer has
	 * the same type.
	 */
	public void addMuxer(MediaOption x)
	{
		if (! this.muxers.contains(x))
			this.muxers.add(x);
	}
}
