/*
 * Builds, registers and persists the transcoding presets offered to the user. At startup, execute
 * creates the preset folders, builds the built-in category tree, loads local and central custom
 * presets, and registers presets by name in presetsByName. It then optionally adds transient
 * presets from disk and restores use counts, the recent list and the most-used list from the
 * config store. All lookups by name go through presetsByName, so registration must finish before
 * recents and counts are resolved. Later calls record preset use; save, import, export and delete
 * custom presets; and save transient presets, whose files are deleted once they leave the recent
 * list, with changes announced through changeListeners.
 */
package de.lanteno.media.components.transcoding;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import de.lanteno.inject.permission.PermissionChecker;
import de.lanteno.datastore.AppStorage;
import de.lanteno.datastore.DataStore;
import de.lanteno.base.ChangeListener;
import de.lanteno.base.ChangeNotifier;
import de.lanteno.base.Functions;
import de.lanteno.base.NamedComparators;
import de.lanteno.base.Pair;
import de.lanteno.base.TextUtils;
import de.lanteno.base.ThrowingAction;
import de.lanteno.content.Folder;
import de.lanteno.content.FsFilters;
import de.lanteno.content.Listing;
import de.lanteno.content.MimeType;
import de.lanteno.content.RegularFile;
import de.lanteno.content.ResourceException;
import de.lanteno.content.WriteOption;
import de.lanteno.xml.ValueParseException;
import de.lanteno.xml.XmlDocuments;
import de.lanteno.media.av.AppleCodecs;
import de.lanteno.media.av.AudioStream;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.MediaOption;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.Resolution;
import de.lanteno.media.av.Resolution2;
import de.lanteno.media.av.ScaleMode;
import de.lanteno.media.components.transcode.ResolutionOption;
import de.lanteno.media.components.transcode.ScanTypeOption;
import de.lanteno.media.av.ScanType;
import de.lanteno.media.av.VideoEncoder;
import de.lanteno.media.av.VideoToolboxEncoder;
import de.lanteno.media.av.codec.H264Level;
import de.lanteno.media.av.codec.H264Profile;
import de.lanteno.media.av.codec2.VideoLevel;
import de.lanteno.media.av.codec2.VideoProfile;
import de.lanteno.media.av.dnxhd.DnxProfile;
import de.lanteno.media.av.pipeline.AVFoundationMuxer;
import de.lanteno.media.av.prores.ProResProfile;
import de.lanteno.media.av.xdcam.XdcamPreset;
import de.lanteno.media.components.config.ConfigLoader;
import de.lanteno.media.components.transcoding2.TranscodingPresetXml;
import de.lanteno.media.format.MediaFormat;
import de.lanteno.ffmpeg.CodecRegistry;
import de.lanteno.ffmpeg.ContainerFormats;
import de.lanteno.ffmpeg.FfmpegCodec2;
import de.lanteno.ffmpeg.FfmpegEncoder;
import de.lanteno.prores.track.ProResMuxerSink;
import de.lanteno.prores.track.ProResVideoEncoder;
import de.lanteno.platform.HardwareSupport;

