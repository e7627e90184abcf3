/*
 * Builds and keeps the catalogue of transcoding presets: a tree of built-in category nodes, a
 * custom category read from XML files, transient presets read from a second folder, and recent and
 * most-used lists kept in the app's data store. Setup runs once through run(), which creates the
 * folders, builds the built-in tree, and registers each preset by name in presetsByName after
 * checking its muxer and encoders against the Transcoder. It then rebuilds the recent and
 * most-used lists from stored names. recordUse, savePreset, saveTransientPreset, deletePreset and
 * clearUsageHistory later change the same maps and nodes and write the changes to files or the
 * data store.
 */
package de.lanteno.media.components.options;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import de.lanteno.support.features.FeatureToggles;
import de.lanteno.storage.AppStorage;
import de.lanteno.base.Comparators;
import de.lanteno.base.Functions;
import de.lanteno.base.LineSeparators;
import de.lanteno.base.Pair;
import de.lanteno.base.ThrowingRunnable;
import de.lanteno.ffmpeg.ContainerFormats;
import de.lanteno.ffmpeg.FfmpegEncoderRegistry;
import de.lanteno.files.FileFilters;
import de.lanteno.content.Folder;
import de.lanteno.content.MediaType;
import de.lanteno.content.RegularFile;
import de.lanteno.content.FsException;
import de.lanteno.content.WriteOption;
import de.lanteno.media.codec.AppleCodecs;
import de.lanteno.media.codec.AudioCodecProfile;
import de.lanteno.media.codec.Descriptor;
import de.lanteno.media.codec.FitMode;
import de.lanteno.media.codec.PixelFormat;
import de.lanteno.media.codec.Resolution;
import de.lanteno.media.codec.VideoEncoder;
import de.lanteno.media.codec.VideoToolboxEncoder;
import de.lanteno.media.av.bitrate.DnxhdProfile;
import de.lanteno.media.av.h264.H264Level;
import de.lanteno.media.av.h264.H264Profile;
import de.lanteno.media.av.prores.ProResProfile;
import de.lanteno.media.av.xdcam.XdcamPreset;
import de.lanteno.media.components.options.matchers.TranscodingPresetSerializer;
import de.lanteno.media.format.MediaFormat;
import de.lanteno.platform.HardwareSupport;
import de.lanteno.xml.XmlFiles;
import de.lanteno.xml.XmlIoException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import lombok.SneakyThrows;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.net.QuotedPrintableCodec;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.output.Format;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PresetManager implements ThrowingRunnable {

	/**
	 * Cap on the recent list; recordUse drops entries from the end once the list holds more than
	 * 10.
	 */
	private final static int maxRecentPresets=10;
	private final static String xmlExtension="xml";
	/**
	 * Cap on how many entries loadMostUsedPresets takes from the sorted use counts.
	 */
	private final static int maxMostUsedPresets=10;
	/**
	 * Data-store keys: the recent list is stored as a string array of preset names, and the use
	 * counts as a map from preset name to the count written as a decimal string.
	 */
	private final static String recentPresetsKey="recentTranscodingPresets";
	private final static String useCountKey="transcodingPresetUseCount";
	
	/**
	 * Top-level built-in nodes in display order, filled by createBuiltInPresets and returned as
	 * the live list by getCategories.
	 */
	private List<ConfigNode> categories=new ArrayList<>();
	/**
	 * Newest first; saveRecentPresets writes its names back, and its descriptions decide which
	 * transient presets survive removeUnusedTransientPresets.
	 */
	private ConfigNode recentCategory=new ConfigNode(null, "recent");;
	/**
	 * Rebuilt from useCounts each time loadMostUsedPresets runs.
	 */
	private ConfigNode mostUsedCategory=new ConfigNode(null, "mostUsed");
	/**
	 * Name index behind findPreset and the recent and most-used loaders; a later put with the same
	 * name replaces the earlier preset, so a transient preset registered in run() can replace a
	 * built-in or custom one.
	 */
	private Map<String, Preset> presetsByName=new HashMap<>();
	/**
	 * Transient presets by name; recordUse skips use counting for any name in this map.
	 */
	private Map<String, Preset> transientPresets=new HashMap<>();

	// based on preset-name
	private Map<String, Integer> useCounts=new HashMap<>();
	
	private Logger logger=LoggerFactory.getLogger(PresetManager.class.getName());
	/**
	 * Evaluated once, at construction; when false, createBuiltInPresets leaves the codec-profile
	 * presets out of the editing category.
	 */
	private final boolean prores422Supported=HardwareSupport.isMacOs() && HardwareSupport.isAtLeast("10.8") && VideoToolboxEncoder.isEncoderAvailable("com.apple.videotoolbox.videoencoder.prores422");
	/**
	 * Message format that saveTransientPreset hands to uniqueName to combine a base name with a
	 * number.
	 */
	private String presetNameFormat() {
		return "{0} ({1})";
	}
	
	/**
	 * Matches names ending in a space, an opening parenthesis and digits, with an optional closing
	 * parenthesis; group 1 is that whole ending. For "Clip (2)" group 1 is " (2)", while "Clip"
	 * does not match at all.
	 */
	private Pattern numberSuffixPattern() {		
		return Pattern.compile(".*( \\((\\d+)\\)?)");
	}
	
	/**
	 * Feature toggle 1001 decides whether addPresets keeps locked presets and, when off, makes
	 * encoder fields read-only in registerPreset.
	 */
	@Inject
	private FeatureToggles licenseChecker;
	
	@Inject
	private AppStorage settingsStore;

	/**
	 * Source of the supported containers, video encoders and audio encoders that validatePreset
	 * checks against.
	 */
	@Inject
	private Transcoder codecCapabilities;
	
	private Folder presetsFolder;
	private Folder customFolder;
	private Folder transientFolder;
	
	/**
	 * Assigned in createBuiltInPresets rather than at declaration, so it is null until run() has
	 * called that method.
	 */
	private ConfigNode customCategory;
	
	@Override
	@PostConstruct
	public void run() {
		// All three folders sit under the cache storage and are created here if missing, before
		// createBuiltInPresets and registerTransientPresets list their files.
		presetsFolder=settingsStore.getAppStorage().getCacheStorage().subFolder("transcoding-presets");
		if (!presetsFolder.exists()) {
			presetsFolder.mkdirs();
		}
		
		customFolder=presetsFolder.subFolder("custom");
		if (!customFolder.exists()) {
			customFolder.mkdirs();
		}
		
		transientFolder=presetsFolder.subFolder("transient");
		if (!transientFolder.exists()) {
			transientFolder.mkdirs();
		}
		
		// Builds the built-in tree and also loads the custom presets into customCategory;
		// customCategory is not in categories, which is why it gets its own registration call
		// after the loop.
		createBuiltInPresets();
		
		for (ConfigNode category: categories) {
			registerCategoryPresets(category);
		}
		registerCategoryPresets(customCategory);
		// Transient presets are registered last, so on a name clash they replace the built-in or
		// custom entry in presetsByName.
		registerTransientPresets();
		// Use counts load before the two lists: loadMostUsedPresets reads useCounts, and both
		// loaders resolve names through presetsByName, which is complete only after the
		// registrations above.
		loadUseCounts();		
		loadRecentPresets();
		loadMostUsedPresets();
		
		// The category dump is only built when debug logging is on.
		if (logger.isDebugEnabled()) {
			StringBuilder builder=new StringBuilder();
			for (ConfigNode category: getCategories()) {
				describeCategory(category, builder);				
			}
			
			logger.debug("Starting with Presets:"+LineSeparators.lineSeparator()+builder);
		}
		
	}

	/**
	 * Appends the category name, then one line per preset with its pipeline value in parentheses,
	 * then recurses into child nodes depth-first.
	 */
	private void describeCategory(ConfigNode category, StringBuilder builder) {
		builder.append(category.getName());
		builder.append(":");
		builder.append(LineSeparators.lineSeparator());
		for (Preset preset: category.getProperties()) {
			builder.append(preset.getName());
			builder.append(" ("+preset.getPipeline().getValue()+")");
			builder.append(LineSeparators.lineSeparator());
		}
		
		for (ConfigNode node: category.getChildren()) {
			describeCategory(node, builder);
		}
	}

	/**
	 * Clears the map and reloads each XML file in transientFolder. A name already in presetsByName
	 * is logged as an error, and registerPreset then replaces that entry if the transient preset
	 * passes validation.
	 */
	private void registerTransientPresets() {
		transientPresets.clear();
		for (Preset preset: loadTransientPresets()) {
			if (presetsByName.containsKey(preset.getName())) {
				logger.error("overwriting preset "+preset.getName()+" with transient preset of the same name");
			}
			try {
				registerPreset(preset);
				transientPresets.put(preset.getName(), preset);
			} catch (Exception e) {
				logger.warn("Ignoring invalid transient preset: "+e.getMessage());				
			}			
		}
	}

	/**
	 * Registers a node's own presets and then recurses into its children, so nested nodes are
	 * covered.
	 */
	private void registerCategoryPresets(ConfigNode category) {
		for (Preset preset: category.getProperties()) {
			registerPreset(preset);
		}
		for (ConfigNode node: category.getChildren()) {
			registerCategoryPresets(node);
		}
	}

	// throws Exception if validation fails
	private void validatePreset(Preset preset) {
		// Each check uses Preconditions.checkState, which throws IllegalStateException with the
		// given message. The muxer must be a known container, while a null video or audio encoder
		// passes, so presets without one of the two encoders still validate.
		Descriptor containerDescriptor=(Descriptor) preset.getMuxer().getValue();
		Preconditions.checkState(codecCapabilities.containers().contains(containerDescriptor), "Unsupported muxer "+containerDescriptor+" used in preset "+preset.getName());

		VideoEncoder videoEncoder=(VideoEncoder) preset.getVideoEncoder().getValue();
		Preconditions.checkState(videoEncoder==null || codecCapabilities.videoCodecs().contains(videoEncoder), "Unsupported video encoder "+videoEncoder+" used in preset: "+preset.getName());

		AudioCodecProfile audioEncoder=(AudioCodecProfile) preset.getAudioCodec().getValue();
		Preconditions.checkState(audioEncoder==null || codecCapabilities.audioCodecs().contains(audioEncoder), "Unsupported audio encoder "+audioEncoder+" used in preset: "+preset.getName()+", ignoring");
	}
	
	/**
	 * Validation comes before the put, so a preset that fails is left out of presetsByName and
	 * only logged; no exception leaves this method. Such a preset still stays in any category node
	 * it was added to.
	 */
	private void registerPreset(Preset preset) {
		try {
			logger.debug("Registering " + preset.getName());
			// throws an exception if the preset is invalid (missing capabilities)
			validatePreset(preset);			
			presetsByName.put(preset.getName(), preset);
			
			// With feature toggle 1001 off, any encoder that is already set becomes read-only,
			// while a null encoder stays editable.
			if (!licenseChecker.isEnabled(1001L)) {
				if (preset.getVideoEncoder().getValue()!=null) {
					preset.getVideoEncoder().setEditable(false);
				}
				if (preset.getAudioCodec().getValue()!=null) {
					preset.getAudioCodec().setEditable(false);
				}				
			}			
		} catch (Exception e) {
			logger.warn("Ignoring invalid preset: "+e.getMessage(), e);
		}
	}

	@SneakyThrows
	private List<Preset> loadCustomPresets() {
		try {
			TranscodingPresetSerializer serializer=new TranscodingPresetSerializer();
			
			ArrayList<Preset> result=new ArrayList<>();
			for (RegularFile file: customFolder.listFiles(Predicates.and(FileFilters.isFile(), FileFilters.withExtension(xmlExtension)))) {
				try {
					Document document=XmlFiles.readDocumentFrom((RegularFile)file, "UTF-8", false);
					result.add(serializer.parseUri(document.getRootElement()));				
				} catch (XmlIoException e) {
					logger.warn("Failed to read custom preset: {}", e.getMessage());
				}
			}
			return result;
		} catch (JDOMException e) {
			throw new IOException("error parsing xml document:"+e.getMessage(), e);
		}
	}

	/**
	 * Lists files the same way as loadCustomPresets, but catches both XmlIoException and
	 * JDOMException per file, so one bad file is skipped and the rest still load.
	 */
	@SneakyThrows
	private List<Preset> loadTransientPresets() {
		TranscodingPresetSerializer serializer=new TranscodingPresetSerializer();
		
		ArrayList<Preset> result=new ArrayList<>();
		for (RegularFile file: transientFolder.listFiles(Predicates.and(FileFilters.isFile(), FileFilters.withExtension(xmlExtension)))) {
			try {
				Document document=XmlFiles.readDocumentFrom((RegularFile)file, "UTF-8", false);
				result.add(serializer.parseUri(document.getRootElement()));
			} catch (XmlIoException | JDOMException e) {
				logger.warn("Failed to read transient preset: {}", e.getMessage());
			}
		}
		return result;
	}
	
	private void createBuiltInPresets() {
		
		// Ten top-level nodes; their order in the addAll below is the display order, in which
		// distribution comes before web, unlike the creation order here.
		ConfigNode editing=new ConfigNode(null, "editing");
		ConfigNode compositing=new ConfigNode(null, "compositing");
		ConfigNode web=new ConfigNode(null, "web");
		ConfigNode distribution=new ConfigNode(null, "distribution");
		ConfigNode devices=new ConfigNode(null, "devices");
		ConfigNode archiving=new ConfigNode(null, "archiving");
		ConfigNode audio=new ConfigNode(null, "audio");
		ConfigNode rewrap=new ConfigNode(null, "rewrap");
		ConfigNode misc=new ConfigNode(null, "misc");
		ConfigNode experimental=new ConfigNode(null, "experimental");

		// If loading throws, the error is logged and customCategory stays empty.
		customCategory=new ConfigNode(null, "custom");
		try {
			customCategory.addProperties(loadCustomPresets().toArray(new Preset[0]));
		} catch (Exception e) {
			logger.error("Error reading custom presets", e);
		}
		
		categories.addAll(Arrays.asList(
				editing, 
				compositing,
				distribution,
				web,
				devices,
				archiving,
				audio,
				rewrap,
				misc, 
				experimental
				
				));
		
		// compositing
		
		addPresets(compositing, createPngPreset());
		
		// archiving
		addPresets(archiving, createFfv1Presets());
			
		// distribution/web
		List<Preset> h264Presets=createH264Presets();
		// The same three H.264 preset objects go into both distribution and web, so a change to
		// one shows in both categories; the FLV preset is shared the same way.
		addPresets(distribution, h264Presets);
		Preset flvPreset=createFlvPreset();
		addPresets(distribution, flvPreset);
		addPresets(distribution, createWmvPreset());
		addPresets(web, h264Presets);
		addPresets(web, flvPreset);
		
		// experimental
		addPresets(experimental, createOpenH264Preset("H.264 (openh264) 1080p", ContainerFormats.MOV, H264Profile.HIGH, H264Level.L4_1, 10000000, 48000, 192000, Resolution.FHD, AspectRatioOption.PHYSICAL, true));
		// createX264Presets returns two presets, one per speed setting. Both are locked, so
		// addPresets keeps them only with feature toggle 1001 on.
		addPresets(experimental, createX264Presets("H.264 (x264) 1080p", ContainerFormats.MOV, H264Profile.HIGH, H264Level.L4_1, 10000000, 48000, 192000, Resolution.FHD, AspectRatioOption.PHYSICAL, true));		
		
		// rewrap
		Preset rewrapMovPreset=createRewrapPreset("Rewrap to Mov", ContainerFormats.MOV, MediaType.VIDEO, MediaType.AUDIO);
		// The editing variant is built from copy() of the MOV rewrap, with StripAudio turned off
		// and a 24-bit PCM audio codec. It goes into editing, not rewrap.
		Preset rewrapEditingPreset=rewrapMovPreset.copy();
		rewrapEditingPreset.setName("Rewrap for editing");
		rewrapEditingPreset.getStripAudio().setValue(false);
		rewrapEditingPreset.getAudioCodec().setValue(FfmpegEncoderRegistry.PCM_24LE);
		
		// The MP4 and MXF rewraps pass no stream types, so createRewrapPreset leaves Preset's own
		// stream types. The MP4 one is locked and therefore depends on feature toggle 1001.
		Preset rewrapMp4Preset=createRewrapPreset("Rewrap to MP4", ContainerFormats.MP4);
		rewrapMp4Preset.setLocked(true);
		
		Preset rewrapMxfPreset=createRewrapPreset("Rewrap to MXF", ContainerFormats.MXF);		
		addPresets(rewrap, rewrapMovPreset, rewrapMp4Preset, rewrapMxfPreset);
		
		// audio
		
		Preset pcmPreset=createAudioOnlyPreset("PCM in Mov", FfmpegEncoderRegistry.PCM_24LE, ContainerFormats.MOV);
		addPresets(audio, createAudioPresets());
		addPresets(audio, pcmPreset);
		
		// editing
		if (prores422Supported) {
			addPresets(editing, createCodecProfilePresets());
		}
		addPresets(editing, createXdcamPresets());
		addPresets(editing, createMpeg4Preset());
		addPresets(editing, createMjpegPreset());
		addPresets(editing, createDnxhdPreset(DnxhdProfile.DNXHD_145));
		addPresets(editing, createV210Preset());
		addPresets(editing, rewrapEditingPreset);
	}

	/**
	 * Three bitrate-based presets that differ only in video bitrate and size: 10 000 000 for FHD,
	 * 8 000 000 for HD_720 and 4 000 000 for 854x480. Profile and level are null, so both stay
	 * unset.
	 */
	private List<Preset> createH264Presets() {
		return Arrays.asList(
			createAppleH264Preset("H.264 1080p", ContainerFormats.MOV, null, null, 10000000, 48000, 192000, Resolution.FHD, AspectRatioOption.PHYSICAL, true),
			createAppleH264Preset("H.264 720p", ContainerFormats.MOV, null, null, 8000000, 48000, 192000, Resolution.HD_720, AspectRatioOption.PHYSICAL, true),
			createAppleH264Preset("H.264 480p", ContainerFormats.MOV, null, null, 4000000, 48000, 192000, Resolution.of(854, 480), AspectRatioOption.PHYSICAL, true)
		);
	}
	
	/**
	 * Quality-based at 90 with a bitrate of 5 000 000 also set. Audio is MP3 at 128 000 and 44 100
	 * Hz, and size and frame rate follow the source.
	 */
	private Preset createFlvPreset() {
		Preset preset=new Preset("Flash Video (FLV)");
		
		// basic settings
		preset.getMuxer().setValue(ContainerFormats.FLV);
		preset.getMuxer().setEditable(false);
		preset.getVideoEncoder().setValue(FfmpegEncoderRegistry.FLV);
		preset.getRateControlMode().setValue(RateControlMode.QUALITY_BASED);
		preset.getQualityValue().setValue(90);

		preset.getBitrate().setValue(5000000);
		preset.getAudioCodec().setValue(FfmpegEncoderRegistry.MP3_LAME);
		preset.getAudioBitrate().setValue(128000);
		preset.getSampleRate().setValue(new SampleRateOption(44100));
		preset.getSize().setValue(SizeMode.LIKE_SOURCE);
		preset.getFrameRate().setValue(FrameRateOption.LIKE_SOURCE);
		
		return preset;
	}
	
	/**
	 * Video-only PNG in MOV: audio stripped, RGB24 pixels, rate control cleared to null, and
	 * locked.
	 */
	private Preset createPngPreset() {
		Preset preset=new Preset("PNG");
		
		preset.getMuxer().setValue(ContainerFormats.MOV);
		preset.getMuxer().setEditable(false);
		preset.getVideoEncoder().setValue(FfmpegEncoderRegistry.PNG);
		preset.getPixelFormat().setValue(PixelFormat.RGB24);
		preset.getStripAudio().setValue(true);
		preset.getSize().setValue(SizeMode.LIKE_SOURCE);
		preset.getFrameRate().setValue(FrameRateOption.LIKE_SOURCE);
		preset.getRateControlMode().setValue(null);
		preset.setLocked(true);
		
		return preset;
	}
	
	/**
	 * Only container, encoder, 10-bit 4:2:2 pixel format and audio codec are set; every other
	 * field keeps Preset's default.
	 */
	private Preset createV210Preset() {
		Preset preset=new Preset("V210 Uncompressed");
		
		preset.getMuxer().setValue(ContainerFormats.MOV);
		preset.getMuxer().setEditable(false);
		preset.getVideoEncoder().setValue(FfmpegEncoderRegistry.V210);
		preset.getPixelFormat().setValue(PixelFormat.YUV422P10LE);
		
		preset.getAudioCodec().setValue(FfmpegEncoderRegistry.PCM_24LE);
		
		return preset;
	}
	
	/**
	 * One preset per profile; each takes its name and pixel format from that profile.
	 */
	private List<Preset> createCodecProfilePresets() {
		return Arrays.asList(
			createProResPreset(ProResProfile.PRORES_PROXY),
			createProResPreset(ProResProfile.PRORES_LT),
			createProResPreset(ProResProfile.PRORES_422),
			createProResPreset(ProResProfile.PRORES_HQ),
			createProResPreset(ProResProfile.PRORES_4444)
		);
	}
	
	/**
	 * Container and both codecs are read-only. Rate control is quality-based, but no quality value
	 * is set here.
	 */
	private Preset createWmvPreset() {
		Preset preset=new Preset("WMV HQ");
		
		preset.getMuxer().setValue(ContainerFormats.ASF);
		preset.getMuxer().setEditable(false);
		preset.getVideoEncoder().setValue(FfmpegEncoderRegistry.WMV2);
		preset.getVideoEncoder().setEditable(false);
		
		preset.getSize().setValue(SizeMode.LIKE_SOURCE);
		preset.getRateControlMode().setValue(RateControlMode.QUALITY_BASED);
		
		preset.getAudioCodec().setValue(FfmpegEncoderRegistry.WMA2);
		preset.getAudioCodec().setEditable(false);
		preset.getAudioBitrate().setValue(192000);
		preset.getSampleRate().setValue(SampleRateOption.LIKE_SOURCE);
		
		return preset;
	}
	
	/**
	 * Every entry takes its sample rate from the source. The M4A entries use the MP4 muxer with
	 * one segment whose MuxerOption carries "m4a". The MP3 and MP2 entries get one segment for
	 * their own container through createBitrateAudioPreset. Ogg Vorbis is locked.
	 */
	private List<Preset> createAudioPresets() {
		return Arrays.asList(
				createAudioOnlyPreset("Wav 16bit", FfmpegEncoderRegistry.PCM_16LE, ContainerFormats.WAV),
				createAudioOnlyPreset("Wav 24bit", FfmpegEncoderRegistry.PCM_24LE, ContainerFormats.WAV),
				createAudioOnlyPreset("Wav 32bit", FfmpegEncoderRegistry.PCM_32LE, ContainerFormats.WAV),
				createAudioOnlyPreset("AIFF 16bit", FfmpegEncoderRegistry.PCM_16LE, ContainerFormats.AIFF),
				createAudioOnlyPreset("AIFF 32bit", FfmpegEncoderRegistry.PCM_32BE, ContainerFormats.AIFF),
				createLockedAudioPreset("Ogg Vorbis", FfmpegEncoderRegistry.VORBIS, 110000, ContainerFormats.OGG),
				// m4a 
				createSegmentedAudioPreset("M4A 128kbps", AppleCodecs.APPLE_AAC, 128000, ContainerFormats.MP4, Collections.singletonList(new MuxerOption(ContainerFormats.MP4, "m4a"))),
				createSegmentedAudioPreset("M4A 192kbps", AppleCodecs.APPLE_AAC, 192000, ContainerFormats.MP4, Collections.singletonList(new MuxerOption(ContainerFormats.MP4, "m4a"))),
				createSegmentedAudioPreset("M4A 256kbps", AppleCodecs.APPLE_AAC, 256000, ContainerFormats.MP4, Collections.singletonList(new MuxerOption(ContainerFormats.MP4, "m4a"))),
				// mp3 
				createBitrateAudioPreset("MP3 128kbps", FfmpegEncoderRegistry.MP3_LAME, 128000, ContainerFormats.MP3),
				createBitrateAudioPreset("MP3 256kbps", FfmpegEncoderRegistry.MP3_LAME, 256000, ContainerFormats.MP3),
				// MP2
				createBitrateAudioPreset("MP2 256kbps", FfmpegEncoderRegistry.MP2, 256000, ContainerFormats.MP2),
				createBitrateAudioPreset("MP2 384kbps", FfmpegEncoderRegistry.MP2, 384000, ContainerFormats.MP2)
		);
	}
	
	/**
	 * MPEG4 and MJPEG share one setup: quality 100, 48 000 Hz PCM, source size and frame rate, and
	 * four container choices as segments (MOV, MP4, AVI, Matroska). MJPEG adds a 4:4:4 pixel
	 * format.
	 */
	private Preset createMpeg4Preset() {
		Preset preset=new Preset("MPEG4");
		preset.getMuxer().setValue(ContainerFormats.MOV);
		preset.getVideoEncoder().setValue(FfmpegEncoderRegistry.MPEG4);
		preset.getAudioCodec().setValue(FfmpegEncoderRegistry.PCM_24LE);
		
		preset.getSampleRate().setValue(new SampleRateOption(48000));
		preset.getSize().setValue(SizeMode.LIKE_SOURCE);
		preset.getFrameRate().setValue(FrameRateOption.LIKE_SOURCE);
		preset.getRateControlMode().setValue(RateControlMode.QUALITY_BASED);
		preset.getQualityValue().setValue(100);
		preset.setSegments(Lists.newArrayList(new MuxerOption(ContainerFormats.MOV), new MuxerOption(ContainerFormats.MP4), new MuxerOption(ContainerFormats.AVI), new MuxerOption(ContainerFormats.MATROSKA)));
		
		return preset;
	}
	
	private Preset createMjpegPreset() {
		Preset preset=new Preset("MJPEG");
		preset.getMuxer().setValue(ContainerFormats.MOV);
		preset.getVideoEncoder().setValue(FfmpegEncoderRegistry.MJPEG);
		preset.getPixelFormat().setValue(PixelFormat.YUV444P);
		preset.getAudioCodec().setValue(FfmpegEncoderRegistry.PCM_24LE);

		preset.getSampleRate().setValue(new SampleRateOption(48000));
		preset.getSize().setValue(SizeMode.LIKE_SOURCE);
		preset.getFrameRate().setValue(FrameRateOption.LIKE_SOURCE);
		preset.getRateControlMode().setValue(RateControlMode.QUALITY_BASED);
		preset.getQualityValue().setValue(100);
		preset.setSegments(Lists.newArrayList(new MuxerOption(ContainerFormats.MOV), new MuxerOption(ContainerFormats.MP4), new MuxerOption(ContainerFormats.AVI), new MuxerOption(ContainerFormats.MATROSKA)));
		
		return preset;
	}
	
	/**
	 * Five locked FFV1 variants that differ only in pixel format; the container choices are given
	 * as segments, Matroska or AVI.
	 */
	private List<Preset> createFfv1Presets() {
		return Arrays.asList(
			createFfv1Preset("FFV1 4:2:0, 8bit", PixelFormat.YUV420P),
			createFfv1Preset("FFV1 4:2:2, 8bit", PixelFormat.YUV422P), 
			createFfv1Preset("FFV1 4:4:4, 8bit", PixelFormat.YUV444P), 
			createFfv1Preset("FFV1 4:2:2, 10bit", PixelFormat.YUV422P10LE), 
			createFfv1Preset("FFV1 4:4:4, 16bit", PixelFormat.YUV444P16LE)
		);
	}
	
	private List<Preset> createXdcamPresets() {
		// One options list is passed to all seven presets, so they share the same list object.
		List<MuxerOption> options=Lists.newArrayList(new MuxerOption(ContainerFormats.MOV), new MuxerOption(ContainerFormats.MXF));
		return Arrays.asList(
			createXdcamPreset(XdcamPreset.XDCAM_HD422_1080p25_CBR, EncoderEngine.PIPELINE, options), 
			createXdcamPreset(XdcamPreset.XDCAM_HD422_1080p24_CBR, EncoderEngine.PIPELINE, options), 
			createXdcamPreset(XdcamPreset.XDCAM_HD422_1080i50_CBR, EncoderEngine.PIPELINE, options), 
			createXdcamPreset(XdcamPreset.XDCAM_HD422_1080i60_CBR, EncoderEngine.PIPELINE, options), 
			createXdcamPreset(XdcamPreset.XDCAM_HD422_720p25_CBR, EncoderEngine.PIPELINE, options), 
			createXdcamPreset(XdcamPreset.XDCAM_HD422_720p50_CBR, EncoderEngine.PIPELINE, options), 
			createXdcamPreset(XdcamPreset.XDCAM_HD422_720p24_CBR, EncoderEngine.PIPELINE, options)
		);
	}
	
	/**
	 * The preset is locked and bitrate-based, takes its name and pixel format from the profile,
	 * and has the container fixed to MXF OP-Atom.
	 */
	private Preset createDnxhdPreset(DnxhdProfile profile) {
		Preset preset=new Preset(profile.getName());
		preset.setLocked(true);
		preset.getCodecProfile().setValue(profile);
		preset.getVideoEncoder().setValue(FfmpegEncoderRegistry.DNXHD);
		preset.getIncludeAudio().setValue(true);
		preset.getAudioCodec().setValue(FfmpegEncoderRegistry.PCM_24LE);
		preset.getPixelFormat().setValue(profile.getPixelFormat());
		preset.getRateControlMode().setValue(RateControlMode.BITRATE_BASED);
		preset.getMuxer().setValue(ContainerFormats.MXF_OP_ATOM);
		preset.getMuxer().setEditable(false);
		
		return preset;
	}

	/**
	 * Runs the consumers in array order; an empty varargs array leaves the preset as it is.
	 */
	private void applyConsumers(Preset preset, Consumer<Preset>[] consumers) {
		for (Consumer<Preset> consumer : consumers) {
			consumer.accept(preset);
		}
	}
	
	private Preset createFfv1Preset(String name, PixelFormat pixelFormat) {
		Preset preset=new Preset(name);
		preset.getVideoEncoder().setValue(FfmpegEncoderRegistry.FFV1);
		preset.getAudioCodec().setValue(FfmpegEncoderRegistry.PCM_24LE);
		preset.getPixelFormat().setValue(pixelFormat);
		preset.getInterlacingMode().setValue(ScanType2.LIKE_SOURCE);
		preset.setSegments(Lists.<MuxerOption>newArrayList(new MuxerOption(ContainerFormats.MATROSKA), new MuxerOption(ContainerFormats.AVI)));
		preset.setLocked(true);
		return preset;		
	}
	
	/**
	 * Both strip flags are set to true. streamTypes is applied only when at least one type is
	 * passed.
	 */
	private Preset createRewrapPreset(String name, Descriptor container, MediaType...streamTypes) {
		Preset preset=new Preset(name);
		preset.getStripVideo().setValue(true);
		preset.getStripAudio().setValue(true);
		
		if (0<streamTypes.length) {
			preset.setStreamTypes(streamTypes);
		}
		preset.getMuxer().setValue(container);
		preset.getMuxer().setEditable(false);
		return preset;
	}
	
	/**
	 * Container fixed to MOV; name and pixel format come from the profile, and audio is 24-bit PCM
	 * at 48 000 Hz.
	 */
	private Preset createProResPreset(ProResProfile profile) {
		Preset preset=new Preset(profile.getName());
		preset.getMuxer().setValue(ContainerFormats.MOV);
		preset.getMuxer().setEditable(false);
		
		preset.getPixelFormat().setValue(profile.getPixelFormat());
		preset.getVideoEncoder().setValue(AppleCodecs.APPLE_PRORES);
		preset.getCodecProfile().setValue(profile);
		preset.getSampleRate().setValue(new SampleRateOption(48000));
		preset.getSize().setValue(SizeMode.LIKE_SOURCE);
		preset.getFrameRate().setValue(FrameRateOption.LIKE_SOURCE);
		preset.getAudioCodec().setValue(FfmpegEncoderRegistry.PCM_24LE);
		
		return preset;
	}
	
	/**
	 * Builds a constant-rate MPEG-2 preset whose frame rate, size, pixel format, interlacing and
	 * media format code come from the XdcamPreset. Bitrate, max bitrate and limit are all 50 000
	 * 000. Encoder, frame rate, size and StripVideo are read-only. Consumers run last, so they can
	 * override any field set here.
	 */
	private Preset createXdcamPreset(XdcamPreset xdcamPreset, EncoderEngine recommendedEngine, List<MuxerOption> muxerOptions, Consumer<Preset>...consumers) {
		Preset preset=new Preset(xdcamPreset.describe());
		preset.getPipeline().setValue(recommendedEngine);
		preset.getVideoEncoder().setValue(FfmpegEncoderRegistry.MPEG2_VIDEO);
		preset.getVideoEncoder().setEditable(false);
		preset.getFrameRate().setValue(FrameRateOption.fromFrameRate(xdcamPreset.getFrameRate()));
		preset.getFrameRate().setEditable(false);
		preset.getSize().setValue(SizeMode.fromResolution(xdcamPreset.getResolution()));
		preset.getSize().setEditable(false);
		preset.setSegments(muxerOptions);
		preset.getAudioCodec().setValue(FfmpegEncoderRegistry.PCM_24LE);
		preset.getSampleRate().setValue(new SampleRateOption(48000));
		preset.getStripVideo().setEditable(false);
		
		preset.getRateControlMode().setValue(RateControlMode.BITRATE_BASED);
		preset.getBitrate().setValue(50000000);
		preset.getMaxBitrate().setValue(50000000);
		preset.getBitrateLimit().setValue(50000000);
		preset.getBufferSize().setValue(17825792);
		
		preset.getPixelFormat().setValue(xdcamPreset.getPixelFormat());
		preset.getGopSize().setValue(10);
		preset.getBFrames().setValue(2);
		preset.getHardwareAccel().setValue(true);
		preset.getAutoThreads().setValue(true);
		preset.getDeinterlace().setValue(true);
		preset.getKeyInterval().setValue(12);
		preset.getMediaFormat().setValue((MediaFormat.fromType(xdcamPreset)).getCode());		
		preset.getQMin().setValue(1);
		preset.getQMax().setValue(12);
		preset.getThreads().setValue(1);
		// Interlaced sources get top-field-first; all others are progressive.
		preset.getInterlacingMode().setValue(xdcamPreset.isInterlaced()?ScanType2.INTERLACED_TOP_FIELD_FIRST: ScanType2.PROGRESSIVE);
		applyConsumers(preset, consumers);
		
		return preset;
	}
	
	/**
	 * IncludeVideo is set true and made read-only, and IncludeAudio and the audio codec are made
	 * read-only too. No bitrate or segments are set.
	 */
	private Preset createAudioOnlyPreset(String name, AudioCodecProfile audioCodec, Descriptor container) {
		Preset preset=new Preset(name);
		preset.setStreamTypes(MediaType.VIDEO, MediaType.AUDIO);
		preset.getMuxer().setValue(container);
		preset.getMuxer().setEditable(false);
		
		preset.getIncludeVideo().setValue(true);
		preset.getIncludeVideo().setEditable(false);
		
		preset.getIncludeAudio().setEditable(false); 
		
		preset.getAudioCodec().setValue(audioCodec);
		preset.getAudioCodec().setEditable(false);
		
		preset.getSampleRate().setValue(SampleRateOption.LIKE_SOURCE);
		
		return preset;
	}
	
	/**
	 * Wraps createSegmentedAudioPreset with one segment for the same container; for example, "MP3
	 * 128kbps" gets a single MP3 MuxerOption and a bitrate of 128 000.
	 */
	private Preset createBitrateAudioPreset(String name, AudioCodecProfile audioCodec, int bitrate, Descriptor container) {
		return createSegmentedAudioPreset(name, audioCodec, bitrate, container, Collections.singletonList(new MuxerOption(container)));
	}
	
	private Preset createSegmentedAudioPreset(String name, AudioCodecProfile audioCodec, int bitrate, Descriptor container, List<MuxerOption> segments) {
		Preset preset=new Preset(name);
		preset.setStreamTypes(MediaType.VIDEO, MediaType.AUDIO);
		preset.getMuxer().setValue(container);
		preset.getMuxer().setEditable(false);
		preset.setSegments(segments);
		preset.getAudioBitrate().setValue(bitrate);
		
		preset.getIncludeVideo().setValue(true);
		preset.getIncludeVideo().setEditable(false);
		
		preset.getIncludeAudio().setEditable(false); 
		
		preset.getAudioCodec().setValue(audioCodec);
		preset.getAudioCodec().setEditable(false);
		
		preset.getSampleRate().setValue(SampleRateOption.LIKE_SOURCE);
		
		return preset;		
	}
	
	/**
	 * Like createSegmentedAudioPreset but locked and without segments, so addPresets keeps it only
	 * when feature toggle 1001 is on.
	 */
	private Preset createLockedAudioPreset(String name, AudioCodecProfile audioCodec, int bitrate, Descriptor container) {
		Preset preset=new Preset(name);
		preset.setStreamTypes(MediaType.VIDEO, MediaType.AUDIO);
		preset.setLocked(true);
		preset.getMuxer().setValue(container);
		preset.getMuxer().setEditable(false);
		
		preset.getAudioBitrate().setValue(bitrate);
		
		preset.getIncludeVideo().setValue(true);
		preset.getIncludeVideo().setEditable(false);
		
		preset.getIncludeAudio().setEditable(false); 
		
		preset.getAudioCodec().setValue(audioCodec);
		preset.getAudioCodec().setEditable(false);
		
		preset.getSampleRate().setValue(SampleRateOption.LIKE_SOURCE);
		
		return preset;
	}
	
	/**
	 * A null profile or level leaves that field unset, and a null resolution makes the size follow
	 * the source. Consumers run before the fit mode is set, so FitMode ends as
	 * BOXFIT_KEEP_ASPECT_RATIO whatever a consumer does. Only the first audio track is kept.
	 */
	private Preset createAppleH264Preset(
				String name, 
				Descriptor muxer, 
				H264Profile profile, 
				H264Level level, 
				int videoBitrate, 
				int sampleRate, 
				int audioBitrate, 
				Resolution resolution, 
				AspectRatioOption aspectRatioOption, 
				boolean keepMetaData, 
				Consumer<Preset>...consumers) {
		Preset preset=new Preset(name);
		preset.getMuxer().setValue(muxer);
		preset.getVideoEncoder().setValue(AppleCodecs.APPLE_H264);
		preset.getRateControlMode().setValue(RateControlMode.BITRATE_BASED);
		preset.getBitrate().setValue(videoBitrate);
		
		preset.getAudioCodec().setValue(AppleCodecs.APPLE_AAC);
		preset.getAudioBitrate().setValue(audioBitrate);
		preset.getSampleRate().setValue(new SampleRateOption(sampleRate));
		
		preset.getAspectRatio().setValue(aspectRatioOption);
		if (resolution!=null) {
			preset.getSize().setValue(resolution);
		} else {
			preset.getSize().setValue(SizeMode.LIKE_SOURCE);
		}
		
		if (profile!=null) {
			preset.getCodecProfile().setValue(profile);
		}
		
		if (level!=null) {
			preset.getLevel().setValue(level);
		}

		preset.getKeepMetadata().setValue(keepMetaData);
		preset.getChannelMapping().setValue(ChannelMappingMode.KEEP_FIRST_TRACK_ONLY);
		
		applyConsumers(preset, consumers);
		
		preset.getFitMode().setValue(FitMode.BOXFIT_KEEP_ASPECT_RATIO);
		
		return preset;
	}
	
	/**
	 * Same layout as createAppleH264Preset, but the preset is locked and uses the OPENH264
	 * encoder.
	 */
	private Preset createOpenH264Preset(String name, 
			Descriptor muxer, 
			H264Profile profile, 
			H264Level level, 
			int videoBitrate, 
			int sampleRate, 
			int audioBitrate, 
			Resolution resolution, 
			AspectRatioOption aspectRatioOption, 
			boolean keepMetaData, 
			Consumer<Preset>...consumers) {
		Preset preset=new Preset(name);
		preset.setLocked(true);
		preset.getMuxer().setValue(muxer);
		preset.getVideoEncoder().setValue(FfmpegEncoderRegistry.OPENH264);
		preset.getRateControlMode().setValue(RateControlMode.BITRATE_BASED);
		preset.getBitrate().setValue(videoBitrate);
		
		preset.getAudioCodec().setValue(AppleCodecs.APPLE_AAC);
		preset.getAudioBitrate().setValue(audioBitrate);
		preset.getSampleRate().setValue(new SampleRateOption(sampleRate));
		
		preset.getAspectRatio().setValue(aspectRatioOption);
		if (resolution!=null) {
			preset.getSize().setValue(resolution);
		} else {
			preset.getSize().setValue(SizeMode.LIKE_SOURCE);
		}
		
		if (profile!=null) {
			preset.getCodecProfile().setValue(profile);
		}
		
		if (level!=null) {
			preset.getLevel().setValue(level);
		}

		preset.getKeepMetadata().setValue(keepMetaData);
		preset.getChannelMapping().setValue(ChannelMappingMode.KEEP_FIRST_TRACK_ONLY);
		
		applyConsumers(preset, consumers);
		
		preset.getFitMode().setValue(FitMode.BOXFIT_KEEP_ASPECT_RATIO);
		
		return preset;
	}
	
	/**
	 * Returns two presets per call, named from the use-case label. For "H.264 (x264) 1080p" they
	 * are "... - best quality" with encoder preset "slower" and "... - fast encoding" with "fast".
	 */
	private Preset[] createX264Presets(
			String name, 
			Descriptor muxer, 
			H264Profile profile, 
			H264Level level, 
			int videoBitrate, 
			int sampleRate, 
			int audioBitrate, 
			Resolution resolution, 
			AspectRatioOption aspectRatioOption, 
			boolean keepMetaData,
			Consumer<Preset>...consumers) {
		List<Preset> result=new ArrayList<>();
		List<Pair<String, String>> presets=new ArrayList<>();
		presets.add(Pair.of("slower", "best quality"));
		presets.add(Pair.of("fast", "fast encoding"));
	
		for (Pair<String, String> usecase: presets) {
			
			Preset preset=new Preset(name+" - "+usecase.second);
			preset.getPipeline().setValue(EncoderEngine.PIPELINE);
			preset.getMuxer().setValue(muxer);
			preset.getVideoEncoder().setValue(FfmpegEncoderRegistry.X264);
			preset.setLocked(true);
			
			// A positive bitrate selects bitrate-based control; zero or below falls back to
			// quality-based at 100.
			if (videoBitrate>0) {
				preset.getRateControlMode().setValue(RateControlMode.BITRATE_BASED);
				preset.getBitrate().setValue(videoBitrate);			
			} else {
				preset.getRateControlMode().setValue(RateControlMode.QUALITY_BASED);
				preset.getQualityValue().setValue(100);
			}
			
			preset.getAudioCodec().setValue(AppleCodecs.APPLE_AAC);
			preset.getAudioBitrate().setValue(audioBitrate);
			preset.getSampleRate().setValue(new SampleRateOption(sampleRate));
			
			preset.getAspectRatio().setValue(aspectRatioOption);
			if (resolution!=null) {
				preset.getSize().setValue(resolution);
			} else {
				preset.getSize().setValue(SizeMode.LIKE_SOURCE);
			}
			
			if (profile!=null) {
				preset.getCodecProfile().setValue(profile);
			}
			
			if (level!=null) {
				preset.getLevel().setValue(level);
			}
			
			preset.getKeepMetadata().setValue(keepMetaData);
			preset.getChannelMapping().setValue(ChannelMappingMode.KEEP_FIRST_TRACK_ONLY);
			((PresetAttribute) preset.getEncoderPreset()).setValue(usecase.first);
			
			applyConsumers(preset, consumers);
			
			preset.getFitMode().setValue(FitMode.BOXFIT_KEEP_ASPECT_RATIO);
			
			result.add(preset);
		}
		return result.toArray(new Preset[0]);
	}
	
	private void addPresets(ConfigNode category, Preset...presets) {
		addPresets(category, Arrays.asList(presets));
	}
	
	/**
	 * Locked presets are skipped unless feature toggle 1001 is on; the rest are appended in
	 * iteration order.
	 */
	private void addPresets(ConfigNode category, Iterable<Preset> presets) {
		for (Preset preset: presets) {
			// do not add locked presets when we don't have the option
			if (!preset.isLocked() || licenseChecker.isEnabled(1001L)) {
				if (!category.getChildren().contains(preset)) {
					category.addProperties(preset);
				} else {
					logger.warn("Attempt to add preset {} to category {} again", preset.getName(), category.getName());
				}
			}
		}
	}
	
	/**
	 * Matches by description, not name, because transient files are named after the description.
	 * Presets are reloaded from disk, and each one whose description is not in the recent list is
	 * removed from both maps and has its file deleted.
	 */
	private void removeUnusedTransientPresets() throws IOException {
		// remove transient presets that are no longer in the "recent" list
		Set<String> recentPresetDescriptions=Sets.newHashSet(Iterables.transform(recentCategory.getProperties(), new Function<Preset, String>() {
			@Override
			public String apply(Preset input) {
				return input.getDescription();
			} 
			}));

		for (Preset preset: loadTransientPresets()) {
			if (!recentPresetDescriptions.contains(preset.getDescription())) {
				logger.debug("removing unused transient preset {} because its no longer in the recent list", preset.getName());
				presetsByName.remove(preset.getName());
				transientPresets.remove(preset.getName());
				getTransientPresetFile(preset).delete();					
			}
		}
	}
	
	/**
	 * Counts are written as decimal strings, and the whole map replaces the stored one under
	 * useCountKey.
	 */
	private void saveUseCounts() {
		Map<String, String> stringUseCounts=new HashMap<>(Maps.transformValues(useCounts, new Function<Integer, String>() {
			
			@Override
			public String apply(Integer input) {
				return String.valueOf(input);
			}
		}));
		
		// log use counts that belong to a no longer existing preset
		for (String name: stringUseCounts.keySet()) {
			if (null==findPreset(name)) {
				logger.debug("removing use count entry for no longer existing preset {}", name);				
			}
		}
		
		settingsStore.getDataStore().put(useCountKey, stringUseCounts);
	}
	
	/**
	 * A missing map clears the counts. Otherwise each stored string is parsed with
	 * Integer.valueOf, which throws NumberFormatException for a non-numeric value. The transformed
	 * view is copied into a new HashMap so that later puts in recordUse work on a mutable map.
	 */
	private void loadUseCounts() {
		Map<String, String> stringUseCounts=settingsStore.getDataStore().getMap(useCountKey);
		
		if (stringUseCounts==null) {
			useCounts.clear();
			return;
		}
		
		useCounts=new HashMap<>(Maps.transformValues(stringUseCounts, new Function<String, Integer>() {
			@Override
			public Integer apply(String stringCount) {
				return Integer.valueOf(stringCount);
			}
		}));
	}
	
	/**
	 * Writes the recent list's names in list order, newest first.
	 */
	private void saveRecentPresets() {
		String[] presetKeys=Lists.newArrayList(Iterables.transform(recentCategory.getProperties(), Functions.<Preset>nameFunction())).toArray(new String[0]);
		settingsStore.getDataStore().put(recentPresetsKey, presetKeys);
	}
	
	/**
	 * Names that no longer resolve through presetsByName are logged and dropped, and the stored
	 * order is kept.
	 */
	private void loadRecentPresets() {
		recentCategory.clearProperties();
		String[] recentPresetNames=settingsStore.getDataStore().getStrings(recentPresetsKey);
		if (recentPresetNames!=null) {
			for (String presetName: recentPresetNames) {
				Preset preset=findPreset(presetName);
				if (preset==null) {
					logger.warn("ignoring unknown recent preset "+presetName);
				} else {
					recentCategory.addProperties(preset);					
				}
			}
		}
	}
	
	/**
	 * Sorts the counts in descending order and walks at most 10 entries. For {A=5, B=9, C=1} the
	 * list becomes B, A, C. Names that do not resolve are logged and skipped but still use up one
	 * of the 10 slots.
	 */
	private void loadMostUsedPresets() {
		mostUsedCategory.clearProperties();
		List<Map.Entry<String, Integer>> stats=new ArrayList<>(useCounts.entrySet());
		Collections.sort(stats, new Comparator<Map.Entry<String, Integer>>() {
			@Override
			public int compare(Map.Entry<String, Integer> entry1, Map.Entry<String, Integer> entry2) {
				return ((Integer) entry2.getValue()).compareTo((Integer) entry1.getValue());
			}			
		});
		for (int i=0; i<stats.size() && i<maxMostUsedPresets; ++i) {
			String presetName=stats.get(i).getKey();
			Preset preset=findPreset(presetName);
			if (preset==null) {
				logger.warn("Use count found for unknow preset {}", presetName);
			} else {
				mostUsedCategory.addProperties(preset);				
			}
		}
	}
	
	private RegularFile getCustomPresetFile(Preset preset) {
		return customFolder.file(fileNameFor(preset));
	}
	
	private RegularFile getTransientPresetFile(Preset preset) {
		return transientFolder.file(fileNameFor(preset));
	}
	
	private String fileNameFor(Preset preset) {
		return encodedPresetName(preset)+"."+xmlExtension;
	}
	
	/**
	 * Quoted-printable in ASCII keeps letters and digits and turns characters such as '=' into
	 * escapes, so "a=b" becomes "a=3Db". Then '/' and '\' become '-' so the result stays a single
	 * file name. A UUID description passes through unchanged.
	 */
	private String encodedPresetName(Preset preset) {
		QuotedPrintableCodec codec=new QuotedPrintableCodec("ASCII");
		String encoded;
		try {
			encoded = codec.encode(preset.getDescription());
		} catch (EncoderException e) {
			throw new RuntimeException(e);
		} 
		return encoded.replace('/', '-').replace('\\', '-');
	}
	
	public List<ConfigNode> getCategories() {
		return categories;
	}
	
	public ConfigNode getRecentCategory() {
		return recentCategory;
	}
	
	public ConfigNode getMostUsedCategory() {
		return mostUsedCategory;
	}
	
	public ConfigNode getCustomCategory() {
		return customCategory;
	}
	
	/**
	 * Returns a copy, so callers cannot change the stored counts.
	 */
	public Map<String, Integer> getUseCounts() {
		return new HashMap<>(useCounts);
	}
	
	/**
	 * Filters the registered presets and returns a new list sorted with Comparators.byName.
	 */
	public List<Preset> findPresets(Predicate<Preset> filter) {
		ArrayList<Preset> result=Lists.newArrayList(Iterables.filter(presetsByName.values(), filter));
		Collections.sort(result, Comparators.byName());
		return result;
	}
	
	public Preset findPreset(final String presetName) {
		return presetsByName.get(presetName);
	}
	
	/**
	 * The recent list is emptied first, so removeUnusedTransientPresets finds no description to
	 * keep and deletes every transient preset it loads from disk.
	 */
	public void clearUsageHistory() {
		recentCategory.clearProperties();
		saveRecentPresets();
		useCounts.clear();
		saveUseCounts();
		try {
			removeUnusedTransientPresets();
		} catch (IOException e) {
			logger.error("error cleaning up transient presets:"+e.getMessage(), e);
		}
	}

	public void recordUse(Preset preset) {
		// update the most recently used group
		Preset child=recentCategory.findProperty(preset.getName());
		if (child!=null) {
			recentCategory.removeProperty(child);
		}
		
		// The registered instance is preferred, so the recent list holds the same object as
		// presetsByName; an unknown preset is still recorded as passed in.
		Preset knownPreset=findPreset(preset.getName());
		if (knownPreset!=null) {
			preset=knownPreset;
		} else {
			logger.warn("Logging use of unknown preset {}", preset.getName());
		}
		recentCategory.insertProperty(0, preset);
		// With 10 entries already present, inserting one at index 0 makes 11, and the oldest entry
		// at the end is dropped.
		while (recentCategory.getProperties().size()>maxRecentPresets) {
			recentCategory.removeLastProperty();
		}
		saveRecentPresets();
		
		// update the use counts
		if (!transientPresets.containsKey(preset.getName())) {
			int count=0;
			if (useCounts.containsKey(preset.getName())) {
				count=useCounts.get(preset.getName());
			}
			useCounts.put(preset.getName(), ++count);
			logger.debug("new use count for {} is {}", preset.getName(), count);
			logger.trace("use counts: {}", useCounts);
			loadMostUsedPresets();
			saveUseCounts();
		}
		
		// Runs after the recent list has changed, so a transient preset pushed past tenth place
		// loses its file here.
		try {
			removeUnusedTransientPresets();
		} catch (IOException e) {
			logger.error("error cleaning up transient presets:"+e.getMessage(), e);
		}
	}
	
	public List<Preset> getRecentPresets() {
		return recentCategory.getProperties();
	}
	
	/**
	 * 
	 * @return the presets as they are in the custom preset folder
	 */
	public List<Preset> getCustomPresets() {
		return customCategory.getProperties();
	}
	
	/**
	 * saves a user defined custom preset
	 * @param saveInPlace - if false, the preset is cloned and only the clone is stored
	 */
	public void savePreset(Preset preset, boolean saveInPlace) {
		// Unless saveInPlace is set, a copy is stored with its output name cleared, and the
		// caller's object is left as it was.
		if (!saveInPlace) {
			preset=preset.copy();
			preset.getOutputName().setValue(null);
		}
		Preconditions.checkNotNull(preset, "null preset not allowed");
		Preconditions.checkNotNull(preset.getName(), "preset with null name not allowed");
		// The description names the file, so one is generated when missing; a preset that keeps
		// its description overwrites the same file on each save.
		if (preset.getDescription()==null) {
			preset.setDescription(UUID.randomUUID().toString());
		}
		
		Element element=new TranscodingPresetSerializer().toElement(preset);
		
		RegularFile presetFile=getCustomPresetFile(preset);
		try {
			logger.debug("saving custom preset {} to {}", preset.getName(), presetFile.getName());
			XmlFiles.writeDocument(new Document(element), presetFile, "UTF-8", Format.getPrettyFormat(), WriteOption.OVERWRITE, WriteOption.ATOMIC);
		} catch (IOException e) {
			throw new FsException(e);
		}
				
		// replace an old preset with the same name from the category
		Preset child=customCategory.findProperty(preset.getName());
		if (child!=null) {
			customCategory.removeProperty(child);
		}
		
		// add the preset to the category
		customCategory.addProperties(preset);
		
		// register the preset by name
		presetsByName.put(preset.getName(), preset);
	}
	
	public void saveTransientPreset(Preset preset) {
		Preconditions.checkNotNull(preset, "null preset not allowed");
		String name=preset.getName();
		Preconditions.checkNotNull(name, "preset with null name not allowed");

		logger.debug("saving transient preset {}", preset.getName());

		// Each call sets a fresh UUID description, so each save writes a new file.
		preset.setDescription(UUID.randomUUID().toString());
		
		Matcher matcher= numberSuffixPattern().matcher(name);
		
		Predicate<String> namePredicate=new Predicate<String>() {
			@Override
			public boolean apply(String candidateName) {
				return !presetsByName.containsKey(candidateName);
			}
		};
		String baseName;
		// A trailing number suffix is cut off first, so saving "Clip (2)" again searches for a
		// free name starting from "Clip" rather than "Clip (2)".
		if (matcher.matches()) {
			String nameSuffix=matcher.group(1);
			baseName=LineSeparators.removeSuffix(name, nameSuffix);
		} else {
			baseName=name;
		}
				
		// uniqueName gets the base name, a predicate that accepts only names not yet in
		// presetsByName, a start number of 1 and the "{0} ({1})" format.
		name=LineSeparators.uniqueName(baseName, namePredicate, 1, presetNameFormat());
		preset.setName(name);
		
		Preconditions.checkState(!presetsByName.containsKey(preset.getName()), "Preset of name "+preset.getName()+" already exists");
		
		Element element=new TranscodingPresetSerializer().toElement(preset);
		
		RegularFile presetFile=getTransientPresetFile(preset);
		try {
			logger.debug("saving transient preset {} to {}", preset.getName(), presetFile.getName());
			XmlFiles.writeDocument(new Document(element), presetFile, "UTF-8", Format.getPrettyFormat(), WriteOption.OVERWRITE, WriteOption.ATOMIC);
		} catch (IOException e) {
			throw new FsException(e);
		}
		
		// Registration happens after the file is written, so a write failure (FsException)
		// leaves the registry unchanged.
		registerPreset(preset);
		transientPresets.put(preset.getName(), preset);
	}
	
	/**
	 * The file is found from the preset's description, so the preset passed in must carry the
	 * description it was saved with. The preset is also dropped from the name index and from the
	 * in-memory recent list.
	 */
	public void deletePreset(Preset preset) {
		Preconditions.checkNotNull(preset);
		customCategory.removeProperty(preset);
		RegularFile presetFile=getCustomPresetFile(preset);
		if (presetFile.exists()) {
			try {
				presetFile.delete();
			} catch (IOException e) {
				throw new FsException(e);
			}
		}
		
		presetsByName.remove(preset.getName());
		recentCategory.removeProperty(preset);
	}
}