import jakarta.annotation.Nonnull;
import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.net.QuotedPrintableCodec;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.output.Format;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PresetManager implements ThrowingAction {
	/**
	 * Upper bound on entries in mostUsedPresets; updateMostUsedPresets stops after this many of
	 * the sorted use counts.
	 */
	private static final int MAX_MOST_USED_PRESETS = 10;
	public static final String XML_EXTENSION = "xml";
	/**
	 * Upper bound on the recent list; recordPresetUse trims from the end until the list holds at
	 * most 15 entries.
	 */
	private static final int MAX_RECENT_PRESETS = 15;
	/**
	 * Config key under which saveRecentPresets stores preset names in list order and
	 * loadRecentPresets reads them back.
	 */
	private static final String KEY_RECENT_PRESETS = "recentTranscodingPresets";
	/**
	 * Config key of the string map from preset name to use count, with counts stored as decimal
	 * strings.
	 */
	private static final String KEY_USE_COUNT = "transcodingPresetUseCount";
	
	/**
	 * When true, which is the default set in execute, addPresetListToCategory accepts every
	 * built-in preset and execute also loads transient presets.
	 */
	private static final String KEY_DEFAULT_ADD = "defaultAdd";
	/**
	 * Enables reading custom presets from the config element named transcoding-presets; the
	 * default is false.
	 */
	private static final String KEY_ADD_CENTRAL_CUSTOM = "addCentralCustomPresets";
	/**
	 * Enables reading custom preset XML files from the custom folder; the default is true.
	 */
	private static final String KEY_ADD_LOCAL_CUSTOM = "addLocalCustomPresets";
	/**
	 * String array of preset names that addPresetListToCategory accepts even when KEY_DEFAULT_ADD
	 * is false; the default is empty.
	 */
	private static final String KEY_ADD = "add";
	
	public static final String TRANSCODING_KEY = "transcoding";
	public static final String PRESETS_KEY = "presets";
	/**
	 * Its default of 15 is registered in execute; nothing else in this class reads it.
	 */
	public static final String KEY_MAX_FLAT_MENU_PRESETS = "maxNumTranscodingPresetsForFlatMenu";

	/**
	 * Top-level categories in menu order as filled by createBuiltInCategories; the custom category
	 * is kept apart in customCategory.
	 */
	private List<ConfigNode> categories = new ArrayList<>();
	/**
	 * Holds presets most recent first, capped at MAX_RECENT_PRESETS; it has no parent and is not
	 * part of categories.
	 */
	private ConfigNode recentPresets = new ConfigNode(null, "recent");
	/**
	 * Rebuilt from useCounts by updateMostUsedPresets, highest count first.
	 */
	private ConfigNode mostUsedPresets = new ConfigNode(null, "mostUsed");
	/**
	 * Registry keyed by preset name that every lookup uses; a later registration under the same
	 * name replaces the earlier preset.
	 */
	private Map<String, Preset> presetsByName = new HashMap<>();
	/**
	 * Transient presets by name; presets whose names appear here are excluded from use counting in
	 * recordPresetUse.
	 */
	private Map<String, Preset> transientPresets = new HashMap<>();

	/**
	 * Use count per preset name, persisted under KEY_USE_COUNT; loadUseCounts may replace the
	 * whole map instance.
	 */
	private Map<String, Integer> useCounts = new HashMap<>();
	
	private Logger logger = LoggerFactory.getLogger(PresetManager.class.getName());
	
	/**
	 * Operator precedence makes this Windows, or macOS 10.8 or later with VideoToolbox able to
	 * encode ProRes 422, or Linux; when false, createBuiltInCategories leaves the ProRes presets
	 * out of the editing category.
	 */
	private final boolean proResSupported = HardwareSupport.isWindows() 
			|| HardwareSupport.isMacOs() && HardwareSupport.isMacOsAtLeast("10.8") && VideoToolboxEncoder.isAvailable(FourCC.fromString(ProResProfile.PRORES_422.getFourCC()))
			|| HardwareSupport.isLinux();

	/**
	 * Name of both the custom category node and the custom subfolder of the central preset folder.
	 */
	public static final String CUSTOM_CATEGORY_NAME = "custom";
	/**
	 * Fired with null arguments after changes to the recent list, saved custom presets, or a
	 * cleanup.
	 */
	@Nonnull
	private final ChangeNotifier<Void> changeListeners = new ChangeNotifier<>();

	/**
	 * Decides which feature sets are enabled: MXF output, DNxHD/DNxHR, smart proxies and editable
	 * encoders.
	 */
	@Inject private PermissionChecker featureSwitches;
	/**
	 * Supplies the system app storage whose root holds the preset folders.
	 */
	@Inject private AppStorage settingsService;
	/**
	 * Lists the available muxers and encoders; checkEncoderSupport rejects presets that use
	 * anything outside these lists.
	 */
	@Inject private Transcoder encoderCapabilities;
	/**
	 * Source of the config DataStore for settings, recents and use counts, and of the central
	 * custom preset element.
	 */
	@Inject private ConfigLoader presetStorage;

	/**
	 * Folder transcoding-presets under the system app storage root, parent of the custom and
	 * transient folders.
	 */
	private Folder centralPresetFolder;
	private Folder customPresetFolder;
	/**
	 * Holds one XML file per transient preset, named from the preset id.
	 */
	private Folder transientPresetFolder;
	/**
	 * Category of custom presets, created in createBuiltInCategories and updated by
	 * saveCustomPreset and deleteCustomPreset.
	 */
	private ConfigNode customCategory;

	/**
	 * Format with a base name slot and a number slot, passed to TextUtils.makeUnique when an
	 * imported or transient name is already taken.
	 */
	private String presetNameFormat() { return "{0} ({1})"; }
	/**
	 * Group 1 captures a trailing space, an opening parenthesis and digits, with the closing
	 * parenthesis optional; for "H.264 (2)" group 1 is " (2)", so removing it leaves "H.264".
	 */
	private Pattern presetNamePattern() { return Pattern.compile(".*( \\((\\d+)\\)?)"); }

	/**
	 * Order matters here: defaults must exist before any setting is read, folders before files are
	 * listed, and presets must be registered before loadUseCounts, loadRecentPresets and
	 * updateMostUsedPresets resolve names through findPreset.
	 */
	@PostConstruct
	@Override
	public void execute() {
		// These nested namespaces hold the preset settings that addPresetListToCategory and
		// loadCustomPresets read again later.
		DataStore transcoding = presetStorage.getConfig().namespace(TRANSCODING_KEY);
		DataStore presets = transcoding.namespace(PRESETS_KEY);
		// defaults for the preset settings
		presets.putTransientBoolean(PresetManager.KEY_DEFAULT_ADD, true);
		presets.putTransientBoolean(PresetManager.KEY_ADD_CENTRAL_CUSTOM, false);
		presets.putTransientBoolean(PresetManager.KEY_ADD_LOCAL_CUSTOM, true);
		presets.putTransientStringArray(PresetManager.KEY_ADD, new String[0]);
		presets.putTransientInt(KEY_MAX_FLAT_MENU_PRESETS, 15);

		// Each folder is created when missing, so that later listing and writing find it present.
		centralPresetFolder = settingsService.getSystemAppStorage().getRoot().resolveFolder("transcoding-presets");
		if (!centralPresetFolder.exists()) {
			centralPresetFolder.create();
		}
		customPresetFolder = centralPresetFolder.resolveFolder(CUSTOM_CATEGORY_NAME);
		if (!customPresetFolder.exists()) {
			customPresetFolder.create();
		}

		transientPresetFolder = centralPresetFolder.resolveFolder("transient");

		if (!transientPresetFolder.exists()) {
			transientPresetFolder.create();
		}

		// Also loads custom presets into customCategory, registering each one as it is parsed.
		createBuiltInCategories();
		
		// Registers built-in presets; the custom category is not in categories, so its presets are
		// registered only by loadCustomPresets.
		for (ConfigNode category: categories) {
			registerCategoryPresets(category);
		}
		// Transient presets come after the built-ins, so one with an existing name replaces the
		// registered preset, and an error is logged.
		if (presets.getBoolean(KEY_DEFAULT_ADD)) {
			registerTransientPresets();
		}

		// Use counts must load before updateMostUsedPresets ranks them; recents and most-used both
		// resolve names against the presetsByName filled above.
		loadUseCounts();
		loadRecentPresets();
		updateMostUsedPresets();
		
		// The dump walks each category recursively and is built only when debug logging is on.
		if (logger.isDebugEnabled()) {
			StringBuilder sb = new StringBuilder();
			for (ConfigNode category: getCategories()) {
				appendCategoryNames(category, sb);
			}
			logger.debug("Starting with Presets:" + TextUtils.getLineSeparator() + sb);
		}
	}

	public void addChangeListener(ChangeListener<Void> listener) {
		changeListeners.addListener(listener);
	}

	public void removeChangeListener(ChangeListener<Void> listener) {
		changeListeners.removeListener(listener);
	}

	/**
	 * Appends the category name, then each item name one per line, then recurses into the child
	 * categories depth first.
	 */
	private void appendCategoryNames(ConfigNode category, StringBuilder sb) {
		sb.append(category.getName()).append(":").append(TextUtils.getLineSeparator());
		for (Preset preset: category.getItems()) {
			sb.append(preset.getName()).append(TextUtils.getLineSeparator());
		}
		for (ConfigNode child: category.getChildren()) {
			appendCategoryNames(child, sb);
		}
	}

	/**
	 * Reloads every transient preset file and registers it; the map is cleared first, so names
	 * from an earlier load do not remain.
	 */
	private void registerTransientPresets() {
		transientPresets.clear();
		List<Preset> transientPresetList = loadTransientPresets();
		for (Preset transientPreset: transientPresetList) {
			// A name already registered, for example by a built-in preset, is logged as an error
			// and then replaced.
			if (presetsByName.containsKey(transientPreset.getName())) {
				logger.error("overwriting preset " + transientPreset.getName() + " with transient preset of the same name");
			}
			try {
				registerPreset(transientPreset);
				transientPresets.put(transientPreset.getName(), transientPreset);
			}
			catch (Exception e) {
				logger.warn("Ignoring invalid transient preset: " + e.getMessage());
			}
		}
	}

	/**
	 * Depth-first walk that registers the items of the category and then those of every child
	 * category.
	 */
	private void registerCategoryPresets(ConfigNode category) {
		for (Preset preset: category.getItems()) {
			registerPreset(preset);
		}
		for (ConfigNode child: category.getChildren()) {
			registerCategoryPresets(child);
		}
	}

	/**
	 * Throws IllegalStateException through Preconditions when the muxer is not in
	 * encoderCapabilities.getMuxers(), or when a non-null video or audio encoder is missing from
	 * its list. A null encoder passes, so audio-only or video-only presets are accepted.
	 */
	private void checkEncoderSupport(Preset preset) {
		MediaOption supportedMuxer = preset.muxer().getValue(); 
		Preconditions.checkState(encoderCapabilities.getMuxers().contains(supportedMuxer), "Unsupported muxer " + supportedMuxer + " used in preset " + preset.getName());
		VideoEncoder supportedVideoEncoder = preset.videoEncoder().getValue(); 
		Preconditions.checkState(supportedVideoEncoder == null || encoderCapabilities.getVideoEncoders().contains(supportedVideoEncoder), "Unsupported video encoder " + supportedVideoEncoder + " used in preset: " + preset.getName());
		AudioStream supportedAudioEncoder = preset.audioEncoder().getValue(); 
		Preconditions.checkState(supportedAudioEncoder == null || encoderCapabilities.getAudioEncoders().contains(supportedAudioEncoder), "Unsupported audio encoder " + supportedAudioEncoder + " used in preset: " + preset.getName() + ", ignoring");
	}

	/**
	 * Adds the preset to presetsByName only after checkEncoderSupport passes; any exception is
	 * logged with its stack trace and the preset is skipped rather than rethrown.
	 */
	private void registerPreset(Preset preset) {
		try {
			logger.debug("Registering " + preset.getName());
			checkEncoderSupport(preset);
			presetsByName.put(preset.getName(), preset);
			// Without the EXPERIMENTAL permission, any encoder a preset sets is locked so the user
			// cannot change it; null encoders are left as they are.
			if (!featureSwitches.hasPermission(ExperimentalFeature.EXPERIMENTAL)) {
				if (preset.videoEncoder().getValue() != null) {
					preset.videoEncoder().setEditable(false);
				}
				if (preset.audioEncoder().getValue() != null) {
					preset.audioEncoder().setEditable(false);
				}
			}
		}
		catch (Exception e) {
			logger.warn("Ignoring invalid preset: " + e.getMessage(), e);
		}

	}

	@SneakyThrows
	private List<Preset> loadCustomPresets()
	{
		TranscodingPresetXml presetXml = new TranscodingPresetXml();
		List<Preset> presets = new ArrayList<>();
		DataStore transcoding = presetStorage.getConfig().namespace(TRANSCODING_KEY);
		DataStore presetStore = transcoding.namespace(PRESETS_KEY);
		if (presetStore.getBoolean(KEY_ADD_LOCAL_CUSTOM)) {
			// The Listing is closed by try-with-resources after the loop.
			try (Listing<RegularFile> customPresetFiles = customPresetFolder.filterFiles(FsFilters.named(XML_EXTENSION))) {
				for (RegularFile customPresetFile : customPresetFiles) {
					try {
						// The file is read as UTF-8 and its root element handed to
						// TranscodingPresetXml.parseUri.
						Preset parsed = presetXml.parseUri(XmlDocuments.parseFile(customPresetFile, "UTF-8", false).getRootElement());
						registerPreset(parsed);
						presets.add(parsed);
					}
					catch (ValueParseException e) {
						logger.warn("Failed to read custom preset: {}", e.getMessage());
					}
					catch (Exception e) {
						logger.warn("Ignoring invalid custom preset {}", e.getMessage());
					}
				}
			}
		}
		if (presetStore.getBoolean(KEY_ADD_CENTRAL_CUSTOM)) {
			Element load = presetStorage.getElement("transcoding-presets");

			// A missing element yields no central presets.
			if (load != null) {
				List<Element> children = load.getChildren("transcoding-preset");
				for (Element preset : children) {
					Preset parsed = presetXml.parseUri(preset);
					registerPreset(parsed);
					presets.add(parsed);
				}
			}
		}
		return presets;
	}

	@SneakyThrows
	private List<Preset> loadTransientPresets() {
		TranscodingPresetXml presetXml = new TranscodingPresetXml();
		List<Preset> presets = new ArrayList<>();
		try (Listing<RegularFile> customPresetFiles = transientPresetFolder.filterFiles(FsFilters.named(XML_EXTENSION))) {
			for (RegularFile customPresetFile : customPresetFiles) {
				try {
					presets.add(presetXml.parseUri(XmlDocuments.parseFile(customPresetFile, "UTF-8", false).getRootElement()));
				}
				catch (ValueParseException | JDOMException e) {
					logger.warn("Failed to read transient preset: {}", e.getMessage());
				}
			}
		}
		return presets;
	}

	/**
	 * Builds the built-in categories and fills them; registration happens afterwards in execute.
	 * Some preset objects are shared: the H.264, HEVC and Flash presets go into both distribution
	 * and web, so a change to one such object shows in both.
	 */
	private void createBuiltInCategories()
	{
		ConfigNode editingCnode = new ConfigNode(null, "editing");
		ConfigNode dnxhdCnode = new ConfigNode(null, "dnxhd");
		ConfigNode dnxhrCnode = new ConfigNode(null, "dnxhr");
		ConfigNode compositingCnode = new ConfigNode(null, "compositing");
		ConfigNode webCnode = new ConfigNode(null, "web");
		ConfigNode proxyCnode = new ConfigNode(null, "proxies");
		ConfigNode distributionCnode = new ConfigNode(null, "distribution");
		ConfigNode devicesCnode = new ConfigNode(null, "devices");
		ConfigNode archivingCnode = new ConfigNode(null, "archiving");
		ConfigNode audioCnode = new ConfigNode(null, "audio");
		ConfigNode rewrapCnode = new ConfigNode(null, "rewrap");
		ConfigNode miscCnode = new ConfigNode(null, "misc");
		ConfigNode experimentalCnode = new ConfigNode(null, "experimental");
		// Custom presets are loaded first; a failure is logged and the built-in categories are
		// still built, with customCategory left without items.
		customCategory = new ConfigNode(null, CUSTOM_CATEGORY_NAME);
		try {
			customCategory.addItems(loadCustomPresets().toArray(new Preset[0]));
		} catch (Exception e) {
			logger.error("Error reading custom presets", e);
		}

		// This order is the menu order; devices and misc receive no presets in this method.
		categories.addAll(Arrays.asList(editingCnode, proxyCnode, dnxhdCnode, dnxhrCnode, compositingCnode, distributionCnode, webCnode, devicesCnode, archivingCnode, audioCnode, rewrapCnode, miscCnode, experimentalCnode));

		//compositing
		addPresetsToCategory(compositingCnode, pngPreset());

		addPresetListToCategory(archivingCnode, ffv1Presets());
		
		List<Preset>h264presets = h264PresetList();
		addPresetListToCategory(distributionCnode, h264presets);

		// Stays null off macOS; every later use is guarded by the same isMacOs check.
		List<Preset>hevcPresets = null;
		if (HardwareSupport.isMacOs()) {
			hevcPresets = hevcPresetList();
			addPresetListToCategory(distributionCnode, hevcPresets);
		}
		
		Preset flashPreset = flashVideoPreset();
		addPresetsToCategory(distributionCnode, flashPreset);
		addPresetsToCategory(distributionCnode, wmvPreset());

		// web
		addPresetListToCategory(webCnode, h264presets);
		if (HardwareSupport.isMacOs()) {
			addPresetListToCategory(webCnode, hevcPresets);
		}
		addPresetsToCategory(webCnode, flashPreset);
		addPresetListToCategory(webCnode, webmPresets());

		// The openH264 experimental preset is only added on macOS, where the regular H.264 list
		// uses the Apple encoder.
		if (HardwareSupport.isMacOs()) {
			addPresetsToCategory(experimentalCnode, createOpenH264Preset("H.264 (openh264) 1080p", ContainerFormats.movFormat, H264Profile.main, H264Level.L4_1, 10000000, 48000, 192000, Resolution2.FULL_HD, AspectRatioOption.PHYSICAL, true));
		}
		// Adds both x264 variants, which addPresetListToCategory drops if they report experimental
		// and the EXPERIMENTAL permission is missing.
		addPresetsToCategory(experimentalCnode, createX264Presets("H.264 (x264) 1080p", ContainerFormats.movFormat, H264Profile.high, H264Level.L4_1, 10000000, 48000, 192000, Resolution2.FULL_HD, AspectRatioOption.PHYSICAL, true));

		// Rewrap to Mov is limited to video and audio MIME categories. The editing variant is a
		// copy that turns lossless off and sets 24-bit PCM audio, and it goes into editing, not
		// rewrap.
		Preset reWrapMovPreset = createRewrapPreset("Rewrap to Mov", ContainerFormats.movFormat, MimeType.Category.VIDEO, MimeType.Category.AUDIO);
		Preset reWrapForEditingPreset = reWrapMovPreset.copy();
		reWrapForEditingPreset.setName("Rewrap for editing");
		reWrapForEditingPreset.lossless().setValue(false);
		reWrapForEditingPreset.audioEncoder().setValue(CodecRegistry.pcm24LeAudioCodec);
		Preset reWrapMp4Preset = createRewrapPreset("Rewrap to MP4", ContainerFormats.mp4Format);
		reWrapMp4Preset.setFlag(true);
		addPresetsToCategory(rewrapCnode, reWrapMovPreset, reWrapMp4Preset);
		// MXF output in rewrap, ProRes, XDCAM, DNxHD and DNxHR depends on the MXF_CREATION
		// permission.
		if (featureSwitches.hasPermission(ExperimentalFeature.MXF_CREATION)) {
			addPresetsToCategory(rewrapCnode, createRewrapPreset("Rewrap to MXF", ContainerFormats.mxfFormat));
		}
		// The audio category ends with this PCM-in-Mov preset, after the audio-only list.
		Preset wavPreset = createRemuxPreset("PCM in Mov", CodecRegistry.pcm24LeAudioCodec, ContainerFormats.movFormat);
		addPresetListToCategory(audioCnode, audioOnlyPresets());
		addPresetsToCategory(audioCnode, wavPreset);

		// editing
		if (proResSupported) {
			// Only platforms where proResSupported holds get the ProRes editing presets.
			addPresetListToCategory(editingCnode, proResPresets());
		}
		addPresetListToCategory(editingCnode, xdcamPresets());
		addPresetsToCategory(editingCnode, mpeg4Preset());
		addPresetsToCategory(editingCnode, photoJpegPreset());
		addPresetsToCategory(editingCnode, v210Preset());
		addPresetListToCategory(editingCnode, cineFormPresets());
		addPresetsToCategory(editingCnode, reWrapForEditingPreset);
		// Without the DNXHD permission, the DNxHD and DNxHR categories stay empty.
		if (featureSwitches.hasPermission(ExperimentalFeature.DNXHD)) {
			addPresetListToCategory(dnxhdCnode, dnxhdPresets());
			addPresetListToCategory(dnxhrCnode, dnxhrPresets());
		}

		// Proxy presets include ProRes ones built through proResEncoder, which throws on platforms
		// other than Linux, macOS and Windows.
		if (featureSwitches.hasPermission(ExperimentalFeature.SMART_PROXIES)) {
			addPresetListToCategory(proxyCnode, webProxyPresets());
		}
	}

	/**
	 * Five bitrate-based AAC presets: the first keeps the source size, the others are 8K, 4K,
	 * 1080p and 720p, and only 8K and 4K use the Main 10 profile. Called only on macOS, since
	 * createHevcVideoPreset always uses the Apple HEVC encoder.
	 */
	private List<Preset> hevcPresetList() {
		return Arrays.asList(
				createHevcVideoPreset("HEVC", ContainerFormats.movFormat, VideoProfile.MAIN_PROFILE, null, 7000000, 48000, 192000, null, AspectRatioOption.PHYSICAL, true),
				createHevcVideoPreset("HEVC 8K UHD", ContainerFormats.movFormat, VideoProfile.MAIN10_PROFILE, null, 120000000, 48000, 192000, Resolution2.UHD_8K, AspectRatioOption.PHYSICAL, true),
				createHevcVideoPreset("HEVC 4K UHD", ContainerFormats.movFormat, VideoProfile.MAIN10_PROFILE, null, 35000000, 48000, 192000, Resolution2.UHD_4K, AspectRatioOption.PHYSICAL, true),
				createHevcVideoPreset("HEVC 1080p", ContainerFormats.movFormat, VideoProfile.MAIN_PROFILE, null, 16000000, 48000, 192000, Resolution2.FULL_HD, AspectRatioOption.PHYSICAL, true),
				createHevcVideoPreset("HEVC 720p", ContainerFormats.movFormat, VideoProfile.MAIN_PROFILE, null, 4000000, 48000, 192000, Resolution2.HD_720, AspectRatioOption.PHYSICAL, true)
		);
	}

	/**
	 * The same four names and bitrates on every platform (10, 10, 8 and 4 Mbit/s, with 854x480 for
	 * 480p). macOS uses the Apple encoder and leaves the profile unset, while other platforms use
	 * openH264 with the main profile.
	 */
	private List<Preset> h264PresetList() {
		if (HardwareSupport.isMacOs()) {
			return Arrays.asList(
					createH264Preset("H.264", ContainerFormats.movFormat, null, null, 10000000, 48000, 192000, null, AspectRatioOption.PHYSICAL, true),
					createH264Preset("H.264 1080p", ContainerFormats.movFormat, null, null, 10000000, 48000, 192000, Resolution2.FULL_HD, AspectRatioOption.PHYSICAL, true),
					createH264Preset("H.264 720p", ContainerFormats.movFormat, null, null, 8000000, 48000, 192000, Resolution2.HD_720, AspectRatioOption.PHYSICAL, true),
					createH264Preset("H.264 480p", ContainerFormats.movFormat, null, null, 4000000, 48000, 192000, Resolution2.of3(854, 480), AspectRatioOption.PHYSICAL, true)
			);
		} else {
			return Arrays.asList(
					createOpenH264Preset("H.264", ContainerFormats.movFormat, H264Profile.main, null, 10000000, 48000, 192000, null, AspectRatioOption.PHYSICAL, true),
					createOpenH264Preset("H.264 1080p", ContainerFormats.movFormat, H264Profile.main, null, 10000000, 48000, 192000, Resolution2.FULL_HD, AspectRatioOption.PHYSICAL, true),
					createOpenH264Preset("H.264 720p", ContainerFormats.movFormat, H264Profile.main, null, 8000000, 48000, 192000, Resolution2.HD_720, AspectRatioOption.PHYSICAL, true),
					createOpenH264Preset("H.264 480p", ContainerFormats.movFormat, H264Profile.main, null, 4000000, 48000, 192000, Resolution2.of3(854, 480), AspectRatioOption.PHYSICAL, true)
			);
		}
	}

	/**
	 * Creates an H.264 preset using the platform's encoder.
	 * @param qualityFactor value between 0.0 and 1.0
	 */
	private Preset createPreset(String name, Resolution2 size, AudioStream audioEncoder, int audioBitrate, double qualityFactor)
	{
		// Quality defaults are applied before the encoder is chosen and audio comes last; 0.1
		// turns into a quality factor of 10 and 0.3 into 30.
		Preset preset = new Preset(name);
		applyQualityDefaults(preset, size, qualityFactor);
		preset.videoEncoder().setValue(HardwareSupport.isMacOs() ? AppleCodecs.h264Encoder : CodecRegistry.openH264VideoCodec);
		applyAudioDefaults(preset, audioEncoder, audioBitrate);
		return preset;
	}

	private Preset createHevcPreset(String name, Resolution2 size, AudioStream audioEncoder, int audioBitrate, double qualityFactor)
	{
		// Fails with IllegalStateException off macOS, because AppleCodecs.hevcEncoder is the only
		// HEVC encoder used in this class.
		Preconditions.checkState(HardwareSupport.isMacOs(), "HEVC only available on Mac");
		Preset preset = new Preset(name);
		applyQualityDefaults(preset, size, qualityFactor);
		preset.videoEncoder().setValue(AppleCodecs.hevcEncoder);
		applyAudioDefaults(preset, audioEncoder, audioBitrate);
		return preset;
	}

	/**
	 * Starts from the ProRes 422 Proxy profile with only the platform ProRes muxer, so the muxer
	 * is not editable. It then renames the preset, makes it visible and sets the output size;
	 * "Prores 720 Editing Proxy", for example, gets the HD_720 dimensions.
	 */
	private Preset createProResPreset(String name, Resolution2 size)
	{
		Preset preset = createProResProfilePreset(
				ProResProfile.PRORES_422_PROXY, 
				Collections.singletonList(new MuxerOption(proResMuxer())), proResEncoder());
		preset.setName(name);
		preset.visible().setValue(true);
		preset.size().setResolution(Resolution.of(size.getWidth(), size.getHeight()));
		return preset;
	}

	/**
	 * A null size means the output keeps the source dimensions.
	 */
	private void setSizeOrLikeSource(Preset preset, Resolution2 size)
	{
		if (size != null) {
			preset.size().setResolution(Resolution.of(size.getWidth(), size.getHeight()));
		}
		else {
			preset.size().setValue(ResolutionOption.LIKE_SOURCE);
		}
	}

	/**
	 * The container is always Mov with fast start, and rate control is quality based. The factor
	 * maps 0..1 onto 0..100 with rounding, so 0.25 gives 25 and 0.125 gives 13.
	 */
	private void applyQualityDefaults(Preset preset, Resolution2 size, double qualityFactor)
	{
		setSizeOrLikeSource(preset, size);
		preset.muxer().setValue(ContainerFormats.movFormat);
		preset.fastStart().setValue(true);
		preset.visible().setValue(true);
		preset.rateControl().setValue(VideoQualityMode.QUALITY_BASED);
		preset.qualityFactor().setValue((int) Math.round(100.0 * qualityFactor));
	}

	/**
	 * audioEncoder must not be null, because its codec is queried for losslessness. A bitrate is
	 * set only for lossy codecs, and the sample rate follows the source.
	 */
	private void applyAudioDefaults(Preset preset, AudioStream audioEncoder, int audioBitrate)
	{
		preset.audioEncoder().setValue(audioEncoder);
		if (!audioEncoder.getCodec().isLossless()) {
			preset.audioBitrate().setValue(audioBitrate);
		}
		preset.sampleRate().setValue(SampleRateOption.LIKE_SOURCE);
	}

	/**
	 * Six H.264 proxies, six more HEVC proxies on macOS, and three ProRes editing proxies. LQ uses
	 * quality 0.1 (factor 10) and HQ uses 0.3 (factor 30), all with 128 kbit/s AAC.
	 */
	private List<Preset> webProxyPresets()
	{
		// web proxies
		List<Preset> result = new ArrayList<>();
		result.add(createPreset("H.264 1080 Web Proxy LQ", Resolution2.FULL_HD, CodecRegistry.aacAudioCodec, 128000, 0.1));
		result.add(createPreset("H.264 720 Web Proxy LQ", Resolution2.HD_720, CodecRegistry.aacAudioCodec, 128000, 0.1));
		result.add(createPreset("H.264 540 Web Proxy LQ", Resolution2.QHD, CodecRegistry.aacAudioCodec, 128000, 0.1));
		result.add(createPreset("H.264 1080 Web Proxy HQ", Resolution2.FULL_HD, CodecRegistry.aacAudioCodec, 128000, 0.3));
		result.add(createPreset("H.264 720 Web Proxy HQ", Resolution2.HD_720, CodecRegistry.aacAudioCodec, 128000, 0.3));
		result.add(createPreset("H.264 540 Web Proxy HQ", Resolution2.QHD, CodecRegistry.aacAudioCodec, 128000, 0.3));

		if (HardwareSupport.isMacOs()) {
			result.add(createHevcPreset("HEVC 1080 Web Proxy LQ", Resolution2.FULL_HD, CodecRegistry.aacAudioCodec, 128000, 0.1));
			result.add(createHevcPreset("HEVC 720 Web Proxy LQ", Resolution2.HD_720, CodecRegistry.aacAudioCodec, 128000, 0.1));
			result.add(createHevcPreset("HEVC 540 Web Proxy LQ", Resolution2.QHD, CodecRegistry.aacAudioCodec, 128000, 0.1));
			result.add(createHevcPreset("HEVC 1080 Web Proxy HQ", Resolution2.FULL_HD, CodecRegistry.aacAudioCodec, 128000, 0.3));
			result.add(createHevcPreset("HEVC 720 Web Proxy HQ", Resolution2.HD_720, CodecRegistry.aacAudioCodec, 128000, 0.3));
			result.add(createHevcPreset("HEVC 540 Web Proxy HQ", Resolution2.QHD, CodecRegistry.aacAudioCodec, 128000, 0.3));
		}

		// proxy encoders
		result.add(createProResPreset("Prores 1080 Editing Proxy", Resolution2.FULL_HD));
		result.add(createProResPreset("Prores 720 Editing Proxy", Resolution2.HD_720));
		result.add(createProResPreset("Prores 540 Editing Proxy", Resolution2.QHD));

		return result;
	}

	/**
	 * Locked to the FLV container; quality based at 90 with a 5 Mbit/s video bitrate also set, and
	 * MP3 audio at 128 kbit/s and 44.1 kHz.
	 */
	private Preset flashVideoPreset()
	{
		Preset flvPreset = new Preset("Flash Video (FLV)");
		flvPreset.muxer().setValue(ContainerFormats.flvFormat);
		flvPreset.muxer().setEditable(false);
		flvPreset.videoEncoder().setValue(CodecRegistry.flvVideoCodec);
		flvPreset.rateControl().setValue(VideoQualityMode.QUALITY_BASED);
		flvPreset.qualityFactor().setValue(90);
		flvPreset.videoBitrate().setValue(5000000);
		flvPreset.audioEncoder().setValue(CodecRegistry.mp3AudioCodec);
		flvPreset.audioBitrate().setValue(128000);
		flvPreset.sampleRate().setValue(new SampleRateOption(44100));
		flvPreset.size().setValue(ResolutionOption.LIKE_SOURCE);
		flvPreset.frameRate().setValue(FrameRateOption.LIKE_SOURCE);
		return flvPreset;
	}

	/**
	 * Lossless RGB24 PNG in a locked Mov container; rate control is cleared to null, and the
	 * preset is flagged through setFlag(true).
	 */
	private Preset pngPreset()
	{
		Preset p = new Preset("PNG");
		p.muxer().setValue(ContainerFormats.movFormat);
		p.muxer().setEditable(false);
		p.videoEncoder().setValue(CodecRegistry.pngVideoCodec);
		p.pixelFormat().setValue(PixelFormat.RGB24);
		p.lossless().setValue(true);
		p.size().setValue(ResolutionOption.LIKE_SOURCE);
		p.frameRate().setValue(FrameRateOption.LIKE_SOURCE);
		p.rateControl().setValue(null);
		p.setFlag(true);
		return p;
	}

	/**
	 * Sets only the container, codec, 10-bit 4:2:2 pixel format and 24-bit PCM audio; every other
	 * field keeps whatever Preset sets by default.
	 */
	private Preset v210Preset()
	{
		Preset v210 = new Preset("V210 Uncompressed");
		v210.muxer().setValue(ContainerFormats.movFormat);
		v210.muxer().setEditable(false);
		v210.videoEncoder().setValue(CodecRegistry.v210VideoCodec);
		v210.pixelFormat().setValue(PixelFormat.YUV422P10LE);
		v210.audioEncoder().setValue(CodecRegistry.pcm24LeAudioCodec);
		return v210;
	}

	/**
	 * All presets share one muxer list holding the platform ProRes muxer, plus MXF when permitted,
	 * so the muxer is editable only with two entries. 4444 XQ is added on Windows and Linux only.
	 */
	private List<Preset> proResPresets()
	{
		VideoEncoder proResEncoder = proResEncoder();
		ArrayList<MuxerOption> muxers = Lists.newArrayList(new MuxerOption(proResMuxer()));
		if (featureSwitches.hasPermission(ExperimentalFeature.MXF_CREATION)) {
			muxers.add(new MuxerOption(ContainerFormats.mxfFormat));
		}

		List<Preset> result = new ArrayList<>(Arrays.asList(
				createProResProfilePreset(ProResProfile.PRORES_422, muxers, proResEncoder),
				createProResProfilePreset(ProResProfile.PRORES_422_HQ,  muxers,  proResEncoder),
				createProResProfilePreset(ProResProfile.PRORES_422_LT,  muxers,  proResEncoder),
				createProResProfilePreset(ProResProfile.PRORES_422_PROXY,  muxers,  proResEncoder),
				createProResProfilePreset(ProResProfile.PRORES_4444,  muxers,  proResEncoder)));
		if (HardwareSupport.isWindows() || HardwareSupport.isLinux()) {
			result.add(createProResProfilePreset(ProResProfile.PRORES_4444_XQ,  muxers,  proResEncoder));
		}
		return result;
	}

	/**
	 * Linux and Windows share the ProResVideoEncoder codec info, and macOS uses the Apple encoder;
	 * any other platform throws IllegalStateException.
	 */
	private VideoEncoder proResEncoder()
	{
		if (HardwareSupport.isLinux()) {
			return ProResVideoEncoder.codecInfo;
		}
		else if (HardwareSupport.isMacOs()) {
			return AppleCodecs.proResEncoder;
		}
		else if (HardwareSupport.isWindows()) {
			return ProResVideoEncoder.codecInfo;
		}
		else {
			throw new IllegalStateException("No ProRes encoder for this platform");
		}
	}

	/**
	 * Returns the AVFMuxerSink muxer on Mac and the ProResMuxerSink muxer on all other platforms.
	 */
	private MediaOption proResMuxer()
	{
		if (HardwareSupport.isMacOs()) {
			return AVFoundationMuxer.MUXER_TYPE;
		}
		else {
			return ProResMuxerSink.FORMAT;
		}
	}

	/**
	 * Container, video encoder and audio encoder are locked; quality-based video at source size
	 * with 192 kbit/s WMA2 audio.
	 */
	private Preset wmvPreset()
	{
		Preset wmvPreset = new Preset("WMV HQ");

		// video
		wmvPreset.muxer().setValue(ContainerFormats.asfFormat);
		wmvPreset.muxer().setEditable(false);
		wmvPreset.videoEncoder().setValue(CodecRegistry.wmv2VideoCodec);
		wmvPreset.videoEncoder().setEditable(false);

		wmvPreset.size().setValue(ResolutionOption.LIKE_SOURCE);

		wmvPreset.rateControl().setValue(VideoQualityMode.QUALITY_BASED);

		// audio
		wmvPreset.audioEncoder().setValue(CodecRegistry.wma2AudioCodec);
		wmvPreset.audioEncoder().setEditable(false);
		wmvPreset.audioBitrate().setValue(192000);
		wmvPreset.sampleRate().setValue(SampleRateOption.LIKE_SOURCE);
		return wmvPreset;
	}

	/**
	 * Wav and AIFF go through the overload without a bitrate, so they set no audio bitrate. The
	 * M4A presets use an MP4 muxer option built with an extra "m4a" argument, and Ogg Vorbis goes
	 * through createCopyPreset, which flags it.
	 */
	private List<Preset> audioOnlyPresets()
	{
		return Arrays.asList(
				createRemuxPreset("Wav 16bit", CodecRegistry.pcm16LeAudioCodec, ContainerFormats.wavFormat),
				createRemuxPreset("Wav 24bit", CodecRegistry.pcm24LeAudioCodec, ContainerFormats.wavFormat),
				createRemuxPreset("Wav 32bit", CodecRegistry.pcm32LeAudioCodec, ContainerFormats.wavFormat),
				createRemuxPreset("AIFF 16bit", CodecRegistry.pcm16LeAudioCodec, ContainerFormats.aiffFormat),
				createRemuxPreset("AIFF 32bit", CodecRegistry.pcm32BeAudioCodec, ContainerFormats.aiffFormat),
				createCopyPreset("Ogg Vorbis", CodecRegistry.libvorbisAudioCodec, 110000, ContainerFormats.oggFormat),
				createRemuxPreset("M4A 128kbps", CodecRegistry.aacAudioCodec, 128000, ContainerFormats.mp4Format, 
						Collections.singletonList(new MuxerOption(ContainerFormats.mp4Format, "m4a"))),
				createRemuxPreset("M4A 192kbps", CodecRegistry.aacAudioCodec, 192000, ContainerFormats.mp4Format, 
						Collections.singletonList(new MuxerOption(ContainerFormats.mp4Format, "m4a"))),
				createRemuxPreset("M4A 256kbps", CodecRegistry.aacAudioCodec, 256000, ContainerFormats.mp4Format, 
						Collections.singletonList(new MuxerOption(ContainerFormats.mp4Format, "m4a"))),
				createRemuxPreset("MP3 128kbps", CodecRegistry.mp3AudioCodec, 128000, ContainerFormats.mp3Format),
				createRemuxPreset("MP3 256kbps", CodecRegistry.mp3AudioCodec, 256000, ContainerFormats.mp3Format),
				createRemuxPreset("MP2 256kbps", CodecRegistry.mp2AudioCodec, 256000, ContainerFormats.mp2Format),
				createRemuxPreset("MP2 384kbps", CodecRegistry.mp2AudioCodec, 384000, ContainerFormats.mp2Format)
				);
	}

	/**
	 * Quality factor 100 with source size and rate, and 24-bit PCM at 48 kHz; the muxer starts as
	 * Mov but can be switched among Mov, MP4, AVI and Matroska.
	 */
	private Preset mpeg4Preset()
	{
		Preset handTunedPreset = new Preset("MPEG4");
		// video
		handTunedPreset.muxer().setValue(ContainerFormats.movFormat);
		handTunedPreset.videoEncoder().setValue(CodecRegistry.mpeg4VideoCodec);

		handTunedPreset.audioEncoder().setValue(CodecRegistry.pcm24LeAudioCodec);
		handTunedPreset.sampleRate().setValue(new SampleRateOption(48000));

		handTunedPreset.size().setValue(ResolutionOption.LIKE_SOURCE);
		handTunedPreset.frameRate().setValue(FrameRateOption.LIKE_SOURCE);
		handTunedPreset.rateControl().setValue(VideoQualityMode.QUALITY_BASED);
		handTunedPreset.qualityFactor().setValue(100);
		handTunedPreset.setMuxerOptions(Lists.newArrayList(
				new MuxerOption(ContainerFormats.movFormat), 
				new MuxerOption(ContainerFormats.mp4Format), 
				new MuxerOption(ContainerFormats.aviFormat),
				new MuxerOption(ContainerFormats.matroskaFormat)));
		return handTunedPreset;
	}

	/**
	 * Same layout as mpeg4Preset, but with MJPEG and 4:4:4 chroma.
	 */
	private Preset photoJpegPreset()
	{
		Preset photojpeg = new Preset("Photo JPEG");
		// video
		photojpeg.muxer().setValue(ContainerFormats.movFormat);
		photojpeg.videoEncoder().setValue(CodecRegistry.mjpegVideoCodec);
		photojpeg.pixelFormat().setValue(PixelFormat.YUV444P);

		photojpeg.audioEncoder().setValue(CodecRegistry.pcm24LeAudioCodec);
		photojpeg.sampleRate().setValue(new SampleRateOption(48000));

		photojpeg.size().setValue(ResolutionOption.LIKE_SOURCE);
		photojpeg.frameRate().setValue(FrameRateOption.LIKE_SOURCE);
		photojpeg.rateControl().setValue(VideoQualityMode.QUALITY_BASED);
		photojpeg.qualityFactor().setValue(100);
		photojpeg.setMuxerOptions(Lists.newArrayList(
				new MuxerOption(ContainerFormats.movFormat), 
				new MuxerOption(ContainerFormats.mp4Format), 
				new MuxerOption(ContainerFormats.aviFormat),
				new MuxerOption(ContainerFormats.matroskaFormat)));
		return photojpeg;
	}

	/**
	 * Five archival variants that differ only in pixel format and name.
	 */
	private List<Preset> ffv1Presets()
	{
		Preset ffv1420p = createFfv1Preset("FFV1 4:2:0, 8bit", PixelFormat.YUV420P);
		Preset ffv1422p = createFfv1Preset("FFV1 4:2:2, 8bit", PixelFormat.YUV422P);
		Preset ffv1444p = createFfv1Preset("FFV1 4:4:4, 8bit", PixelFormat.YUV444P);
		Preset ffv1422p10 = createFfv1Preset("FFV1 4:2:2, 10bit", PixelFormat.YUV422P10LE);
		Preset ffv1444p16 = createFfv1Preset("FFV1 4:4:4, 16bit", PixelFormat.YUV444P16LE);

		return Arrays.asList(ffv1420p, ffv1422p, ffv1444p, ffv1422p10, ffv1444p16);
	}

	/**
	 * A single 10-bit 4:2:2 CineForm preset, returned as a one-element list so it can join the
	 * category like the other lists.
	 */
	private List<Preset> cineFormPresets()
	{
		Preset cineForm422p10 = createCineFormPreset("CineForm 4:2:2, 10bit", PixelFormat.YUV422P10LE);
		return Arrays.asList(cineForm422p10);
	}
	/**
	 * Eight XDCAM HD422 CBR presets on the pipeline engine, all sharing one muxer list of Mov plus
	 * MXF when permitted.
	 */
	private List<Preset> xdcamPresets()
	{
		ArrayList<MuxerOption> muxers = Lists.newArrayList(new MuxerOption(ContainerFormats.movFormat));
		if (featureSwitches.hasPermission(ExperimentalFeature.MXF_CREATION)) {
			muxers.add(new MuxerOption(ContainerFormats.mxfFormat));
		}
		return Arrays.asList(
				createXdcamPreset(XdcamPreset.XDCAM_HD422_1080p25_CBR, EncoderEngine.PIPELINE, muxers),
				createXdcamPreset(XdcamPreset.XDCAM_HD422_1080p30_CBR, EncoderEngine.PIPELINE, muxers),
				createXdcamPreset(XdcamPreset.XDCAM_HD422_1080p24_CBR, EncoderEngine.PIPELINE, muxers),
				createXdcamPreset(XdcamPreset.XDCAM_HD422_1080i50_CBR, EncoderEngine.PIPELINE, muxers),
				createXdcamPreset(XdcamPreset.XDCAM_HD422_1080i60_CBR, EncoderEngine.PIPELINE, muxers),
				createXdcamPreset(XdcamPreset.XDCAM_HD422_720p25_CBR, EncoderEngine.PIPELINE, muxers),
				createXdcamPreset(XdcamPreset.XDCAM_HD422_720p50_CBR, EncoderEngine.PIPELINE, muxers),
				createXdcamPreset(XdcamPreset.XDCAM_HD422_720p24_CBR, EncoderEngine.PIPELINE, muxers)
		);
	}

	/**
	 * Each row becomes one 1080 preset through createDnxhdPreset. The bitrate is multiplied by
	 * 1,000,000, so the largest row, 440, becomes 440,000,000 bit/s, which fits in an int.
	 */
	private List<Preset> dnxhdPresets()
	{
		ArrayList<MuxerOption> muxers = Lists.newArrayList(new MuxerOption(ContainerFormats.movFormat));
		if (featureSwitches.hasPermission(ExperimentalFeature.MXF_CREATION)) {
			muxers.add(new MuxerOption(ContainerFormats.mxfFormat));
		}

		// bitrate in Mbit/s, pixel format, frame rate, scan type
		return Lists.<Object[]>newArrayList(
				new Object[]{ 175, PixelFormat.YUV422P10LE, FrameRateOption.NTSC_FILM,		ScanTypeOption.PROGRESSIVE},
				new Object[]{ 175, PixelFormat.YUV422P,		FrameRateOption.NTSC_FILM,		ScanTypeOption.PROGRESSIVE},
				new Object[]{ 115, PixelFormat.YUV422P,		FrameRateOption.NTSC_FILM,		ScanTypeOption.PROGRESSIVE},
				new Object[]{  36, PixelFormat.YUV422P,		FrameRateOption.NTSC_FILM,		ScanTypeOption.PROGRESSIVE},

				new Object[]{ 185, PixelFormat.YUV422P10LE, FrameRateOption.PAL,	ScanTypeOption.PROGRESSIVE},
				new Object[]{ 185, PixelFormat.YUV422P,		FrameRateOption.PAL,	ScanTypeOption.PROGRESSIVE},
				new Object[]{ 120, PixelFormat.YUV422P,		FrameRateOption.PAL,	ScanTypeOption.PROGRESSIVE},
				new Object[]{  36, PixelFormat.YUV422P,		FrameRateOption.PAL,	ScanTypeOption.PROGRESSIVE},
				new Object[]{ 185, PixelFormat.YUV422P10LE, FrameRateOption.PAL,	ScanTypeOption.INTERLACED_TOP_FIELD_FIRST},
				new Object[]{ 185, PixelFormat.YUV422P,		FrameRateOption.PAL,	ScanTypeOption.INTERLACED_TOP_FIELD_FIRST},
				new Object[]{ 120, PixelFormat.YUV422P,		FrameRateOption.PAL,	ScanTypeOption.INTERLACED_TOP_FIELD_FIRST},

				new Object[]{ 440, PixelFormat.YUV422P10LE, FrameRateOption.NTSC_TV,	ScanTypeOption.PROGRESSIVE},
				new Object[]{ 220, PixelFormat.YUV422P,		FrameRateOption.NTSC_TV,	ScanTypeOption.PROGRESSIVE},
				new Object[]{ 145, PixelFormat.YUV422P,		FrameRateOption.NTSC_TV,	ScanTypeOption.PROGRESSIVE},
				new Object[]{  45, PixelFormat.YUV422P,		FrameRateOption.NTSC_TV,	ScanTypeOption.PROGRESSIVE},
				new Object[]{ 220, PixelFormat.YUV422P10LE, FrameRateOption.NTSC_TV,	ScanTypeOption.INTERLACED_TOP_FIELD_FIRST},
				new Object[]{ 220, PixelFormat.YUV422P,		FrameRateOption.NTSC_TV,	ScanTypeOption.INTERLACED_TOP_FIELD_FIRST},
				new Object[]{ 145, PixelFormat.YUV422P,		FrameRateOption.NTSC_TV,	ScanTypeOption.INTERLACED_TOP_FIELD_FIRST},

				new Object[]{ 440, PixelFormat.YUV422P10LE, FrameRateOption.FPS_30,		ScanTypeOption.PROGRESSIVE},
				new Object[]{ 220, PixelFormat.YUV422P,		FrameRateOption.FPS_30,		ScanTypeOption.PROGRESSIVE},
				new Object[]{ 145, PixelFormat.YUV422P,		FrameRateOption.FPS_30,		ScanTypeOption.PROGRESSIVE},
				new Object[]{  45, PixelFormat.YUV422P,		FrameRateOption.FPS_30,		ScanTypeOption.PROGRESSIVE},

				new Object[]{ 365, PixelFormat.YUV422P10LE,	FrameRateOption.FPS_50,		ScanTypeOption.PROGRESSIVE},
				new Object[]{ 365, PixelFormat.YUV422P,		FrameRateOption.FPS_50,		ScanTypeOption.PROGRESSIVE},
				new Object[]{ 240, PixelFormat.YUV422P,		FrameRateOption.FPS_50,		ScanTypeOption.PROGRESSIVE},
				new Object[]{ 75, PixelFormat.YUV422P,		FrameRateOption.FPS_50,		ScanTypeOption.PROGRESSIVE},

				new Object[]{ 440, PixelFormat.YUV422P10LE, FrameRateOption.NTSC_TV_FPS60,		ScanTypeOption.PROGRESSIVE},
				new Object[]{ 440, PixelFormat.YUV422P,		FrameRateOption.NTSC_TV_FPS60,		ScanTypeOption.PROGRESSIVE},
				new Object[]{ 290, PixelFormat.YUV422P,		FrameRateOption.NTSC_TV_FPS60,		ScanTypeOption.PROGRESSIVE},
				new Object[]{  90, PixelFormat.YUV422P,		FrameRateOption.NTSC_TV_FPS60,		ScanTypeOption.PROGRESSIVE}
				).stream().distinct().map( x -> createDnxhdPreset(
						(int) x[0] * 1000000,
						(PixelFormat) x[1] ,
						ResolutionOption.HD_1080,
						(FrameRateOption) x[2], 
						(ScanTypeOption) x[3],
						muxers
						)).collect(Collectors.toList());
	}

	/**
	 * Builds a bitrate-based DNxHD preset with nearly every field locked. The options are resolved
	 * with a null source, so they must resolve on their own; the checks fail early with
	 * NullPointerException, before the name is built from those values.
	 */
	private Preset createDnxhdPreset(
			int bitrate, 
			PixelFormat pixelFormat,
			ResolutionOption size, 
			FrameRateOption frameRate,
			ScanTypeOption scanTypeOption,
			ArrayList<MuxerOption> muxers)
	{
		Preconditions.checkNotNull(size.resolve(null), "sizeOption in DNxHD preset should not return null");
		Preconditions.checkNotNull(frameRate.resolve(null), "frameRateOption in DNxHD preset should not return null");
		Preconditions.checkNotNull(scanTypeOption.getScanType(), "scanTypeOption in DNxHD preset should not return null");
		boolean isProgressive = ScanType.PROGRESSIVE.equals(scanTypeOption.getScanType());
		FrameRate resolvedFrameRate = frameRate.resolve(null);
		// Interlaced rates are doubled in the name, and rates in FrameRate.NON_INTEGER_RATES show
		// two decimals. Example: height 1080, interlaced, an integer rate of 25 and 185 Mbit/s
		// give "DNxHD 1080i/50 185", ending in "185x" when the pixel format reports 10 average
		// bits per pixel.
		String name = "DNxHD " + size.resolve(null).getHeight() + (isProgressive ? "p" : "i") + "/" + (FrameRate.NON_INTEGER_RATES.contains(resolvedFrameRate) ? String.format("%.2f", resolvedFrameRate.scale(isProgressive ? 1.0 : 2.0)) : String.format("%.0f", resolvedFrameRate.scale(isProgressive ? 1.0 : 2.0)))
				+ " " + (bitrate / 1000000) + (pixelFormat.getAverageBitsPerPixel() == 10 ? "x" : "");
		Preset p = new Preset(name);

		p.videoEncoder().setValue(CodecRegistry.dnxhdVideoCodec);
		p.videoEncoder().setEditable(false);

		p.audioEncoder().setValue(CodecRegistry.pcm24LeAudioCodec);
		p.audioEncoder().setEditable(false);

		p.pixelFormat().setValue(pixelFormat);
		p.pixelFormat().setEditable(false);

		p.size().setValue(size);
		p.size().setEditable(false);

		p.frameRate().setValue(frameRate);
		p.frameRate().setEditable(false);

		p.scanType().setValue(scanTypeOption);
		p.scanType().setEditable(false);

		p.rateControl().setValue(VideoQualityMode.BITRATE_BASED);
		p.rateControl().setEditable(false);

		p.videoBitrate().setValue(bitrate);
		p.videoBitrate().setEditable(false);

		p.keepDimensions().setEditable(false);
		p.aspectRatio().setEditable(false);
		
		p.setMuxerOptions(muxers);
		// With only Mov available the container is locked; adding MXF makes it selectable.
		p.muxer().setEditable(muxers.size() > 1);
		
		return p;
	}

	/**
	 * Crosses three profiles, two 4K sizes and six rates into 36 presets, ordered by profile, then
	 * size, then rate.
	 */
	private List<Preset> dnxhrPresets()
	{
		ArrayList<MuxerOption> muxers = Lists.newArrayList(new MuxerOption(ContainerFormats.movFormat));
		if (featureSwitches.hasPermission(ExperimentalFeature.MXF_CREATION)) {
			muxers.add(new MuxerOption(ContainerFormats.mxfFormat));
		}
		ArrayList<DnxProfile> profiles = Lists.<DnxProfile>newArrayList(
				DnxProfile.DNXHR_HQ,
				DnxProfile.DNXHR_HQX,
				DnxProfile.DNXHR_444);
		
		ArrayList<ResolutionOption> sizes = Lists.<ResolutionOption>newArrayList(
				ResolutionOption.UHTDV_4K, 
				ResolutionOption.CINEMA_4K);
		
		ArrayList<FrameRateOption> rates = Lists.<FrameRateOption>newArrayList(
				FrameRateOption.NTSC_FILM,
				FrameRateOption.PAL, 
				FrameRateOption.NTSC_TV,
				FrameRateOption.FPS_30,
				FrameRateOption.FPS_50,
				FrameRateOption.NTSC_TV_FPS60);
		
		return profiles.stream().flatMap( p -> sizes.stream().flatMap( s -> rates.stream().map( r -> createDnxhrPreset(p, s, r, muxers) ))).collect(Collectors.toList());
	}

	/**
	 * Accepts only the two 4K size options; any other throws IllegalStateException. The pixel
	 * format comes from the profile and the scan is progressive; rate control and bitrate are
	 * locked without being set here.
	 */
	private Preset createDnxhrPreset(
			DnxProfile dnxhdProfile, 
			ResolutionOption sizeOption,
			FrameRateOption fro,
			ArrayList<MuxerOption> muxers)
	{
		final String prettySize;
		switch (sizeOption) {
		case CINEMA_4K:
			prettySize = "4K";
			break;
		case UHTDV_4K:
			prettySize = "UHD";
			break;
		default:
			throw new IllegalStateException("ResolutionOption " + sizeOption + " not tested and therefore not supported yet");
		}
		// Integer rates are printed through FrameRate's own string form.
		String name = dnxhdProfile.getName() + " " + prettySize + " " + (FrameRate.NON_INTEGER_RATES.contains(fro.resolve(null)) ? String.format("%.2f", fro.resolve(null).floatValue()) : fro.resolve(null));
		Preset p = new Preset(name);

		p.videoEncoder().setValue(CodecRegistry.dnxhdVideoCodec);
		p.videoEncoder().setEditable(false);

		p.audioEncoder().setValue(CodecRegistry.pcm24LeAudioCodec);
		p.audioEncoder().setEditable(false);

		p.profile().setValue(dnxhdProfile);
		p.pixelFormat().setValue(dnxhdProfile.getPixelFormat());
		p.pixelFormat().setEditable(false);

		p.size().setValue(sizeOption);
		p.size().setEditable(false);

		p.frameRate().setValue(fro);
		p.frameRate().setEditable(false);

		p.scanType().setValue(ScanTypeOption.PROGRESSIVE);
		p.scanType().setEditable(false);

		p.rateControl().setEditable(false);

		p.videoBitrate().setEditable(false);

		p.keepDimensions().setEditable(false);
		p.aspectRatio().setEditable(false);

		p.setMuxerOptions(muxers);
		p.muxer().setEditable(muxers.size() > 1);

		return p;
	}

	/**
	 * Runs the consumers in array order on the same preset, so a later consumer overrides what an
	 * earlier one set.
	 */
	private void applyConsumers(Preset p, Consumer<Preset>[] consumers) {
		for (Consumer<Preset>c:consumers) {
			c.accept(p);
		}
	}

	/**
	 * The muxer choices are Matroska and AVI, the scan type follows the source, and the preset is
	 * flagged through setFlag(true).
	 */
	private Preset createFfv1Preset(String name, PixelFormat pixelFormat)
	{
		Preset p = new Preset(name);
		p.videoEncoder().setValue(CodecRegistry.ffv1VideoCodec);
		p.audioEncoder().setValue(CodecRegistry.pcm24LeAudioCodec);
		p.pixelFormat().setValue(pixelFormat);
		p.scanType().setValue(ScanTypeOption.LIKE_SOURCE);
		p.setMuxerOptions(Lists.newArrayList(
				new MuxerOption(ContainerFormats.matroskaFormat),
				new MuxerOption(ContainerFormats.aviFormat)));
		p.setFlag(true);
		return p;
	}

	/**
	 * Progressive CineForm in Mov or AVI with 24-bit PCM audio; the flag is set to false.
	 */
	private Preset createCineFormPreset(String name, PixelFormat pixelFormat)
	{
		Preset p = new Preset(name);
		p.videoEncoder().setValue(CodecRegistry.cineformVideoCodec);
		p.audioEncoder().setValue(CodecRegistry.pcm24LeAudioCodec);
		p.pixelFormat().setValue(pixelFormat);
		p.scanType().setValue(ScanTypeOption.PROGRESSIVE);
		p.muxer().setValue(ContainerFormats.movFormat);
		p.setMuxerOptions(Lists.newArrayList(
				new MuxerOption(ContainerFormats.movFormat),
				new MuxerOption(ContainerFormats.aviFormat)));
		p.setFlag(false);
		return p;
	}

	// rewraps the streams into the given container
	private Preset createRewrapPreset(String name, MediaOption muxer, MimeType.Category... mimeCategories)
	{
		// Marks the preset as remux, lossless and stream copy into a locked container. With no
		// MIME categories given, the Preset's own categories are kept, as for Rewrap to MP4 and
		// MXF.
		Preset p = new Preset(name);
		p.remux().setValue(true);
		p.lossless().setValue(true);
		if (mimeCategories.length > 0) {
			p.setCategories(mimeCategories);
		}
		p.muxer().setValue(muxer);
		p.muxer().setEditable(false);
		p.streamCopy().setValue(true);
		return p;
	}

	/**
	 * Named after the profile, with its pixel format taken from the profile; the muxer is editable
	 * only when more than one muxer option is passed.
	 */
	private Preset createProResProfilePreset(ProResProfile proResProfile, List<MuxerOption> muxers, VideoEncoder proResEncoder) {
		Preset p = new Preset(proResProfile.getName());
		p.setMuxerOptions(muxers);
		p.muxer().setEditable(muxers.size() > 1);
		p.profile().setValue(proResProfile);
		p.pixelFormat().setValue(proResProfile.getPixelFormat());
		p.videoEncoder().setValue(proResEncoder);
		p.videoEncoder().setEditable(false);
		p.audioEncoder().setValue(CodecRegistry.pcm24LeAudioCodec);
		p.sampleRate().setValue(new SampleRateOption(48000));
		p.size().setValue(ResolutionOption.LIKE_SOURCE);
		p.frameRate().setValue(FrameRateOption.LIKE_SOURCE);
		return p;
	}

	/**
	 * Consumers run after all XDCAM defaults, so they can override any of them. The size option is
	 * looked up from the XDCAM resolution, video is CBR at 50 Mbit/s with equal target, minimum
	 * and maximum, and interlaced XDCAM presets use top field first.
	 */
	@SafeVarargs
	private Preset createXdcamPreset(
			XdcamPreset xdcamPreset, 
			EncoderEngine engine,
			List<MuxerOption> muxers,
			Consumer<Preset> ...consumers)
	{
		Preset p = new Preset(xdcamPreset.describe());
		p.engine().setValue(engine);
		p.videoEncoder().setValue(CodecRegistry.mpeg2VideoCodec);
		p.videoEncoder().setEditable(false);
		p.frameRate().setValue(FrameRateOption.fromRate(xdcamPreset.getFrameRate()));
		p.frameRate().setEditable(false);
		p.size().setValue(ResolutionOption.fromResolution(Resolution.of(xdcamPreset.getResolution().getWidth(), xdcamPreset.getResolution().getHeight())));
		p.size().setEditable(false);
		p.setMuxerOptions(muxers);
		p.muxer().setEditable(muxers.size() > 1);
		p.audioEncoder().setValue(CodecRegistry.pcm24LeAudioCodec);
		p.sampleRate().setValue(new SampleRateOption(48000));
		p.remux().setEditable(false);
		p.rateControl().setValue(VideoQualityMode.BITRATE_BASED);
		p.videoBitrate().setValue(50000000);
		p.maxBitrate().setValue(50000000);
		p.minBitrate().setValue(50000000);
		p.bufferSize().setValue(17825792);
		p.pixelFormat().setValue(xdcamPreset.getPixelFormat());
		p.keyframeInterval().setValue(10);
		p.bFrames().setValue(2);
		p.writeDataTrack().setValue(true);
		p.writeTimecode().setValue(true);
		p.writeUserData().setValue(true);
		p.maxKeyframeInterval().setValue(12);
		p.codecTag().setValue(MediaFormat.fromCodecId(xdcamPreset).getCode());
		p.referenceFrames().setValue(1);
		p.gopSize().setValue(12);
		p.slices().setValue(1);
		p.scanType().setValue(xdcamPreset.isInterlaced() ? ScanTypeOption.INTERLACED_TOP_FIELD_FIRST : ScanTypeOption.PROGRESSIVE);
		applyConsumers(p, consumers);
		return p;
	}

	/**
	 * Audio-only remux: video is locked, and audio is enabled and locked. This overload sets
	 * neither a bitrate nor a muxer option list.
	 */
	private Preset createRemuxPreset(String name, AudioStream audioEncoder, MediaOption mediaFormat)
	{
		Preset p = new Preset(name);
		p.setCategories(MimeType.Category.VIDEO, MimeType.Category.AUDIO);
		p.muxer().setValue(mediaFormat);
		p.muxer().setEditable(false);
		p.audioEnabled().setValue(true);
		p.audioEnabled().setEditable(false);
		p.videoEnabled().setEditable(false);
		p.audioEncoder().setValue(audioEncoder);
		p.audioEncoder().setEditable(false);
		p.sampleRate().setValue(SampleRateOption.LIKE_SOURCE);
		return p;
	}

	/**
	 * Delegates with a single muxer option for the given format.
	 */
	private Preset createRemuxPreset(String name, AudioStream audioEncoder, int audioBitrate, MediaOption formatOption)
	{
		return createRemuxPreset(name, audioEncoder, audioBitrate, formatOption, Collections.singletonList(new MuxerOption(formatOption)));
	}

	/**
	 * Like the three-argument overload, but it also sets the bitrate and the muxer option list;
	 * formats supplies the list, and formatOption the selected muxer.
	 */
	private Preset createRemuxPreset(String name, AudioStream audioEncoder, int audioBitrate, MediaOption formatOption, List<MuxerOption> formats) {
		Preset p = new Preset(name);
		p.setCategories(MimeType.Category.VIDEO, MimeType.Category.AUDIO);
		p.muxer().setValue(formatOption);
		p.muxer().setEditable(false);
		p.setMuxerOptions(formats);
		p.audioBitrate().setValue(audioBitrate);
		p.audioEnabled().setValue(true);
		p.audioEnabled().setEditable(false);
		p.videoEnabled().setEditable(false);
		p.audioEncoder().setValue(audioEncoder);
		p.audioEncoder().setEditable(false);
		p.sampleRate().setValue(SampleRateOption.LIKE_SOURCE);
		return p;
	}

	/**
	 * Same as the bitrate remux overload, but flagged and without a muxer option list.
	 */
	private Preset createCopyPreset(String name, AudioStream audioEncoder, int audioBitrate, MediaOption formatOption)
	{
		Preset p = new Preset(name);
		p.setCategories(MimeType.Category.VIDEO, MimeType.Category.AUDIO);
		p.setFlag(true);
		p.muxer().setValue(formatOption);
		p.muxer().setEditable(false);
		p.audioBitrate().setValue(audioBitrate);
		p.audioEnabled().setValue(true);
		p.audioEnabled().setEditable(false);
		p.videoEnabled().setEditable(false);
		p.audioEncoder().setValue(audioEncoder);
		p.audioEncoder().setEditable(false);
		p.sampleRate().setValue(SampleRateOption.LIKE_SOURCE);
		return p;
	}

	/**
	 * Builds a bitrate-based HEVC preset with AAC audio and the hvc1 codec tag. Consumers run
	 * before the scale mode is set, so the scale mode always ends as box fit keeping aspect ratio,
	 * and the muxer options are set last. Profile and level apply only when not null, and a null
	 * size keeps the source size.
	 */
	@SafeVarargs
	private Preset createHevcVideoPreset(
			String name,
			MediaOption formatOption,
			VideoProfile profile,
			VideoLevel level,
			int videoBitrate,
			int sampleRate,
			int audioBitrate,
			Resolution2 dimensions,
			AspectRatioOption aspectRatio,
			boolean fastStartFlag,
			Consumer<Preset> ...consumers)
	{
		Preset h264Preset = new Preset(name);
		h264Preset.muxer().setValue(formatOption);
		h264Preset.profile().setValue(profile);
		h264Preset.codecTag().setValue(FourCC.fromString("hvc1").toString());
		h264Preset.videoEncoder().setValue(AppleCodecs.hevcEncoder);
		h264Preset.rateControl().setValue(VideoQualityMode.BITRATE_BASED);
		h264Preset.videoBitrate().setValue(videoBitrate);
		h264Preset.audioEncoder().setValue(CodecRegistry.aacAudioCodec);
		h264Preset.audioBitrate().setValue(audioBitrate);
		h264Preset.sampleRate().setValue(new SampleRateOption(sampleRate));
		h264Preset.aspectRatio().setValue(aspectRatio);
		if (dimensions != null) {
			h264Preset.size().setResolution(Resolution.of(dimensions.getWidth(), dimensions.getHeight()));

		}
		else {
			h264Preset.size().setValue(ResolutionOption.LIKE_SOURCE);
		}
		if (profile != null) {
			h264Preset.profile().setValue(profile);
		}
		if (level != null) {
			h264Preset.level().setValue(level);
		}
		h264Preset.fastStart().setValue(fastStartFlag);
		applyConsumers(h264Preset, consumers);
		h264Preset.scaleMode().setValue(ScaleMode.BOXFIT_KEEP_ASPECT_RATIO);
		// set formats
		h264Preset.setMuxerOptions(Lists.newArrayList(
				new MuxerOption(ContainerFormats.movFormat),
				new MuxerOption(ContainerFormats.mp4Format), 
				new MuxerOption(ContainerFormats.matroskaFormat)));
		return h264Preset;
	}

	/**
	 * Same structure as createHevcVideoPreset, but with the Apple H.264 encoder and no codec tag;
	 * profile, level and size follow the same null rules.
	 */
	@SafeVarargs
	private Preset createH264Preset(
			String name,
			MediaOption formatOption,
			H264Profile profile,
			H264Level level,
			int videoBitrate,
			int sampleRate,
			int audioBitrate,
			Resolution2 dimensions,
			AspectRatioOption aspectRatio,
			boolean fastStartFlag,
			Consumer<Preset> ...consumers)
	{
		Preset h264Preset = new Preset(name);
		h264Preset.muxer().setValue(formatOption);
		h264Preset.videoEncoder().setValue(AppleCodecs.h264Encoder);
		h264Preset.rateControl().setValue(VideoQualityMode.BITRATE_BASED);
		h264Preset.videoBitrate().setValue(videoBitrate);
		h264Preset.audioEncoder().setValue(CodecRegistry.aacAudioCodec);
		h264Preset.audioBitrate().setValue(audioBitrate);
		h264Preset.sampleRate().setValue(new SampleRateOption(sampleRate));
		h264Preset.aspectRatio().setValue(aspectRatio);
		if (dimensions != null) {
			h264Preset.size().setResolution(Resolution.of(dimensions.getWidth(), dimensions.getHeight()));
		}
		else {
			h264Preset.size().setValue(ResolutionOption.LIKE_SOURCE);
		}
		if (profile != null) {
			h264Preset.profile().setValue(profile);
		}
		if (level != null) {
			h264Preset.level().setValue(level);
		}
		h264Preset.fastStart().setValue(fastStartFlag);
		applyConsumers(h264Preset, consumers);
		h264Preset.scaleMode().setValue(ScaleMode.BOXFIT_KEEP_ASPECT_RATIO);
		h264Preset.setMuxerOptions(Lists.newArrayList(
				new MuxerOption(ContainerFormats.movFormat),
				new MuxerOption(ContainerFormats.mp4Format), 
				new MuxerOption(ContainerFormats.matroskaFormat)));
		return h264Preset;
	}

	/**
	 * Uses the openH264 codec and sets the flag only on macOS, matching its use there in the
	 * experimental category; profile, level and size follow the same null rules as the other H.264
	 * builders.
	 */
	@SafeVarargs
	private Preset createOpenH264Preset(
			String name,
			MediaOption formatOption,
			H264Profile profile,
			H264Level level,
			int videoBitrate,
			int sampleRate,
			int audioBitrate,
			Resolution2 dimensions,
			AspectRatioOption aspectRatio,
			boolean fastStartFlag,
			Consumer<Preset> ...consumers)	
	{
		Preset h264Preset = new Preset(name);
		h264Preset.setFlag(HardwareSupport.isMacOs());
		h264Preset.setMuxerOptions(Lists.newArrayList(
				new MuxerOption(ContainerFormats.movFormat),
				new MuxerOption(ContainerFormats.mp4Format), 
				new MuxerOption(ContainerFormats.matroskaFormat)));
		h264Preset.muxer().setValue(formatOption);
		h264Preset.videoEncoder().setValue(CodecRegistry.openH264VideoCodec);

		h264Preset.rateControl().setValue(VideoQualityMode.BITRATE_BASED);
		h264Preset.videoBitrate().setValue(videoBitrate);

		h264Preset.audioEncoder().setValue(CodecRegistry.aacAudioCodec);
		h264Preset.audioBitrate().setValue(audioBitrate);
		h264Preset.sampleRate().setValue(new SampleRateOption(sampleRate));
		h264Preset.aspectRatio().setValue(aspectRatio);
		if (dimensions != null) {
			h264Preset.size().setResolution(Resolution.of(dimensions.getWidth(), dimensions.getHeight()));
		}
		else {
			h264Preset.size().setValue(ResolutionOption.LIKE_SOURCE);
		}
		if (profile != null) {
			h264Preset.profile().setValue(profile);
		}
		if (level != null) {
			h264Preset.level().setValue(level);
		}

		h264Preset.fastStart().setValue(fastStartFlag);
		applyConsumers(h264Preset, consumers);
		h264Preset.scaleMode().setValue(ScaleMode.BOXFIT_KEEP_ASPECT_RATIO);
		return h264Preset;
	}

	// one preset per x264 encoder preset
	@SafeVarargs
	private Preset[] createX264Presets(
			String name,
			MediaOption formatOption,
			H264Profile profile,
			H264Level level,
			int videoBitrate,
			int sampleRate,
			int audioBitrate,
			Resolution2 dimensions,
			AspectRatioOption aspectRatio,
			boolean fastStartFlag,
			Consumer<Preset> ...consumers)
	{
		// Produces two presets, one for the x264 preset "slower" with the suffix " - best quality"
		// and one for "fast" with " - fast encoding", e.g. "H.264 (x264) 1080p - fast encoding". A
		// positive videoBitrate selects bitrate mode; zero or a negative value selects quality
		// mode at 100.
		List<Preset> createdPresets = new ArrayList<>();
		List<Pair<String, String>> availableX264Presets = new ArrayList<>();
		availableX264Presets.add(Pair.of("slower", "best quality"));
		availableX264Presets.add(Pair.of("fast", "fast encoding"));
		for (Pair<String, String> p: availableX264Presets) {
			Preset h264Preset = new Preset(name + " - " + p.second);
			h264Preset.engine().setValue(EncoderEngine.PIPELINE);
			h264Preset.muxer().setValue(formatOption);
			h264Preset.setMuxerOptions(Lists.newArrayList(
					new MuxerOption(ContainerFormats.movFormat),
					new MuxerOption(ContainerFormats.mp4Format), 
					new MuxerOption(ContainerFormats.matroskaFormat)));
			h264Preset.videoEncoder().setValue(CodecRegistry.x264VideoCodec);
			h264Preset.setFlag(true);

			if (videoBitrate > 0) {
				h264Preset.rateControl().setValue(VideoQualityMode.BITRATE_BASED);
				h264Preset.videoBitrate().setValue(videoBitrate);
			}
			else {
				h264Preset.rateControl().setValue(VideoQualityMode.QUALITY_BASED);
				h264Preset.qualityFactor().setValue((int) (100));
			}
			h264Preset.audioEncoder().setValue(CodecRegistry.aacAudioCodec);
			h264Preset.audioBitrate().setValue(audioBitrate);
			h264Preset.sampleRate().setValue(new SampleRateOption(sampleRate));
			h264Preset.aspectRatio().setValue(aspectRatio);
			if (dimensions != null) {
				h264Preset.size().setResolution(Resolution.of(dimensions.getWidth(), dimensions.getHeight()));
			}
			else {
				h264Preset.size().setValue(ResolutionOption.LIKE_SOURCE);
			}
			if (profile != null) {
				h264Preset.profile().setValue(profile);
			}
			if (level != null) {
				h264Preset.level().setValue(level);
			}
			h264Preset.fastStart().setValue(fastStartFlag);
			h264Preset.encoderPreset().setValue(p.first);
			applyConsumers(h264Preset, consumers);
			h264Preset.scaleMode().setValue(ScaleMode.BOXFIT_KEEP_ASPECT_RATIO);
			createdPresets.add(h264Preset);
		}
		return createdPresets.toArray(new Preset[0]);
	}

	/**
	 * VP8 at 10 Mbit/s and VP9 at 5 Mbit/s, both with 128 kbit/s Vorbis.
	 */
	private List<Preset> webmPresets()
	{
		return Arrays.asList(
				createWebmPreset("WebM VP8/Vorbis", CodecRegistry.vp8VideoCodec, CodecRegistry.libvorbisAudioCodec, 10000000, 128000),
				createWebmPreset("WebM VP9/Vorbis", CodecRegistry.vp9VideoCodec, CodecRegistry.libvorbisAudioCodec, 5000000, 128000)
				);
	}

	/**
	 * Container and rate control are locked, while the audio encoder and bitrate stay editable.
	 */
	private Preset createWebmPreset(String name, FfmpegCodec2 videoCodec, FfmpegEncoder audioCodec, int videoBitrate, int audioBitrate)
	{
		Preset webmPreset = new Preset(name);
		// video
		webmPreset.muxer().setValue(ContainerFormats.webmFormat);
		webmPreset.muxer().setEditable(false);
		webmPreset.videoEncoder().setValue(videoCodec);
		webmPreset.rateControl().setValue(VideoQualityMode.BITRATE_BASED);
		webmPreset.rateControl().setEditable(false);
		webmPreset.videoBitrate().setValue(videoBitrate);

		// audio

		webmPreset.audioEncoder().setValue(audioCodec);

		webmPreset.audioBitrate().setValue(audioBitrate);
		return webmPreset;
	}

	private void addPresetsToCategory(ConfigNode category, Preset ...presets) {
		addPresetListToCategory(category, Arrays.asList(presets));
	}

	/**
	 * Skips experimental presets when the EXPERIMENTAL permission is missing. Otherwise a preset
	 * is added when default adding is on, its name is in the add list, or it reports built-in. The
	 * settings are read again for every preset.
	 */
	private void addPresetListToCategory(ConfigNode category, Iterable<Preset>presets) {
		for (Preset preset: presets) {
			if (preset.isExperimental() && !featureSwitches.hasPermission(ExperimentalFeature.EXPERIMENTAL)) {
				continue;
			}
			DataStore presetsSettings = presetStorage.getConfig().namespace(TRANSCODING_KEY).namespace(PRESETS_KEY);
			List<String> addList = Arrays.asList(presetsSettings.getStringArray(KEY_ADD));
			if (presetsSettings.getBoolean(KEY_DEFAULT_ADD) || addList.contains(preset.getName()) || preset.isBuiltIn()) {
				// When category.getChildren() already contains the preset, it is logged and not
				// added.
				if (!category.getChildren().contains(preset)) {
					category.addItems(preset);
				}
				else {
					logger.warn("Attempt to add preset {} to category {} again", preset.getName(), category.getName());
				}
			}
		}
	}

	/**
	 * Transient presets live only while they are in the recent list. Presets are read from disk
	 * and matched by id; each one no longer recent is dropped from both maps and its file deleted.
	 * The file name comes from the id, so the id must not change after saving.
	 */
	private void removeUnusedTransientPresets() throws IOException
	{
		Set<String> currentRecentPresetIds = Sets.newHashSet(Iterables.transform(recentPresets.getItems(), t -> t.getId()));
		// transient presets no longer in the recent list are removed
		List<Preset> transientPresets = loadTransientPresets();
		for (Preset preset: transientPresets) {
			if (!currentRecentPresetIds.contains(preset.getId())) {
				logger.debug("removing unused transient preset {} because its no longer in the recent list", preset.getName());
				presetsByName.remove(preset.getName());
				this.transientPresets.remove(preset.getName());
				transientPresetFile(preset).delete();
			}
		}
	}

	/**
	 * Converts the counts to decimal strings and overwrites the whole stored map; names that no
	 * longer resolve are reported only at debug level.
	 */
	private void saveUseCounts()
	{
		Map<String, String> toSave = new HashMap<>(Maps.transformValues(useCounts, value -> String.valueOf(value)));
		for (String presetName: toSave.keySet()) {
			if (findPreset(presetName) == null) {
				logger.debug("removing use count entry for no longer existing preset {}", presetName);
			}
		}
		presetStorage.getConfig().putStringMap(KEY_USE_COUNT, toSave);
	}

	/**
	 * A missing map clears the counts. Otherwise the map is copied eagerly, so a stored value that
	 * is not a decimal integer throws NumberFormatException here.
	 */
	private void loadUseCounts()
	{
		Map<String, String> map = presetStorage.getConfig().getStringMap(KEY_USE_COUNT);
		if (map == null) {
			useCounts.clear();
		}
		else {
			useCounts = new HashMap<>(Maps.transformValues(map, value -> Integer.valueOf(value)));
		}
	}
	/**
	 * Stores names, not ids, in recent order, so loadRecentPresets can resolve them back through
	 * findPreset.
	 */
	private void saveRecentPresets()
	{
		String[] presetList = Lists.newArrayList(Iterables.transform(recentPresets.getItems(), Functions.nameFunction())).toArray(new String[0]);
		presetStorage.getConfig().putStringArray(KEY_RECENT_PRESETS, presetList);
	}

	// replaces the recent presets with the ones stored in the config
	private void loadRecentPresets()
	{
		recentPresets.clearItems();
		String[] presetList = presetStorage.getConfig().getStringArray(KEY_RECENT_PRESETS);
		// Names that no longer resolve are logged and dropped, so the loaded list can be shorter
		// than the stored one.
		if (presetList != null) {
			for (String name: presetList) {
				Preset preset = findPreset(name);
				if (preset == null) {
					logger.warn("ignoring unknown recent preset " + name);
				}
				else {
					recentPresets.addItems(preset);
				}
			}
		}
	}

	/**
	 * Sorts the counts highest first and adds up to ten of them; counts A=5, B=9, C=2 give B, A,
	 * C. Ties keep HashMap iteration order, and an unknown name is logged but still uses one of
	 * the ten slots.
	 */
	private void updateMostUsedPresets() {
		mostUsedPresets.clearItems();
		List<Map.Entry<String,Integer>> list = new ArrayList<>(useCounts.entrySet());
		Collections.sort(list, (e1, e2) -> e2.getValue().compareTo(e1.getValue()));
		for (int i = 0; i < list.size() && i < MAX_MOST_USED_PRESETS; i++) {
			String presetName = list.get(i).getKey();
			Preset preset = findPreset(presetName);
			if (preset == null) {
				logger.warn("Use count found for unknow preset {}", presetName);
			}
			else {
				mostUsedPresets.addItems(preset);
			}
		}
	}

	/**
	 * Both preset files are named from the preset id, so a preset must have an id before these are
	 * called.
	 */
	private RegularFile customPresetFile(Preset bean) {
		return customPresetFolder.resolveFile(presetFileName(bean));
	}
	private RegularFile transientPresetFile(Preset bean) {
		return transientPresetFolder.resolveFile(presetFileName(bean));
	}

	private String presetFileName(Preset bean) {
		return encodePresetFileName(bean) + "." + XML_EXTENSION;
	}

	/**
	 * Encodes the id as quoted-printable over ASCII, which escapes non-printable characters and
	 * '=' but leaves slashes. Slashes and backslashes are therefore replaced with dashes to keep
	 * the name a single path segment. A UUID id passes through unchanged, and an encoding failure
	 * is rethrown unchecked.
	 */
	private String encodePresetFileName(Preset bean)
	{
		QuotedPrintableCodec pc = new QuotedPrintableCodec("ASCII");
		String encodedName;
		try {
			encodedName = pc.encode(bean.getId());
		} catch (EncoderException e) {
			throw new RuntimeException(e);
		}
		return encodedName.replace('/', '-').replace('\\', '-');
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<ConfigNode> getCategories()
	{
		return categories;
	}

	public ConfigNode getRecentPresets()
	{
		return recentPresets;
	}

	public ConfigNode getMostUsedPresets()
	{
		return mostUsedPresets;
	}

	public ConfigNode getCustomCategory()
	{
		return customCategory;
	}

	/**
	 * Returns a copy, so callers cannot change the stored counts.
	 */
	public Map<String, Integer> getUseCounts()
	{
		return new HashMap<>(useCounts);
	}

	/**
	 * Filters the registry with the predicate and sorts the matches by name.
	 */
	public List<Preset> findPresets(Predicate<Preset> predicate) {
		List<Preset> toReturn = Lists.newArrayList(Iterables.filter(presetsByName.values(), predicate));
		Collections.sort(toReturn, NamedComparators.nameComparator());
		return toReturn;
	}

	public Preset findPreset(String name)
	{
		return presetsByName.get(name);
	}

	/**
	 * Clears and persists recents and use counts, then removes transient presets; with the recent
	 * list empty, every transient preset found on disk is deleted. Listeners fire even when
	 * nothing was stored before.
	 */
	public void cleanUpPresets()
	{
		recentPresets.clearItems();
		saveRecentPresets();
		useCounts.clear();
		saveUseCounts();
		try {
			removeUnusedTransientPresets();
		}
		catch (IOException e) {
			logger.error("error cleaning up transient presets:" + e.getMessage(), e);
		}
		changeListeners.fire(null, null);
	}

	/**
	 * Moves the preset to the front of the recent list, trims the list to 15 entries and persists
	 * it, and bumps the use count for non-transient presets.
	 */
	public void recordPresetUse(Preset bean) {
		logger.debug("Preset {} was used", bean.getName());
		boolean changed = false;
		int index = recentPresets.indexOfItem(bean.getName());
		// Index 0 means the preset is already first and nothing moves; a later position removes
		// the old entry so it can be reinserted at the front.
		if (index > 0) {
			Preset existing = (Preset) recentPresets.findItem(bean.getName());
			if (existing != null) {
				changed = true;
				recentPresets.removeItem(existing);
			}
		}
		// Switches to the registered instance of that name, so the recent list holds the same
		// object as presetsByName; an unknown preset is still recorded, with a warning.
		Preset existingPreset = findPreset(bean.getName());
		if (existingPreset != null) {
			bean = existingPreset;
		}
		else {
			logger.warn("Logging use of unknown preset {}", bean.getName());
		}

		// Any index other than 0 inserts at the front, including a preset not yet in the list.
		if (index != 0) {
			recentPresets.insertItem(0, bean);
			changed = true;
		}

		//now clean up list
		while (recentPresets.getItems().size() > MAX_RECENT_PRESETS) {
			recentPresets.removeLastItem();
			changed = true;
		}
		saveRecentPresets();
		// Transient presets are not counted. Example: a stored count of 4 becomes 5, then the
		// most-used list is rebuilt and the counts are saved.
		if (!transientPresets.containsKey(bean.getName())) {
			int useCount = 0;
			if (useCounts.containsKey(bean.getName())) {
				useCount = useCounts.get(bean.getName());
				
			}
			useCounts.put(bean.getName(), ++useCount);
			logger.debug("new use count for {} is {}", bean.getName(), useCount);
			logger.trace("use counts: {}", useCounts);
			updateMostUsedPresets();
			saveUseCounts();
		}
		// Runs after the recent list has changed, so a transient preset pushed out by the trim
		// loses its file here.
		try {
			removeUnusedTransientPresets();
		}
		catch (IOException e) {
			logger.error("error cleaning up transient presets:" + e.getMessage(), e);
		}
		logger.trace("Recents now {}", recentPresets.getItems());
		// Listeners fire only when the recent list changed; reusing the preset already in front
		// updates only the counts.
		if (changed) {
			changeListeners.fire(null, null);
		}
	}

	public List<Preset> getRecents()
	{
		return this.recentPresets.getItems();
	}

	public List<Preset> getCustomPresets()
	{
		return this.customCategory.getItems();
	}
	
	/**
	 * When wasNew is false, a copy with origin path and URI cleared is saved, so the caller's
	 * object is not changed. A custom preset with the same name is replaced in the category, and
	 * the registry entry of that name is overwritten.
	 */
	public void saveCustomPreset(Preset bean, boolean wasNew)
	{
		if (!wasNew) {
			// a copy without origin properties is saved
			bean = bean.copy();
			bean.originPath().setValue(null);
			bean.originUri().setValue(null);
		}
		Preconditions.checkNotNull(bean, "null preset not allowed");
		Preconditions.checkNotNull(bean.getName(), "preset with null name not allowed");
		// The id must exist before customPresetFile is called, because the file name is derived
		// from it.
		if (bean.getId() == null) {
			bean.setId(UUID.randomUUID().toString());
		}
		Element elem = new TranscodingPresetXml().toElement(bean);
		RegularFile presetFile = customPresetFile(bean);
		// The file is written before any in-memory change. An IOException is rethrown unchecked as
		// ResourceException and leaves the custom category and presetsByName as they were.
		try {
			logger.debug("saving custom preset {} to {}", bean.getName(), presetFile.getName());
			XmlDocuments.writeFile(new Document(elem), presetFile, "UTF-8", Format.getPrettyFormat(), WriteOption.OVERWRITE, WriteOption.ATOMIC);
		} catch (IOException e) {
			throw new ResourceException(e);
		}
		Preset oldPreset = customCategory.findItem(bean.getName());
		if (oldPreset != null) {
			customCategory.removeItem(oldPreset);
		}

		customCategory.addItems(bean);
		presetsByName.put(bean.getName(), bean);
		changeListeners.fire(null, null);
	}

	/**
	 * Always assigns a fresh UUID, so each save writes a new file. A trailing number is stripped
	 * before the name is made unique against presetsByName, e.g. "H.264 (2)" becomes "H.264"
	 * before TextUtils.makeUnique is given presetNameFormat. A write failure throws
	 * ResourceException before registration.
	 */
	public void saveTransientPreset(Preset preset) 
	{
		Preconditions.checkNotNull(preset, "null preset not allowed");
		String presetName = preset.getName();
		Preconditions.checkNotNull(presetName, "preset with null name not allowed");
		logger.debug("saving transient preset {}", preset.getName());
		preset.setId(UUID.randomUUID().toString());
		Matcher m = presetNamePattern().matcher(presetName);
		Predicate<String> pred = (n)->!presetsByName.containsKey(n);
		String newName = m.matches() ? TextUtils.removeSuffix(presetName, m.group(1)) : presetName;
		preset.setName(TextUtils.makeUnique(newName, pred, 1, presetNameFormat()));
		// Guards against makeUnique returning a name that is still taken.
		Preconditions.checkState(!presetsByName.containsKey(preset.getName()),"Preset of name " + preset.getName() + " already exists");
		Element elem = new TranscodingPresetXml().toElement(preset);
		RegularFile presetFile = transientPresetFile(preset);
		try {
			logger.debug("saving transient preset {} to {}", preset.getName(), presetFile.getName());
			XmlDocuments.writeFile(new Document(elem), presetFile, "UTF-8", Format.getPrettyFormat(), WriteOption.OVERWRITE, WriteOption.ATOMIC);
		} catch (IOException e) {
			throw new ResourceException(e);
		}
		registerPreset(preset);
		transientPresets.put(preset.getName(), preset);
	}

	/**
	 * Removes the preset from the category first, then deletes its id-named file if present. A
	 * failed delete throws ResourceException after the category change but before the registry and
	 * recents are updated. Use counts and the most-used list are not touched, and no listener
	 * fires.
	 */
	public void deleteCustomPreset(Preset bean) {
		Preconditions.checkNotNull(bean);
		customCategory.removeItem(bean);
		RegularFile presetFile = customPresetFile(bean);
		if (presetFile.exists()) {
			try {
				presetFile.delete();
			} catch (Exception e) {
				throw new ResourceException(e);
			}
		}
		presetsByName.remove(bean.getName());
		recentPresets.removeItem(bean);
	}

	@SneakyThrows
	public void importPreset(RegularFile uri)
	{
		Element root = XmlDocuments.parseFile(uri, "UTF-8", false).getRootElement();
		Preset preset = new TranscodingPresetXml().parseUri(root);
		String name = preset.getName();
		Matcher matcher = presetNamePattern().matcher(name);
		Predicate<String> pred = (n)->!presetsByName.containsKey(n);
		String rawName = matcher.matches() ? TextUtils.removeSuffix(name, matcher.group(1)) : name;
		preset.setName(TextUtils.makeUnique(rawName, pred, 1, presetNameFormat()));
		preset.setId(null); // a new id is assigned when saving
		saveCustomPreset(preset, false);
	}

	/**
	 * Writes the preset to the given file as pretty-printed UTF-8 XML, overwriting atomically; the
	 * registry is not changed, and an IOException becomes a ResourceException.
	 */
	public void exportPreset(Preset bean, RegularFile exported)
	{
		Element elem = new TranscodingPresetXml().toElement(bean);
		try {
			logger.debug("exporting custom preset {} to {}", bean.getName(), exported.getName());
			XmlDocuments.writeFile(new Document(elem), exported, "UTF-8", Format.getPrettyFormat(), WriteOption.OVERWRITE, WriteOption.ATOMIC);
		} catch (IOException e) {
			throw new ResourceException(e);
		}
	}
}
