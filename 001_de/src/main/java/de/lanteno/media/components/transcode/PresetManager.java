/*
 * Builds and holds the catalogue of transcoding presets: built-in presets chosen by platform and
 * feature switches, custom presets read from XML files and from a central settings element, and
 * transient presets kept in their own folder. Every preset that passes the encoder check in
 * registerPreset goes into one name-keyed map, and getPreset, findPresets, the recent list and the
 * use counts all look presets up there. run must finish before any other public method is called,
 * because it creates the folders, fills categories and customCategory, and loads recents and use
 * counts. Recent presets and use counts are stored by name in settings, preset XML is written
 * through PresetXmlMapper, and changeNotifier tells listeners that something changed.
 */
package de.lanteno.media.components.transcode;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import de.lanteno.datastore.AppStorage;
import de.lanteno.datastore.DataStore;
import de.lanteno.core.feature.AppStore;
import de.lanteno.media.player.ChangeListener2;
import de.lanteno.base.Comparators;
import de.lanteno.base.Functions;
import de.lanteno.base.LineSeparators;
import de.lanteno.media.player.ListenerList;
import de.lanteno.base.Pair;
import de.lanteno.base.TextUtils;
import de.lanteno.base.ThrowingTask;
import de.lanteno.cineform.a.CineFormEncoder;
import de.lanteno.content.Folder;
import de.lanteno.content.FsFilters;
import de.lanteno.content.Listing;
import de.lanteno.content.MediaType;
import de.lanteno.content.RegularFile;
import de.lanteno.content.ResourceException;
import de.lanteno.content.WriteOption;
import de.lanteno.ffmpeg.FfmpegEncoder;
import de.lanteno.ffmpeg.CodecRegistry;
import de.lanteno.ffmpeg.ContainerFormats;
import de.lanteno.ffmpeg.FfmpegCodec2;
import de.lanteno.media.av.AppleCodecs;
import de.lanteno.media.av.AppleVideoEncoder;
import de.lanteno.media.av.AudioStream;
import de.lanteno.media.av.ScaleMode;
import de.lanteno.media.av.MediaOption;
import de.lanteno.media.av.ScanType;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.Resolution;
import de.lanteno.media.av.VideoEncoder;
import de.lanteno.media.av.dnxhd.DnxProfile;
import de.lanteno.media.av.codec.H264Level;
import de.lanteno.media.av.codec.H264Profile;
import de.lanteno.media.av.codec2.VideoLevel;
import de.lanteno.media.av.codec2.VideoProfile;
import de.lanteno.media.av.pipeline.AVFoundationMuxer;
import de.lanteno.media.av.prores.ProResProfile;
import de.lanteno.media.av.xdcam.XdcamPreset;
import de.lanteno.media.codec.MediaCodec;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.transcode.xml.PresetXmlMapper;
import de.lanteno.process.Platform;
import de.lanteno.prores.codec.ProResEncoderCodec;
import de.lanteno.prores.codec.ProResExportSession;
import de.lanteno.xml.ImportException;
import de.lanteno.xml.XmlDocuments;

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

import javax.annotation.Nonnull;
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

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

/**
 * Implements ThrowingTask through run, so the same setup serves as the post-construct hook and as
 * a plain task. categories is only ever appended to, so each further call of run adds another full
 * set of default categories.
 */
public class PresetManager implements ThrowingTask {

    /**
     * Upper bound on how many entries loadMostUsedPresets takes from the sorted use counts. A name
     * that no longer resolves still uses up one of these slots.
     */
    private final static int MOST_USED_LIMIT = 10;
    /**
     * Extension of every preset XML file this class writes, and the name handed to FsFilters.named
     * when the custom and transient folders are listed.
     */
    public final static String XML_EXTENSION = "xml";

    /**
     * When this is false, addPresetsToCategory admits a built-in preset only if its name is in
     * ADD_KEY or it is always added, and run skips loading transient presets.
     */
    private static final String DEFAULT_ADD_KEY = "defaultAdd";
    /**
     * Gates reading preset elements from the central settings element in loadCustomPresets. run
     * sets it to false as a transient value.
     */
    private static final String ADD_CENTRAL_CUSTOM_KEY = "addCentralCustomPresets";
    /**
     * Gates reading XML files from the custom folder in loadCustomPresets. run sets it to true as
     * a transient value.
     */
    private static final String ADD_LOCAL_CUSTOM_KEY = "addLocalCustomPresets";
    /**
     * String array of preset names that still pass addPresetsToCategory when DEFAULT_ADD_KEY is
     * false. run sets it to an empty array.
     */
    private static final String ADD_KEY = "add";
    /**
     * Together with PRESETS_NAMESPACE this forms the transcoding/presets namespace that holds the
     * keys above. The recent and use-count keys are stored at the top level of the settings,
     * outside this namespace.
     */
    public static final String TRANSCODING_NAMESPACE = "transcoding";
    public static final String PRESETS_NAMESPACE = "presets";
    /**
     * run stores 15 under this key as a transient int.
     */
    public static final String MAX_PRESETS_FOR_FLAT_MENU_KEY = "maxNumTranscodingPresetsForFlatMenu";

    /**
     * Top-level categories, in the order fixed by the addAll call in createDefaultCategories.
     * customCategory is kept in its own field and is not in this list, so neither the debug tree
     * nor registerCategoryPresets walks it.
     */
    private List<SettingGroup> categories = new ArrayList<>();
    /**
     * Newest first. recordPresetUse caps it at RECENT_LIMIT, and it is persisted as strings under
     * RECENT_PRESETS_KEY.
     */
    private SettingGroup recentPresets = new SettingGroup(null, "recent");
    /**
     * Rebuilt from useCounts by loadMostUsedPresets each time a use is recorded. It is not
     * persisted itself.
     */
    private SettingGroup mostUsedPresets = new SettingGroup(null, "mostUsed");
    /**
     * Every registered preset, keyed by getName(). A later put with the same name replaces the
     * earlier preset, so the registration order in run decides which preset wins a name clash.
     */
    private Map<String, Preset> presetsByName = new HashMap<>();
    /**
     * Names of the presets that came from the transient folder or saveTransientPreset.
     * recordPresetUse skips use counting for these names.
     */
    private Map<String, Preset> transientPresetsByName = new HashMap<>();

    /**
     * Preset name mapped to the number of recorded uses. It is written to settings as strings
     * under USE_COUNT_KEY.
     */
    private Map<String, Integer> useCounts = new HashMap<>();

    private Logger logger = LoggerFactory.getLogger(PresetManager.class.getName());

    /**
     * Evaluated once at construction. Windows needs the lanteno.oem.id system property to match,
     * ignoring case. macOS needs 10.8 or later and the Apple encoder reporting ProRes 422 HQ
     * support. Linux is always true.
     */
    private final boolean proResSupported = (Platform.isWindows() && "lanteno".equalsIgnoreCase(System.getProperty("lanteno.oem.id"))) || (Platform.isMac() &&
            Platform.isOsVersionAtLeast("10.8") && AppleVideoEncoder.supports(FourCC.of(ProResProfile.PRORES_422_HQ.getFourCC()))) ||
            Platform.isLinux();

    /**
     * Boolean.getBoolean returns true only when the system property exists and equals true,
     * ignoring case. When set, createProResPresets uses the FFmpeg ProRes encoder even on macOS
     * and Windows, and the ProRes presets are offered even if proResSupported is false.
     */
    private final boolean useFFmpegProRes = Boolean.getBoolean("lanteno.useFFmpegProRes");

    /**
     * Name of the custom category and of the sub-folder of presetsFolder that holds saved custom
     * preset XML files.
     */
    public static final String CUSTOM_CATEGORY = "custom";

    @Nonnull
    private final ListenerList<Void> changeNotifier = new ListenerList<>();

    @Inject
    private AppStore featureSwitches;
    @Inject
    private AppStorage environment;
    @Inject
    private Transcoder encoderSupport;
    /**
     * Set in run and created if missing. The custom and transient sub-folders below it hold the
     * preset XML files, named by encodePresetName.
     */
    private Folder presetsFolder;
    private Folder customFolder;
    private Folder transientFolder;

    /**
     * Created in createDefaultCategories even when loading custom presets fails. savePreset,
     * deleteCustomPreset and the getters assume run has set it.
     */
    private SettingGroup customCategory;

    @Inject
    private CustomConfigLoader settingsProvider;

    /**
     * Maximum length of the recent list, applied after each insertion in recordPresetUse.
     * loadRecentPresets does not apply it again.
     */
    private static final int RECENT_LIMIT = 15;
    private static final String RECENT_PRESETS_KEY = "recentTranscodingPresets";
    private static final String USE_COUNT_KEY = "transcodingPresetUseCount";

    private String duplicateNameFormat() {
        // Format handed to TextUtils.makeUnique when a name is taken. Its parenthesised tail has
        // the same shape as the suffix that duplicateSuffixPattern strips first, so repeated
        // copies don't stack suffixes.
        return "{0} ({1})";
    }

    // matches names ending in a counter suffix like " (2)"
    private Pattern duplicateSuffixPattern() {
        // group(1) is the whole suffix including its leading space, and group(2) is the digits.
        // For Interview (3), group(1) is " (3)" and stripping it leaves Interview. The pattern is
        // compiled anew on each call.
        return Pattern.compile(".*( \\((\\d+)\\)?)");
    }

    @PostConstruct
    @Override
    public void run() {
        // The defaults are put as transient values before anything below reads them.
        // createDefaultCategories, loadCustomPresets and addPresetsToCategory all consult these
        // keys, so this must come first.
        DataStore presetSettings = settingsProvider.getSettings().namespace(TRANSCODING_NAMESPACE).namespace(PRESETS_NAMESPACE);
        presetSettings.putTransientBoolean(DEFAULT_ADD_KEY, true);
        presetSettings.putTransientBoolean(ADD_CENTRAL_CUSTOM_KEY, false);
        presetSettings.putTransientBoolean(ADD_LOCAL_CUSTOM_KEY, true);
        presetSettings.putTransientStringArray(ADD_KEY, new String[0]);
        presetSettings.putTransientInt(MAX_PRESETS_FOR_FLAT_MENU_KEY, 15);
        // The folders must exist before createDefaultCategories, because loadCustomPresets lists
        // customFolder, and later saves resolve files directly inside the custom and transient
        // folders.
        presetsFolder = environment.getSystemAppStorage().getRoot().resolveFolder("transcoding-presets");
        if (!presetsFolder.exists()) {
            presetsFolder.create();
        }
        customFolder = presetsFolder.resolveFolder(CUSTOM_CATEGORY);
        if (!customFolder.exists()) {
            customFolder.create();
        }
        transientFolder = presetsFolder.resolveFolder("transient");
        if (!transientFolder.exists()) {
            transientFolder.create();
        }
        // Custom presets are registered while the categories are built. The loop then registers
        // the built-ins, so a built-in preset with the same name as a custom one replaces it in
        // presetsByName.
        createDefaultCategories();
        for (SettingGroup category : categories) {
            registerCategoryPresets(category);
        }
        // Transient presets register last. One whose name is already taken is logged as an error
        // and then replaces the earlier entry.
        if (presetSettings.getBoolean(DEFAULT_ADD_KEY)) {
            loadTransientPresets();
        }
        // Counts must be loaded before loadMostUsedPresets reads them. The recent and most-used
        // lists resolve names through getPreset, so both can only follow all registration.
        loadUseCounts();
        loadRecentPresets();
        loadMostUsedPresets();

        // The tree text is built only when debug logging is on, because it walks every category.
        // The custom category is not in categories and so does not appear.
        if (logger.isDebugEnabled()) {
            StringBuilder categoryTree = new StringBuilder();
            for (SettingGroup category : getCategories()) {
                appendCategoryTree(category, categoryTree);
            }
            logger.debug("Starting with Presets:" + LineSeparators.lineSeparator() + categoryTree);
        }
    }

    @SuppressWarnings("JavaDoc")
    public void addChangeListener(ChangeListener2<Void> listener) {
        // Listeners are kept in changeNotifier until removed and are later fired with null
        // arguments.
        changeNotifier.add(listener);
    }

    @SuppressWarnings("JavaDoc")
    public void removeChangeListener(ChangeListener2<Void> listener) {
        changeNotifier.remove(listener);
    }

    /**
     * Depth-first: the category name with a colon, then its own preset names one per line, then
     * each sub-category in the same form. Depth is not indented, so nesting is not visible in the
     * output.
     */
    private void appendCategoryTree(SettingGroup category, StringBuilder target) {
        target.append(category.getName());
        target.append(":");
        target.append(LineSeparators.lineSeparator());
        for (Preset e : category.getProperties()) {
            target.append(e.getName()).append(LineSeparators.lineSeparator());
        }
        for (SettingGroup subcat : category.getChildren()) {
            appendCategoryTree(subcat, target);
        }
    }

    private void loadTransientPresets() {
        // Starts from an empty map, so it ends up holding only the presets read in this pass.
        transientPresetsByName.clear();
        for (Preset transientPreset : readTransientPresets()) {
            if (presetsByName.containsKey(transientPreset.getName())) {
                logger.error("overwriting preset " + transientPreset.getName() + " with transient preset of the same name");
            }
            // registerPreset catches its own failures. A transient preset that fails the encoder
            // check is therefore logged there and still put into transientPresetsByName, although
            // it is absent from presetsByName. This catch handles anything else thrown in the
            // block.
            try {
                registerPreset(transientPreset);
                transientPresetsByName.put(transientPreset.getName(), transientPreset);
            } catch (Exception e) {
                logger.warn("Ignoring invalid transient preset: " + e.getMessage());
            }
        }
    }

    /**
     * Recursive, so presets in nested sub-categories are registered too. A preset shared by two
     * categories is put once per category, each time as the same object.
     */
    private void registerCategoryPresets(SettingGroup category) {
        for (Preset preset : category.getProperties()) {
            registerPreset(preset);
        }
        for (SettingGroup subcategory : category.getChildren()) {
            registerCategoryPresets(subcategory);
        }
    }

    /**
     * The muxer must be in encoderSupport.getMuxers() and may not be null. The video and audio
     * encoders may be null, but any value that is set must be listed. Each failed check throws
     * IllegalStateException with a message naming the preset.
     */
    private void checkEncodersSupported(Preset preset) {
        final MediaOption muxer = preset.muxer().getValue();
        checkState(encoderSupport.getMuxers().contains(muxer), "Unsupported muxer " + muxer + " used in preset " + preset.getName());

        final VideoEncoder videoEncoder = preset.videoEncoder().getValue();
        checkState(videoEncoder == null || encoderSupport.getVideoEncoders().contains(videoEncoder), "Unsupported video encoder " + videoEncoder +
                " used in preset: " + preset.getName());

        final AudioStream audioEncoder = preset.audioEncoder().getValue();
        checkState(audioEncoder == null || encoderSupport.getAudioEncoders().contains(audioEncoder), "Unsupported audio encoder " +
                audioEncoder + " used in preset: " + preset.getName() + ", ignoring");
    }

    /**
     * A preset that fails the check is logged and left out of presetsByName, but the caller still
     * holds it and may add it to a category or list. Without the EXPERIMENTAL switch, encoder
     * fields that already have a value are locked with setEditable(false), while null encoders
     * stay editable.
     */
    private void registerPreset(Preset preset) {
        try {
            logger.debug("Registering " + preset.getName());
            checkEncodersSupported(preset);
            presetsByName.put(preset.getName(), preset);
            if (!featureSwitches.isEnabled(ExperimentalFeature.EXPERIMENTAL)) {
                if (preset.videoEncoder().getValue() != null) {
                    preset.videoEncoder().setEditable(false);
                }
                if (preset.audioEncoder().getValue() != null) {
                    preset.audioEncoder().setEditable(false);
                }
            }
        } catch (Exception e) {
            logger.warn("Ignoring invalid preset: " + e.getMessage(), e);
        }
    }

    @SneakyThrows
    private List<Preset> loadCustomPresets() {
        PresetXmlMapper presetXmlMapper = new PresetXmlMapper();
        List<Preset> presets = new ArrayList<>();

        final DataStore presetSettings = settingsProvider.getSettings().namespace(TRANSCODING_NAMESPACE).namespace(PRESETS_NAMESPACE);
        if (presetSettings.getBoolean(ADD_LOCAL_CUSTOM_KEY)) {
            // The listing is closed by try-with-resources. Each file is parsed and registered on
            // its own, so a broken file is logged and skipped without stopping the others.
            try (Listing<RegularFile> f = customFolder.filterFiles(FsFilters.named(XML_EXTENSION))) {
                for (RegularFile xmlFile : f) {
                    try {
                        final Element element = XmlDocuments.parseFile(xmlFile,
                                "UTF-8", false).getRootElement();
                        Preset preset = presetXmlMapper.fromElement(element);
                        // Registered here, before any category exists, so custom presets are found
                        // by getPreset even though customCategory is outside categories.
                        registerPreset(preset);
                        presets.add(preset);
                    } catch (ImportException ie) {
                        logger.warn("Failed to read custom preset: {}", ie.getMessage());
                    } catch (Exception e) {
                        logger.warn("Ignoring invalid custom preset {}", e.getMessage());
                    }
                }
            }
        }

        // Central elements have no catch per element. If fromElement throws, the whole method
        // ends, createDefaultCategories logs the error, and customCategory receives none of the
        // presets collected so far, although those already registered stay in presetsByName.
        if (presetSettings.getBoolean(ADD_CENTRAL_CUSTOM_KEY)) {
            Element presetsRoot = settingsProvider.getElement("transcoding-presets");
            if (presetsRoot != null) {
                for (Element presetXml : presetsRoot.getChildren("transcoding-preset")) {
                    Preset preset = presetXmlMapper.fromElement(presetXml);
                    registerPreset(preset);
                    presets.add(preset);
                }
            }
        }
        return presets;
    }

    @SneakyThrows
    private List<Preset> readTransientPresets() {
        final PresetXmlMapper presetXmlMapper = new PresetXmlMapper();
        final List<Preset> presets = new ArrayList<>();

        try (Listing<RegularFile> f = transientFolder.filterFiles(FsFilters.named(XML_EXTENSION))) {
            for (RegularFile xmlFile : f) {
                try {
                    presets.add(presetXmlMapper.fromElement(XmlDocuments.parseFile(xmlFile, "UTF-8", false)
                            .getRootElement()));
                } catch (ImportException | JDOMException ie) {
                    logger.warn("Failed to read transient preset: {}", ie.getMessage());
                }
            }
        }
        return presets;
    }

    /**
     * Builds the custom category and all built-in categories. Every built-in preset passes
     * addPresetsToCategory, which drops experimental presets unless EXPERIMENTAL is on and applies
     * the defaultAdd filter. The order of the addAll call fixes the order that getCategories
     * returns.
     */
    private void createDefaultCategories() {
        SettingGroup editCategory = new SettingGroup(null, "editing");
        SettingGroup dnxhdCategory = new SettingGroup(null, "dnxhd");
        SettingGroup dnxhrCategory = new SettingGroup(null, "dnxhr");
        SettingGroup compCategory = new SettingGroup(null, "compositing");
        SettingGroup webCategory = new SettingGroup(null, "web");
        SettingGroup expCategory = new SettingGroup(null, "distribution");
        SettingGroup devCategory = new SettingGroup(null, "devices");
        SettingGroup arcCategory = new SettingGroup(null, "archiving");
        SettingGroup audCategory = new SettingGroup(null, "audio");
        SettingGroup cavCategory = new SettingGroup(null, "rewrap");
        SettingGroup miscategory = new SettingGroup(null, "misc");
        SettingGroup expriments = new SettingGroup(null, "experimental");

        // Created before loading, so getCustomCategory and savePreset have a category to use even
        // when loading throws and the category stays empty.
        customCategory = new SettingGroup(null, CUSTOM_CATEGORY);
        try {
            List<Preset> custom = loadCustomPresets();
            customCategory.addProperties(custom.toArray(new Preset[0]));
        } catch (Exception e) {
            logger.error("Error reading custom presets", e);
        }

        // Add available categories
        categories.addAll(Arrays.asList(
                editCategory, dnxhdCategory, dnxhrCategory, compCategory, expCategory, webCategory,
                devCategory, arcCategory, audCategory, cavCategory, miscategory, expriments
        ));

        addPresets(compCategory, createPngPreset());

        List<Preset> ffv1Presets = createFfv1Presets();
        addPresetsToCategory(arcCategory, ffv1Presets);

        List<Preset> distroPresets = createRawMpegPresets();
        addPresetsToCategory(expCategory, distroPresets);


        // Stays null off macOS. Both uses below sit behind the same Platform.isMac() check, so it
        // is never passed on as null.
        List<Preset> hevcPresets = null;
        if (Platform.isMac()) {
            hevcPresets = createHevcPresets();
            addPresetsToCategory(expCategory, hevcPresets);
        }

        Preset flashVideo = createFlvPreset();
        addPresets(expCategory, flashVideo);

        Preset wmvPreset = createWmvPresets();
        addPresets(expCategory, wmvPreset);

        // The same Preset objects are added to both distribution and web, so an edit to one shows
        // in both categories. These presets are also registered twice under one name, both times
        // as the same object.
        addPresetsToCategory(webCategory, distroPresets);
        if (Platform.isMac()) {
            addPresetsToCategory(webCategory, hevcPresets);
        }
        addPresets(webCategory, flashVideo);

        List<Preset> webmPresets = createWebmPresets();
        addPresetsToCategory(webCategory, webmPresets);

        // On macOS, createRawMpegPresets uses the Apple encoder, so OpenH264 appears only as this
        // 1080p preset. createOpenH264Preset marks it experimental on macOS, so it needs the
        // EXPERIMENTAL switch.
        if (Platform.isMac()) {
            addPresets(expriments, createOpenH264Preset("H.264 (openh264) 1080p", ContainerFormats.movFormat, H264Profile.high, H264Level.L4_1,
                    10000000, 48000, 192000, Resolution.FULL_HD, AspectRatioOption.PHYSICAL, true));
        }

        // Yields two presets, one per x264 speed setting. Both are experimental and need the
        // EXPERIMENTAL switch to be listed.
        addPresets(expriments, createX264SpeedPresets("H.264 (x264) 1080p", ContainerFormats.movFormat, H264Profile.high, H264Level.L4_1,
                10000000, 48000, 192000, Resolution.FULL_HD, AspectRatioOption.PHYSICAL, true));

        // cavPreset passes both video and audio through. Its copy keeps video passthrough, turns
        // audio passthrough off, encodes audio with pcm24LeAudioCodec, and goes into the editing
        // category instead of rewrap.
        Preset cavPreset = createContainerPreset("Rewrap to Mov", ContainerFormats.movFormat, MediaType.VIDEO, MediaType.AUDIO);
        Preset cavPresetTest = cavPreset.copy();
        cavPresetTest.setName("Rewrap for editing");
        cavPresetTest.audioPassthrough().setValue(Boolean.valueOf(false));
        cavPresetTest.audioEncoder().setValue(CodecRegistry.pcm24LeAudioCodec);
        // No media types are passed, so createContainerPreset leaves the preset's default media
        // types. It is also marked experimental.
        Preset cavPreset2 = createContainerPreset("Rewrap to MP4",
                ContainerFormats.mp4Format);
        cavPreset2.setExperimental(true);
        addPresets(cavCategory, cavPreset, cavPreset2);

        // MXF rewrap exists only with the MXF_CREATION switch. The same switch adds MXF to the
        // muxer choices of the ProRes, XDCAM, DNxHD and DNxHR presets.
        if (featureSwitches.isEnabled(ExperimentalFeature.MXF_CREATION)) {
            Preset cavPreset3 = createContainerPreset("Rewrap to MXF",
                    ContainerFormats.mxfFormat);
            addPresets(cavCategory, cavPreset3);
        }

        final Preset audioCavPreset = createAudioOnlyPreset("PCM in Mov", CodecRegistry.pcm24LeAudioCodec,
                ContainerFormats.movFormat);
        addPresetsToCategory(audCategory, createWavPresets());
        addPresets(audCategory, audioCavPreset);

        // ProRes is offered when the platform test in proResSupported passes or the FFmpeg
        // override is set. createProResPresets then picks the encoder and muxer.
        if (proResSupported || useFFmpegProRes) {
            addPresetsToCategory(editCategory, createProResPresets());
        }

        List<Preset> xdcamPresets = createXdcamPresets();
        addPresetsToCategory(editCategory, xdcamPresets);

        Preset mpeg4Preset = createMpeg4Preset();
        addPresets(editCategory, mpeg4Preset);
        Preset photoJpegPreset = createPhotoJpegPreset();
        addPresets(editCategory, photoJpegPreset);
        Preset v210Preset = createV210Preset();
        addPresets(editCategory, v210Preset);
        List<Preset> cineformPresets = createCineFormPresetsList();
        addPresetsToCategory(editCategory, cineformPresets);

        addPresets(editCategory, cavPresetTest);

        // Without the DNXHD switch both categories stay empty but remain in categories.
        if (featureSwitches.isEnabled(ExperimentalFeature.DNXHD)) {
            final List<Preset> dnxhdPresets = createDnxhdPresets();
            addPresetsToCategory(dnxhdCategory, dnxhdPresets);
            addPresetsToCategory(dnxhrCategory, createDnxhrPresets());
        }
    }

    /**
     * Bitrates fall with size: 120000000 for 8K UHD, 35000000 for 4K UHD, 16000000 for 1080p and
     * 4000000 for 720p, with 7000000 for the like-source HEVC entry. The two UHD sizes use
     * MAIN10_PROFILE and the others MAIN_PROFILE. No level is passed.
     */
    private List<Preset> createHevcPresets() {
        List<Preset> presets = new ArrayList<>();
        presets.add(createHevcPreset("HEVC", ContainerFormats.movFormat, VideoProfile.MAIN_PROFILE, null, 7000000, 48000,
                192000, null, AspectRatioOption.PHYSICAL, true));
        presets.add(createHevcPreset("HEVC 8K UHD", ContainerFormats.movFormat, VideoProfile.MAIN10_PROFILE, null, 120000000, 48000,
                192000, Resolution.UHD_8K, AspectRatioOption.PHYSICAL, true));
        presets.add(createHevcPreset("HEVC 4K UHD", ContainerFormats.movFormat, VideoProfile.MAIN10_PROFILE, null, 35000000, 48000,
                192000, Resolution.UHD_4K, AspectRatioOption.PHYSICAL, true));
        presets.add(createHevcPreset("HEVC 1080p", ContainerFormats.movFormat, VideoProfile.MAIN_PROFILE, null, 16000000, 48000,
                192000, Resolution.FULL_HD, AspectRatioOption.PHYSICAL, true));
        presets.add(createHevcPreset("HEVC 720p", ContainerFormats.movFormat, VideoProfile.MAIN_PROFILE, null, 4000000, 48000,
                192000, Resolution.HD_720, AspectRatioOption.PHYSICAL, true));
        return presets;
    }

    /**
     * Both branches build the same four names and bitrates, so a stored name such as H.264 720p
     * resolves on any platform. Only the encoder differs: Apple's H.264 encoder on macOS, and
     * OpenH264 elsewhere, where those presets are not experimental. The 480p entry uses
     * Resolution.of(854, 480).
     */
    private List<Preset> createRawMpegPresets() {
        List<Preset> presets;
        if (Platform.isMac()) {
            presets = Arrays.asList(
                    createH264Preset("H.264", ContainerFormats.movFormat,
                            (H264Profile) null, (H264Level) null, 10000000, 48000, 192000,
                            (Resolution) null, AspectRatioOption.PHYSICAL, true),
                    createH264Preset("H.264 1080p", ContainerFormats.movFormat,
                            (H264Profile) null, (H264Level) null, 10000000, 48000, 192000,
                            Resolution.FULL_HD, AspectRatioOption.PHYSICAL, true),
                    createH264Preset("H.264 720p", ContainerFormats.movFormat,
                            (H264Profile) null, (H264Level) null, 8000000, 48000, 192000,
                            Resolution.HD_720, AspectRatioOption.PHYSICAL, true),
                    createH264Preset("H.264 480p", ContainerFormats.movFormat,
                            (H264Profile) null, (H264Level) null, 4000000, 48000, 192000,
                            Resolution.of(854, 480), AspectRatioOption.PHYSICAL, true));
        } else {
            presets = Arrays.asList(
                    createOpenH264Preset("H.264", ContainerFormats.movFormat,
                            null, null, 10000000, 48000, 192000, null, AspectRatioOption.PHYSICAL, true),
                    createOpenH264Preset("H.264 1080p", ContainerFormats.movFormat,
                            null, null, 10000000, 48000, 192000, Resolution.FULL_HD, AspectRatioOption.PHYSICAL, true),
                    createOpenH264Preset("H.264 720p", ContainerFormats.movFormat,
                            null, null, 8000000, 48000, 192000, Resolution.HD_720, AspectRatioOption.PHYSICAL, true),
                    createOpenH264Preset("H.264 480p", ContainerFormats.movFormat,
                            null, null, 4000000, 48000, 192000, Resolution.of(854, 480), AspectRatioOption.PHYSICAL, true));
        }
        return presets;
    }

    /**
     * Quality mode with quality 90, although a video bitrate of 5000000 is stored too. Audio is
     * MP3 at 128000 with a fixed 44100 sample rate, and size and frame rate follow the source.
     */
    private Preset createFlvPreset() {
        Preset flvPreset = new Preset("Flash Video (FLV)");
        flvPreset.muxer().setValue(ContainerFormats.flvFormat);
        flvPreset.muxer().setEditable(false);
        flvPreset.videoEncoder().setValue(CodecRegistry.flvVideoCodec);
        flvPreset.videoQualityMode().setValue(VideoQualityMode.QUALITY_BASED);
        flvPreset.videoQuality().setValue(Integer.valueOf(90));
        flvPreset.videoBitrate().setValue(Integer.valueOf(5000000));
        flvPreset.audioEncoder().setValue(CodecRegistry.mp3AudioCodec);
        flvPreset.audioBitrate().setValue(Integer.valueOf(128000));
        flvPreset.audioSampleRate().setValue(new SampleRateOption(44100));
        flvPreset.resolution().setValue(ResolutionOption.LIKE_SOURCE);
        flvPreset.frameRate().setValue(FrameRateOption.LIKE_SOURCE);
        return flvPreset;
    }

    /**
     * Experimental, so it is listed only with the EXPERIMENTAL switch. The quality mode is
     * explicitly set to null, the pixel format is RGB24, and audio is passed through.
     */
    private Preset createPngPreset() {
        Preset pngPreset = new Preset("PNG");
        pngPreset.muxer().setValue(ContainerFormats.movFormat);
        pngPreset.muxer().setEditable(false);
        pngPreset.videoEncoder().setValue(CodecRegistry.pngVideoCodec);
        pngPreset.pixelFormat().setValue(PixelFormat.RGB24);
        pngPreset.audioPassthrough().setValue(Boolean.valueOf(true));
        pngPreset.resolution().setValue(ResolutionOption.LIKE_SOURCE);
        pngPreset.frameRate().setValue(FrameRateOption.LIKE_SOURCE);
        pngPreset.videoQualityMode().setValue((VideoQualityMode) null);
        pngPreset.setExperimental(true);
        return pngPreset;
    }

    /**
     * The mov muxer is locked. No size, frame rate or quality option is set here, so those keep
     * the Preset defaults.
     */
    private Preset createV210Preset() {
        Preset v210Preset = new Preset("V210 Uncompressed");
        v210Preset.muxer().setValue(ContainerFormats.movFormat);
        v210Preset.muxer().setEditable(false);
        v210Preset.videoEncoder().setValue(CodecRegistry.v210VideoCodec);
        v210Preset.pixelFormat().setValue(PixelFormat.YUV422P10LE);
        v210Preset.audioEncoder().setValue(CodecRegistry.pcm24LeAudioCodec);
        return v210Preset;
    }

    /**
     * Choice order: the FFmpeg ProRes encoder in mov when the override flag is set or on Linux,
     * then AVFoundation on macOS, then ProResExportSession on Windows. Any other platform gets an
     * empty list. Every preset built here receives the same muxers list, and the muxer is editable
     * only when MXF was added.
     */
    private List<Preset> createProResPresets() {
        VideoEncoder enc;
        MuxerOption muxer;
        ArrayList<MuxerOption> muxers = Lists.newArrayList();
        if (useFFmpegProRes || Platform.isLinux()) {
            enc = CodecRegistry.proresVideoCodec;
            muxer = new MuxerOption(ContainerFormats.movFormat);
        } else if (Platform.isMac()) {
            muxer = new MuxerOption(AVFoundationMuxer.MUXER_TYPE);
            enc = AppleCodecs.proResEncoder;
        } else if (Platform.isWindows()) {
            muxer = new MuxerOption(ProResExportSession.CODEC_FORMAT);
            enc = ProResEncoderCodec.codecDescriptor;
        } else {
            return Collections.emptyList();
        }
        muxers.add(muxer);
        if (featureSwitches.isEnabled(ExperimentalFeature.MXF_CREATION)) {
            muxers.add(new MuxerOption(ContainerFormats.mxfFormat));
        }

        Preset[] presets = new Preset[]{
                createProResProfilePreset(ProResProfile.PRORES_422_HQ, muxers, enc),
                createProResProfilePreset(ProResProfile.PRORES_422, muxers, enc),
                createProResProfilePreset(ProResProfile.PRORES_422_LT, muxers, enc),
                createProResProfilePreset(ProResProfile.PRORES_422_PROXY, muxers, enc),
                createProResProfilePreset(ProResProfile.PRORES_4444, muxers, enc)};
        List<Preset> presetList = new ArrayList<>(Arrays.asList(presets));

        // 4444 XQ is added on Windows only, after the five profiles every platform gets.
        if (Platform.isWindows()) {
            presetList.add(createProResProfilePreset(ProResProfile.PRORES_4444_XQ, muxers, enc));
        }
        return presetList;
    }

    /**
     * The muxer and both encoders are locked. Video is quality based at like-source size, and
     * audio is set to 192000 with a like-source sample rate.
     */
    private Preset createWmvPresets() {
        Preset wmvPreset = new Preset("WMV HQ");
        wmvPreset.muxer().setValue(ContainerFormats.asfFormat);
        wmvPreset.muxer().setEditable(false);
        wmvPreset.videoEncoder().setValue(CodecRegistry.wmv2VideoCodec);
        wmvPreset.videoEncoder().setEditable(false);
        wmvPreset.resolution().setValue(ResolutionOption.LIKE_SOURCE);
        wmvPreset.videoQualityMode().setValue(VideoQualityMode.QUALITY_BASED);
        wmvPreset.audioEncoder().setValue(CodecRegistry.wma2AudioCodec);
        wmvPreset.audioEncoder().setEditable(false);
        wmvPreset.audioBitrate().setValue(Integer.valueOf(192000));
        wmvPreset.audioSampleRate().setValue(SampleRateOption.LIKE_SOURCE);
        return wmvPreset;
    }

    /**
     * Besides WAV, this builds the AIFF, Ogg, M4A, MP3 and MP2 presets. Uncompressed entries come
     * from createAudioOnlyPreset with no bitrate. M4A entries offer an mp4 muxer option carrying
     * m4a. Ogg Vorbis comes from createCompressedAudioPreset and is experimental.
     */
    private List<Preset> createWavPresets() {
        return Arrays.asList(
                createAudioOnlyPreset("Wav 16bit", CodecRegistry.pcm16LeAudioCodec, ContainerFormats.wavFormat),
                createAudioOnlyPreset("Wav 24bit", CodecRegistry.pcm24LeAudioCodec, ContainerFormats.wavFormat),
                createAudioOnlyPreset("Wav 32bit", CodecRegistry.pcm32LeAudioCodec, ContainerFormats.wavFormat),
                createAudioOnlyPreset("AIFF 16bit", CodecRegistry.pcm16LeAudioCodec, ContainerFormats.aiffFormat),
                createAudioOnlyPreset("AIFF 32bit", CodecRegistry.pcm32BeAudioCodec, ContainerFormats.aiffFormat),
                createCompressedAudioPreset("Ogg Vorbis", CodecRegistry.vorbisAudioCodec, 110000, ContainerFormats.oggFormat),
                createAudioPresetWithFormats("M4A 128kbps", CodecRegistry.aacAudioCodec, 128000, ContainerFormats.mp4Format,
                        Collections.singletonList(new MuxerOption(ContainerFormats.mp4Format, "m4a"))),
                createAudioPresetWithFormats("M4A 192kbps", CodecRegistry.aacAudioCodec, 192000, ContainerFormats.mp4Format,
                        Collections.singletonList(new MuxerOption(ContainerFormats.mp4Format, "m4a"))),
                createAudioPresetWithFormats("M4A 256kbps", CodecRegistry.aacAudioCodec, 256000, ContainerFormats.mp4Format,
                        Collections.singletonList(new MuxerOption(ContainerFormats.mp4Format, "m4a"))),
                createAudioPreset("MP3 128kbps", CodecRegistry.mp3AudioCodec, 128000, ContainerFormats.mp3Format),
                createAudioPreset("MP3 256kbps", CodecRegistry.mp3AudioCodec, 256000, ContainerFormats.mp3Format),
                createAudioPreset("MP2 256kbps", CodecRegistry.mp2AudioCodec, 256000, ContainerFormats.mp2Format),
                createAudioPreset("MP2 384kbps", CodecRegistry.mp2AudioCodec, 384000, ContainerFormats.mp2Format)
        );
    }

    /**
     * Quality mode at 100 with like-source size and frame rate, and PCM audio at 48000. The muxer
     * starts at mov, with mov, mp4, avi and matroska offered as options.
     */
    private Preset createMpeg4Preset() {
        Preset vcodecMpeg4Preset = new Preset("MPEG4");
        vcodecMpeg4Preset.muxer().setValue(ContainerFormats.movFormat);
        vcodecMpeg4Preset.videoEncoder().setValue(CodecRegistry.mpeg4VideoCodec);
        vcodecMpeg4Preset.audioEncoder().setValue(CodecRegistry.pcm24LeAudioCodec);
        vcodecMpeg4Preset.audioSampleRate().setValue(new SampleRateOption(48000));

        vcodecMpeg4Preset.resolution()
                .setValue(ResolutionOption.LIKE_SOURCE);
        vcodecMpeg4Preset.frameRate()
                .setValue(FrameRateOption.LIKE_SOURCE);

        vcodecMpeg4Preset.videoQualityMode().setValue(VideoQualityMode.QUALITY_BASED);
        vcodecMpeg4Preset.videoQuality().setValue(Integer.valueOf(100));
        // Allow for multiple format export
        vcodecMpeg4Preset.setMuxerOptions(Lists.newArrayList(
                new MuxerOption(ContainerFormats.movFormat),
                new MuxerOption(ContainerFormats.mp4Format),
                new MuxerOption(ContainerFormats.aviFormat),
                new MuxerOption(ContainerFormats.matroskaFormat)
        ));
        return vcodecMpeg4Preset;
    }

    /**
     * Built the same way as the MPEG4 preset, with the mjpeg encoder and YUV444P pixel format, and
     * the same four muxer options.
     */
    private Preset createPhotoJpegPreset() {
        Preset vcodecPhotoJpegPreset = new Preset("Photo JPEG");
        vcodecPhotoJpegPreset.muxer().setValue(ContainerFormats.movFormat);
        vcodecPhotoJpegPreset.videoEncoder().setValue(CodecRegistry.mjpegVideoCodec);
        vcodecPhotoJpegPreset.pixelFormat().setValue(PixelFormat.YUV444P);
        vcodecPhotoJpegPreset.audioEncoder().setValue(CodecRegistry.pcm24LeAudioCodec);
        vcodecPhotoJpegPreset.audioSampleRate().setValue(new SampleRateOption(48000));

        vcodecPhotoJpegPreset.resolution().setValue(ResolutionOption.LIKE_SOURCE);
        vcodecPhotoJpegPreset.frameRate().setValue(FrameRateOption.LIKE_SOURCE);

        vcodecPhotoJpegPreset.videoQualityMode().setValue(VideoQualityMode.QUALITY_BASED);
        vcodecPhotoJpegPreset.videoQuality().setValue(Integer.valueOf(100));
        // Allow for multiple format export
        vcodecPhotoJpegPreset.setMuxerOptions(Lists.newArrayList(
                new MuxerOption(ContainerFormats.movFormat),
                new MuxerOption(ContainerFormats.mp4Format),
                new MuxerOption(ContainerFormats.aviFormat),
                new MuxerOption(ContainerFormats.matroskaFormat)
        ));
        return vcodecPhotoJpegPreset;
    }

    /**
     * Five experimental presets that differ only in pixel format, offered in matroska or avi. No
     * muxer value is set here, and scan type follows the source.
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

    private List<Preset> createCineFormPresetsList() {
        return Arrays.asList(
                createCineFormPreset("CineForm 4:2:2, 10bit",
                        PixelFormat.YUV422P10LE));
    }

    /**
     * Eight HD422 presets, all on the PIPELINE engine and all sharing one muxer list. MXF joins
     * mov as a choice when MXF_CREATION is on.
     */
    private List<Preset> createXdcamPresets() {
        List<MuxerOption> muxers = Lists.newArrayList(new MuxerOption(ContainerFormats.movFormat));
        if (featureSwitches.isEnabled(ExperimentalFeature.MXF_CREATION)) {
            muxers.add(new MuxerOption(ContainerFormats.mxfFormat));
        }
        List<Preset> allXdcam = Arrays.asList(
                createXdcamPreset(XdcamPreset.XDCAM_HD422_1080p25_CBR, EncoderEngine.PIPELINE, muxers),
                createXdcamPreset(XdcamPreset.XDCAM_HD422_1080p30_CBR, EncoderEngine.PIPELINE, muxers),
                createXdcamPreset(XdcamPreset.XDCAM_HD422_1080p24_CBR, EncoderEngine.PIPELINE, muxers),
                createXdcamPreset(XdcamPreset.XDCAM_HD422_1080i50_CBR, EncoderEngine.PIPELINE, muxers),
                createXdcamPreset(XdcamPreset.XDCAM_HD422_1080i60_CBR, EncoderEngine.PIPELINE, muxers),
                createXdcamPreset(XdcamPreset.XDCAM_HD422_720p25_CBR, EncoderEngine.PIPELINE, muxers),
                createXdcamPreset(XdcamPreset.XDCAM_HD422_720p50_CBR, EncoderEngine.PIPELINE, muxers),
                createXdcamPreset(XdcamPreset.XDCAM_HD422_720p24_CBR, EncoderEngine.PIPELINE, muxers)
        );

        return allXdcam;
    }

    /**
     * Each row becomes one preset through createDnxhdPreset with ResolutionOption.HD_1080. The
     * first column is multiplied by 1000000, so 175 becomes 175000000, and the largest value, 440,
     * gives 440000000, well inside int range. Rows are grouped by frame rate and scan type, each
     * group with one YUV422P10LE entry first.
     */
    private List<Preset> createDnxhdPresets() {
        ArrayList<MuxerOption> muxers = Lists.newArrayList(new MuxerOption(ContainerFormats.movFormat));
        if (featureSwitches.isEnabled(ExperimentalFeature.MXF_CREATION)) {
            muxers.add(new MuxerOption(ContainerFormats.mxfFormat));
        }
        // rows: bitrate in Mbit/s, pixel format, frame rate, scan type
        return Lists.<Object[]>newArrayList(
                new Object[]{175, PixelFormat.YUV422P10LE, FrameRateOption.NTSC_FILM, ScanTypeOption.PROGRESSIVE},
                new Object[]{175, PixelFormat.YUV422P, FrameRateOption.NTSC_FILM, ScanTypeOption.PROGRESSIVE},
                new Object[]{115, PixelFormat.YUV422P, FrameRateOption.NTSC_FILM, ScanTypeOption.PROGRESSIVE},
                new Object[]{36, PixelFormat.YUV422P, FrameRateOption.NTSC_FILM, ScanTypeOption.PROGRESSIVE},

                new Object[]{185, PixelFormat.YUV422P10LE, FrameRateOption.PAL, ScanTypeOption.PROGRESSIVE},
                new Object[]{185, PixelFormat.YUV422P, FrameRateOption.PAL, ScanTypeOption.PROGRESSIVE},
                new Object[]{120, PixelFormat.YUV422P, FrameRateOption.PAL, ScanTypeOption.PROGRESSIVE},
                new Object[]{36, PixelFormat.YUV422P, FrameRateOption.PAL, ScanTypeOption.PROGRESSIVE},

                new Object[]{185, PixelFormat.YUV422P10LE, FrameRateOption.PAL, ScanTypeOption.INTERLACED_TOP_FIELD_FIRST},
                new Object[]{185, PixelFormat.YUV422P, FrameRateOption.PAL, ScanTypeOption.INTERLACED_TOP_FIELD_FIRST},
                new Object[]{120, PixelFormat.YUV422P, FrameRateOption.PAL, ScanTypeOption.INTERLACED_TOP_FIELD_FIRST},
                new Object[]{220, PixelFormat.YUV422P10LE, FrameRateOption.NTSC_TV, ScanTypeOption.PROGRESSIVE},
                new Object[]{220, PixelFormat.YUV422P, FrameRateOption.NTSC_TV, ScanTypeOption.PROGRESSIVE},
                new Object[]{145, PixelFormat.YUV422P, FrameRateOption.NTSC_TV, ScanTypeOption.PROGRESSIVE},
                new Object[]{45, PixelFormat.YUV422P, FrameRateOption.NTSC_TV, ScanTypeOption.PROGRESSIVE},

                new Object[]{220, PixelFormat.YUV422P10LE, FrameRateOption.NTSC_TV, ScanTypeOption.INTERLACED_TOP_FIELD_FIRST},
                new Object[]{220, PixelFormat.YUV422P, FrameRateOption.NTSC_TV, ScanTypeOption.INTERLACED_TOP_FIELD_FIRST},
                new Object[]{145, PixelFormat.YUV422P, FrameRateOption.NTSC_TV, ScanTypeOption.INTERLACED_TOP_FIELD_FIRST},

                new Object[]{365, PixelFormat.YUV422P10LE, FrameRateOption.FPS_50, ScanTypeOption.PROGRESSIVE},
                new Object[]{365, PixelFormat.YUV422P, FrameRateOption.FPS_50, ScanTypeOption.PROGRESSIVE},
                new Object[]{240, PixelFormat.YUV422P, FrameRateOption.FPS_50, ScanTypeOption.PROGRESSIVE},
                new Object[]{75, PixelFormat.YUV422P, FrameRateOption.FPS_50, ScanTypeOption.PROGRESSIVE},

                new Object[]{440, PixelFormat.YUV422P10LE, FrameRateOption.NTSC_TV_FPS60, ScanTypeOption.PROGRESSIVE},
                new Object[]{440, PixelFormat.YUV422P, FrameRateOption.NTSC_TV_FPS60, ScanTypeOption.PROGRESSIVE},
                new Object[]{290, PixelFormat.YUV422P, FrameRateOption.NTSC_TV_FPS60, ScanTypeOption.PROGRESSIVE},
                new Object[]{90, PixelFormat.YUV422P, FrameRateOption.NTSC_TV_FPS60, ScanTypeOption.PROGRESSIVE}
        ).stream().distinct().map(p -> createDnxhdPreset((int) p[0] * 1000000, (PixelFormat) p[1],
                ResolutionOption.HD_1080, (FrameRateOption) p[2], (ScanTypeOption)
                        p[3], muxers)).collect(Collectors.toList());
    }

    /**
     * resolve(null) must give a value, because presets are built without a source and the name is
     * made from it. Name: resolved height, p or i, the frame rate scaled by 1.0 for progressive or
     * 2.0 for interlaced (%.2f for NON_INTEGER_RATES, else %.0f), then the bitrate, plus x for 10
     * average bits per pixel. Example: 175000000 / 1000000 = 175.
     */
    private Preset createDnxhdPreset(int rateInBits, PixelFormat codecPixelFormat, ResolutionOption sizeOption,
                                     FrameRateOption frameRateOption, ScanTypeOption scanTypeOption,
                                     ArrayList<MuxerOption> muxers) {
        checkNotNull(sizeOption.resolve(null), "sizeOption in DNxHD preset should not return null");
        checkNotNull(frameRateOption.resolve(null), "frameRateOption in DNxHD preset should not return null");
        checkNotNull(scanTypeOption.getScanType(), "scanTypeOption in DNxHD preset should not return null");
        boolean progressive = ScanType.PROGRESSIVE.equals(scanTypeOption.getScanType());
        FrameRate frameRate = frameRateOption.resolve(null);
        String presetName = "DNxHD " + sizeOption.resolve(null).getHeight() + (progressive ? "p" : "i") + "/" +
                (FrameRate.NON_INTEGER_RATES.contains(frameRate) ? String.format("%.2f",
                        frameRate.scale(progressive ? 1.0 : 2.0))
                        : String.format("%.0f", frameRate.scale(progressive ? 1.0 : 2.0))) + " " +
                rateInBits / 1000000 +
                (codecPixelFormat.getAverageBitsPerPixel() == 10 ? "x" : "");

        // Almost every field is locked, so each preset stays one fixed combination. The muxer is
        // editable only when more than one muxer option exists, which means MXF_CREATION is on.
        Preset dnxhdPreset = new Preset(presetName);
        dnxhdPreset.videoEncoder().setValue(CodecRegistry.dnxhdVideoCodec);
        dnxhdPreset.videoEncoder().setEditable(false);
        dnxhdPreset.audioEncoder().setValue(CodecRegistry.pcm24LeAudioCodec);
        dnxhdPreset.audioEncoder().setEditable(false);
        dnxhdPreset.pixelFormat().setValue(codecPixelFormat);
        dnxhdPreset.pixelFormat().setEditable(false);

        dnxhdPreset.resolution().setValue(sizeOption);
        dnxhdPreset.resolution().setEditable(false);
        dnxhdPreset.frameRate().setValue(frameRateOption);
        dnxhdPreset.frameRate().setEditable(false);
        dnxhdPreset.scanType().setValue(scanTypeOption);
        dnxhdPreset.scanType().setEditable(false);

        dnxhdPreset.videoQualityMode().setValue(VideoQualityMode.BITRATE_BASED);
        dnxhdPreset.videoQualityMode().setEditable(false);
        dnxhdPreset.videoBitrate().setValue(Integer.valueOf(rateInBits));
        dnxhdPreset.videoBitrate().setEditable(false);
        dnxhdPreset.pixelAspectRatio().setEditable(false);
        dnxhdPreset.aspectRatio().setEditable(false);
        dnxhdPreset.setMuxerOptions(muxers);
        dnxhdPreset.muxer().setEditable(muxers.size() > 1);
        return dnxhdPreset;
    }

    /**
     * The cross product of 3 profiles, 2 sizes and 5 frame-rate options gives 3 × 2 × 5 = 30
     * presets, ordered by profile, then size, then rate. Every preset shares the one muxers list.
     */
    private List<Preset> createDnxhrPresets() {
        ArrayList<MuxerOption> muxers = Lists.newArrayList(new MuxerOption(ContainerFormats.movFormat));
        if (featureSwitches.isEnabled(ExperimentalFeature.MXF_CREATION)) {
            muxers.add(new MuxerOption(ContainerFormats.mxfFormat));
        }
        List<DnxProfile> profiles = Lists.newArrayList(DnxProfile.DNXHR_HQ, DnxProfile.DNXHR_HQX,
                DnxProfile.DNXHR_444);
        List<ResolutionOption> resOptions = Lists.newArrayList(ResolutionOption.UHTDV_4K, ResolutionOption.CINEMA_4K);
        List<FrameRateOption> fpsOptions = Lists.newArrayList(
                FrameRateOption.NTSC_FILM,
                FrameRateOption.PAL,
                FrameRateOption.NTSC_TV,
                FrameRateOption.FPS_50,
                FrameRateOption.NTSC_TV_FPS60);
        return profiles.stream().flatMap(p -> resOptions.stream().flatMap(r -> fpsOptions.stream().map(fps ->
                createDnxhrPreset(p, r, fps, muxers)))).collect(Collectors.toList());
    }

    /**
     * Only CINEMA_4K and UHTDV_4K are accepted; any other size throws IllegalStateException, so a
     * new size needs a case here first. Name: profile name, then 4K or UHD, then the rate, with
     * two decimals of floatValue() if it is in NON_INTEGER_RATES and the FrameRate's own string
     * form otherwise.
     */
    private Preset createDnxhrPreset(DnxProfile profile, ResolutionOption sizeOption,
                                     FrameRateOption frameRateOption, ArrayList<MuxerOption> muxers) {

        String sizeName;
        switch (sizeOption) {
            case CINEMA_4K:
                sizeName = "4K";
                break;
            case UHTDV_4K:
                sizeName = "UHD";
                break;
            default:
                throw new IllegalStateException("SizeOption " + sizeOption + " not tested and therefore not supported " +
                        "yet");
        }

        String presetName = profile.getName() + " " + sizeName + " " +
                (FrameRate.NON_INTEGER_RATES.contains(frameRateOption.resolve(null)) ? String.format("%.2f",
                        frameRateOption.resolve(null).floatValue())
                        : (frameRateOption.resolve(null)));

        Preset dnxhdPreset = new Preset(presetName);
        dnxhdPreset.videoEncoder().setValue(CodecRegistry.dnxhdVideoCodec);
        dnxhdPreset.videoEncoder().setEditable(false);
        dnxhdPreset.audioEncoder().setValue(CodecRegistry.pcm24LeAudioCodec);
        dnxhdPreset.audioEncoder().setEditable(false);
        dnxhdPreset.profile().setValue(profile);
        dnxhdPreset.pixelFormat().setValue(profile.getPixelFormat());
        dnxhdPreset.pixelFormat().setEditable(false);

        dnxhdPreset.resolution().setValue(sizeOption);
        dnxhdPreset.resolution().setEditable(false);
        dnxhdPreset.frameRate().setValue(frameRateOption);
        dnxhdPreset.frameRate().setEditable(false);
        dnxhdPreset.scanType().setValue(ScanTypeOption.PROGRESSIVE);
        dnxhdPreset.scanType().setEditable(false);

        // Unlike createDnxhdPreset, no quality mode or bitrate value is set here, and these fields
        // are only locked. The profile and its pixel format are what set the presets apart.
        dnxhdPreset.videoQualityMode().setEditable(false);
        dnxhdPreset.videoBitrate().setEditable(false);
        dnxhdPreset.pixelAspectRatio().setEditable(false);
        dnxhdPreset.aspectRatio().setEditable(false);
        dnxhdPreset.setMuxerOptions(muxers);
        dnxhdPreset.muxer().setEditable(muxers.size() > 1);
        return dnxhdPreset;
    }

    /**
     * Runs the consumers in array order on the same preset, so a later consumer overrides an
     * earlier one. An empty array leaves the preset as it is.
     */
    @SuppressWarnings("unchecked")
    private void applyConsumers(Preset preset, Consumer<Preset>[] consumers) {
        for (Consumer<Preset> consumer : consumers) {
            consumer.accept(preset);
        }
    }

    private Preset createFfv1Preset(String aName, PixelFormat format) {
        final Preset preset = new Preset(aName);
        preset.videoEncoder().setValue(CodecRegistry.ffv1VideoCodec);
        preset.audioEncoder().setValue(CodecRegistry.pcm24LeAudioCodec);
        preset.pixelFormat().setValue(format);
        preset.scanType().setValue(ScanTypeOption.LIKE_SOURCE);
        preset.setMuxerOptions(Lists.newArrayList(
                new MuxerOption(ContainerFormats.matroskaFormat),
                new MuxerOption(ContainerFormats.aviFormat)
        ));
        preset.setExperimental(true);
        return preset;
    }

    /**
     * Not experimental, so it is listed without the EXPERIMENTAL switch. The muxer starts at mov
     * with avi as the alternative, and scan type is fixed to progressive.
     */
    private Preset createCineFormPreset(String aName, PixelFormat format) {
        final Preset preset = new Preset(aName);
        preset.videoEncoder().setValue(CineFormEncoder.codecInfo);
        preset.audioEncoder().setValue(CodecRegistry.pcm24LeAudioCodec);
        preset.pixelFormat().setValue(format);
        preset.scanType().setValue(ScanTypeOption.PROGRESSIVE);
        preset.muxer().setValue(ContainerFormats.movFormat);
        preset.setMuxerOptions(Lists.newArrayList(
                new MuxerOption(ContainerFormats.movFormat),
                new MuxerOption(ContainerFormats.aviFormat)
        ));
        preset.setExperimental(false);
        return preset;
    }

    /**
     * Sets both passthrough flags and the rewrap flag, and locks the muxer. Media types are set
     * only when at least one passType is given; otherwise the preset keeps its default types.
     */
    private Preset createContainerPreset(String aName, MediaOption muxer, MediaType... passTypes) {
        final Preset preset = new Preset(aName);
        preset.videoPassthrough().setValue(Boolean.valueOf(true));
        preset.audioPassthrough().setValue(Boolean.valueOf(true));
        if (passTypes.length > 0) {
            preset.setMediaTypes(passTypes);
        }
        preset.muxer().setValue(muxer);
        preset.muxer().setEditable(false);
        preset.rewrap().setValue(Boolean.valueOf(true));
        return preset;
    }

    /**
     * Named after the profile, and takes its pixel format from the profile. The encoder is locked,
     * audio is PCM at 48000, and size and frame rate follow the source.
     */
    private Preset createProResProfilePreset(ProResProfile resProfile, List<MuxerOption> muxers,
                                             VideoEncoder enc) {
        final Preset prPreset = new Preset(resProfile.getName());
        prPreset.setMuxerOptions(muxers);
        prPreset.muxer().setEditable(muxers.size() > 1);
        prPreset.profile().setValue(resProfile);
        prPreset.pixelFormat().setValue(resProfile.getPixelFormat());
        prPreset.videoEncoder().setValue(enc);
        prPreset.videoEncoder().setEditable(false);
        prPreset.audioEncoder().setValue(CodecRegistry.pcm24LeAudioCodec);
        prPreset.audioSampleRate().setValue(new SampleRateOption(48000));

        prPreset.resolution().setValue(ResolutionOption.LIKE_SOURCE);
        prPreset.frameRate().setValue(FrameRateOption.LIKE_SOURCE);
        return prPreset;
    }

    /**
     * Average, minimum and maximum bitrate are all 50000000. The buffer size is 17825792, which is
     * 17 × 1048576. Settings: GOP 12, 2 B-frames, closed GOPs, quantiser 1 to 12. Frame rate and
     * size come from the XdcamPreset and are locked, and scan type follows profile.isInterlaced().
     * The consumers run last, so they can override any of these values.
     */
    private Preset createXdcamPreset(XdcamPreset profile, EncoderEngine engine, List<MuxerOption> muxers,
                                     Consumer<Preset>... consumers) {
        final Preset preset = new Preset(profile.describe());
        preset.encoderEngine().setValue(engine);
        preset.videoEncoder().setValue(CodecRegistry.mpeg2VideoCodec);
        preset.videoEncoder().setEditable(false);
        preset.frameRate().setValue(FrameRateOption.fromFrameRate(profile.getFrameRate()));
        preset.frameRate().setEditable(false);
        preset.resolution().setValue(ResolutionOption.fromResolution(Resolution.copyOf(profile.getResolution())));
        preset.resolution().setEditable(false);
        preset.setMuxerOptions(muxers);
        preset.muxer().setEditable(muxers.size() > 1);
        preset.audioEncoder().setValue(CodecRegistry.pcm24LeAudioCodec);
        preset.audioSampleRate().setValue(new SampleRateOption(48000));

        preset.videoPassthrough().setEditable(false);
        preset.videoQualityMode().setValue(VideoQualityMode.BITRATE_BASED);
        preset.videoBitrate().setValue(Integer.valueOf(50000000));
        preset.minBitrate().setValue(Integer.valueOf(50000000));
        preset.maxBitrate().setValue(Integer.valueOf(50000000));
        preset.bufferSize().setValue(Integer.valueOf(17825792));
        preset.pixelFormat().setValue(profile.getPixelFormat());
        preset.dcPrecision().setValue(Integer.valueOf(10));
        preset.bFrames().setValue(Integer.valueOf(2));
        preset.intraVlc().setValue(Boolean.valueOf(true));
        preset.nonLinearQuant().setValue(Boolean.valueOf(true));
        preset.closedGop().setValue(Boolean.valueOf(true));
        preset.gopSize().setValue(Integer.valueOf(12));
        preset.codecTag().setValue(MediaCodec.fromProfile(profile).getFourCc());
        preset.qMin().setValue(Integer.valueOf(1));
        preset.qMax().setValue(Integer.valueOf(12));
        preset.lMin().setValue(Integer.valueOf(1));
        preset.scanType().setValue(profile.isInterlaced() ? ScanTypeOption.INTERLACED_TOP_FIELD_FIRST : ScanTypeOption.PROGRESSIVE);
        applyConsumers(preset, consumers);
        return preset;
    }

    /**
     * Both media types are set, with dropVideo true and locked and dropAudio locked. No bitrate is
     * set, and the muxer and encoder are fixed.
     */
    private Preset createAudioOnlyPreset(String name, AudioStream encoder, MediaOption muxer) {
        final Preset preset = new Preset(name);
        preset.setMediaTypes(MediaType.VIDEO, MediaType.AUDIO);
        preset.muxer().setValue(muxer);
        preset.muxer().setEditable(false);
        preset.dropVideo().setValue(Boolean.valueOf(true));
        preset.dropVideo().setEditable(false);
        preset.dropAudio().setEditable(false);
        preset.audioEncoder().setValue(encoder);
        preset.audioEncoder().setEditable(false);
        preset.audioSampleRate().setValue(SampleRateOption.LIKE_SOURCE);
        return preset;
    }

    /**
     * Shortcut for one container: the muxer option list holds just the given format.
     */
    private Preset createAudioPreset(String name, AudioStream encoder, int bitrate, MediaOption format) {
        return createAudioPresetWithFormats(name, encoder, bitrate, format,
                Collections.singletonList(new MuxerOption(format)));
    }

    /**
     * Differs from createAudioOnlyPreset in setting an audio bitrate and an explicit muxer option
     * list. The M4A presets use that list to offer mp4 carrying m4a.
     */
    private Preset createAudioPresetWithFormats(String name, AudioStream encoder, int bitrate, MediaOption format,
                                                List<MuxerOption> muxers) {
        final Preset preset = new Preset(name);
        preset.setMediaTypes(MediaType.VIDEO, MediaType.AUDIO);
        preset.muxer().setValue(format);
        preset.muxer().setEditable(false);
        preset.setMuxerOptions(muxers);
        preset.audioBitrate().setValue(Integer.valueOf(bitrate));
        preset.dropVideo().setValue(Boolean.valueOf(true));
        preset.dropVideo().setEditable(false);
        preset.dropAudio().setEditable(false);
        preset.audioEncoder().setValue(encoder);
        preset.audioEncoder().setEditable(false);
        preset.audioSampleRate().setValue(SampleRateOption.LIKE_SOURCE);
        return preset;
    }

    /**
     * Like createAudioPreset, but without a muxer option list and marked experimental, so Ogg
     * Vorbis is listed only with the EXPERIMENTAL switch.
     */
    private Preset createCompressedAudioPreset(String name, AudioStream encoder,
                                               int bitrate, MediaOption format) {
        final Preset preset = new Preset(name);
        preset.setMediaTypes(MediaType.VIDEO, MediaType.AUDIO);
        preset.setExperimental(true);
        preset.muxer().setValue(format);
        preset.muxer().setEditable(false);
        preset.audioBitrate().setValue(Integer.valueOf(bitrate));
        preset.dropVideo().setValue(Boolean.valueOf(true));
        preset.dropVideo().setEditable(false);
        preset.dropAudio().setEditable(false);
        preset.audioEncoder().setValue(encoder);
        preset.audioEncoder().setEditable(false);
        preset.audioSampleRate().setValue(SampleRateOption.LIKE_SOURCE);
        return preset;
    }

    /**
     * vFractionalRate becomes the video bitrate, aFractionalRate the audio sample rate and
     * aSubRate the audio bitrate, so HEVC 1080p gets 16000000, 48000 and 192000. Every preset gets
     * the hvc1 codec tag. The consumers run before boxFit and the mov, mp4 and matroska options
     * are set, so a consumer cannot change those two.
     */
    private Preset createHevcPreset(String name, MediaOption container, VideoProfile profile,
                                    VideoLevel level, int vFractionalRate, int aFractionalRate, int
                                            aSubRate, Resolution
            customRes, AspectRatioOption aspectRatio, boolean fastStart, Consumer<Preset>... consumers) {

        Preset result = new Preset(name);
        result.muxer().setValue(container);
        result.profile().setValue(profile);
        result.codecTag().setValue(FourCC.of("hvc1").toString());
        result.videoEncoder().setValue(AppleCodecs.hevcEncoder);
        result.videoQualityMode().setValue(VideoQualityMode.BITRATE_BASED);
        result.videoBitrate().setValue(Integer.valueOf(vFractionalRate));
        result.audioEncoder().setValue(CodecRegistry.aacAudioCodec);
        result.audioBitrate().setValue(Integer.valueOf(aSubRate));
        result.audioSampleRate().setValue(new SampleRateOption(aFractionalRate));
        result.aspectRatio().setValue(aspectRatio);
        if (customRes != null) {
            result.resolution().setResolution(customRes);
        } else {
            result.resolution().setValue(ResolutionOption.LIKE_SOURCE);
        }
        if (profile != null) {
            result.profile().setValue(profile);
        }
        if (level != null) {
            result.level().setValue(level);
        }
        result.fastStart().setValue(Boolean.valueOf(fastStart));
        applyConsumers(result, consumers);
        result.boxFit().setValue(ScaleMode.BOXFIT_KEEP_ASPECT_RATIO);
        result.setMuxerOptions(Lists.newArrayList(
                new MuxerOption(ContainerFormats.movFormat),
                new MuxerOption(ContainerFormats.mp4Format),
                new MuxerOption(ContainerFormats.matroskaFormat)
        ));
        return result;
    }

    /**
     * The parameters play the same roles as in createHevcPreset, here with Apple's H.264 encoder.
     * A null profile or level leaves that Preset field untouched. The consumers again run before
     * boxFit and the muxer options are set.
     */
    private Preset createH264Preset(String name, MediaOption container, H264Profile profile,
                                    H264Level level, int vFractionalRate, int aFractionalRate,
                                    int aSubRate, Resolution
                                            customRes, AspectRatioOption aspectRatio, boolean fastStart, Consumer<Preset>... consumers) {

        Preset result = new Preset(name);
        result.muxer().setValue(container);
        result.videoEncoder().setValue(AppleCodecs.h264Encoder);
        result.videoQualityMode().setValue(VideoQualityMode.BITRATE_BASED);
        result.videoBitrate().setValue(Integer.valueOf(vFractionalRate));
        result.audioEncoder().setValue(CodecRegistry.aacAudioCodec);
        result.audioBitrate().setValue(Integer.valueOf(aSubRate));
        result.audioSampleRate().setValue(new SampleRateOption(aFractionalRate));
        result.aspectRatio().setValue(aspectRatio);
        if (customRes != null) {
            result.resolution().setResolution(customRes);
        } else {
            result.resolution().setValue(ResolutionOption.LIKE_SOURCE);
        }
        if (profile != null) {
            result.profile().setValue(profile);
        }
        if (level != null) {
            result.level().setValue(level);
        }
        result.fastStart().setValue(Boolean.valueOf(fastStart));
        applyConsumers(result, consumers);
        result.boxFit().setValue(ScaleMode.BOXFIT_KEEP_ASPECT_RATIO);
        result.setMuxerOptions(Lists.newArrayList(
                new MuxerOption(ContainerFormats.movFormat),
                new MuxerOption(ContainerFormats.mp4Format),
                new MuxerOption(ContainerFormats.matroskaFormat)
        ));
        return result;
    }

    /**
     * Experimental only on macOS, where Apple's encoder covers the regular H.264 presets, so
     * elsewhere these presets pass the experimental filter. The muxer options are set before the
     * consumers here, so a consumer can replace them, but boxFit is still set after.
     */
    private Preset createOpenH264Preset(String name, MediaOption container, H264Profile profile,
                                        H264Level level, int vFractionalRate, int aFractionalRate,
                                        int aSubRate, Resolution
                                                customRes, AspectRatioOption aspectRatio, boolean fastStart, Consumer<Preset>... consumers) {

        Preset preset = new Preset(name);
        preset.setExperimental(Platform.isMac());
        preset.setMuxerOptions(Lists.newArrayList(
                new MuxerOption(ContainerFormats.movFormat),
                new MuxerOption(ContainerFormats.mp4Format),
                new MuxerOption(ContainerFormats.matroskaFormat)
        ));
        preset.muxer().setValue(container);
        preset.videoEncoder().setValue(CodecRegistry.openH264VideoCodec);
        preset.videoQualityMode().setValue(VideoQualityMode.BITRATE_BASED);
        preset.videoBitrate().setValue(Integer.valueOf(vFractionalRate));
        preset.audioEncoder().setValue(CodecRegistry.aacAudioCodec);
        preset.audioBitrate().setValue(Integer.valueOf(aSubRate));
        preset.audioSampleRate().setValue(new SampleRateOption(aFractionalRate));
        preset.aspectRatio().setValue(aspectRatio);
        if (customRes != null) {
            preset.resolution().setResolution(customRes);
        } else {
            preset.resolution().setValue(ResolutionOption.LIKE_SOURCE);
        }
        if (profile != null) {
            preset.profile().setValue(profile);
        }
        if (level != null) {
            preset.level().setValue(level);
        }
        preset.fastStart().setValue(Boolean.valueOf(fastStart));
        applyConsumers(preset, consumers);
        preset.boxFit().setValue(ScaleMode.BOXFIT_KEEP_ASPECT_RATIO);
        return preset;
    }

    /**
     * Builds one preset per speed pair. For H.264 (x264) 1080p at 10000000 this gives H.264 (x264)
     * 1080p - best quality with encoder preset slower, and H.264 (x264) 1080p - fast encoding with
     * fast. A bitrate of zero or less switches to quality mode at 100. All presets are
     * experimental and run on the PIPELINE engine.
     */
    private Preset[] createX264SpeedPresets(String name, MediaOption container, H264Profile profile,
                                            H264Level level, int bitrate, int audioSampleRate, int aSubRate, Resolution
                                                    customRes, AspectRatioOption aspectRatio, boolean fastStart, Consumer<Preset>... consumers) {

        List<Preset> presets = new ArrayList<>();

        List<Pair<String, String>> preset2speed = new ArrayList<>();
        preset2speed.add(Pair.of("slower", "best quality"));
        preset2speed.add(Pair.of("fast", "fast encoding"));

        for (Pair<String, String> speedTuple : preset2speed) {
            Preset speedPreset = new Preset(name + " - " + speedTuple.second);
            speedPreset.encoderEngine().setValue(EncoderEngine.PIPELINE);
            speedPreset.muxer().setValue(container);
            speedPreset.setMuxerOptions(Lists.newArrayList(
                    new MuxerOption(ContainerFormats.movFormat),
                    new MuxerOption(ContainerFormats.mp4Format),
                    new MuxerOption(ContainerFormats.matroskaFormat)
            ));
            speedPreset.videoEncoder().setValue(CodecRegistry.x264VideoCodec);
            speedPreset.setExperimental(true);
            if (bitrate > 0) {
                speedPreset.videoQualityMode().setValue(VideoQualityMode.BITRATE_BASED);
                speedPreset.videoBitrate().setValue(Integer.valueOf(bitrate));
            } else {
                speedPreset.videoQualityMode().setValue(VideoQualityMode.QUALITY_BASED);
                speedPreset.videoQuality().setValue(Integer.valueOf(100));
            }
            speedPreset.audioEncoder().setValue(CodecRegistry.aacAudioCodec);
            speedPreset.audioBitrate().setValue(Integer.valueOf(aSubRate));
            speedPreset.audioSampleRate().setValue(new SampleRateOption(audioSampleRate));
            speedPreset.aspectRatio().setValue(aspectRatio);
            if (customRes != null) {
                speedPreset.resolution().setResolution(customRes);
            } else {
                speedPreset.resolution().setValue(ResolutionOption.LIKE_SOURCE);
            }
            if (profile != null) {
                speedPreset.profile().setValue(profile);
            }
            if (level != null) {
                speedPreset.level().setValue(level);
            }
            speedPreset.fastStart().setValue(Boolean.valueOf(fastStart));
            speedPreset.encoderPreset().setValue(speedTuple.first);
            applyConsumers(speedPreset, consumers);
            speedPreset.boxFit().setValue(ScaleMode.BOXFIT_KEEP_ASPECT_RATIO);
            presets.add(speedPreset);
        }
        return presets.toArray(new Preset[0]);
    }

    /**
     * VP8 gets a video bitrate of 10000000 and VP9 gets 5000000, both with Vorbis audio at 128000.
     */
    private List<Preset> createWebmPresets() {
        Preset vp8 = createRawPreset("WebM VP8/Vorbis", CodecRegistry.vp8VideoCodec, CodecRegistry.vorbisAudioCodec,
                10000000, 128000);
        Preset vp9 = createRawPreset("WebM VP9/Vorbis", CodecRegistry.vp9VideoCodec,
                CodecRegistry.vorbisAudioCodec, 5000000, 128000);
        return Arrays.asList(vp8, vp9);
    }

    /**
     * The webm muxer and bitrate mode are locked. The encoders stay editable unless registerPreset
     * locks them.
     */
    private Preset createRawPreset(String aName, FfmpegCodec2 aVcodec, FfmpegEncoder
            aAcodec, int aVbitrate, int aAbitrate) {
        Preset vp8Preset = new Preset(aName);
        vp8Preset.muxer().setValue(ContainerFormats.webmFormat);
        vp8Preset.muxer().setEditable(false);
        vp8Preset.videoEncoder().setValue(aVcodec);
        vp8Preset.videoQualityMode().setValue(VideoQualityMode.BITRATE_BASED);
        vp8Preset.videoQualityMode().setEditable(false);
        vp8Preset.videoBitrate().setValue(Integer.valueOf(aVbitrate));
        vp8Preset.audioEncoder().setValue(aAcodec);
        vp8Preset.audioBitrate().setValue(Integer.valueOf(aAbitrate));
        return vp8Preset;
    }

    private void addPresets(SettingGroup category, Preset... presets) {
        addPresetsToCategory(category, Arrays.asList(presets));
    }

    /**
     * Experimental presets first need EXPERIMENTAL. Then, with DEFAULT_ADD_KEY false, a preset
     * needs its name in ADD_KEY or isAlwaysAdded(). Example: with defaultAdd false and add holding
     * WMV HQ, only WMV HQ and always-added presets get in. The settings are read again for each
     * preset.
     */
    private void addPresetsToCategory(SettingGroup category, Iterable<Preset> presets) {
        for (Preset preset : presets) {
            if (preset.isExperimental() && !featureSwitches.isEnabled(ExperimentalFeature.EXPERIMENTAL)) {
                continue;
            }

            final DataStore presetSettings = settingsProvider.getSettings().namespace(TRANSCODING_NAMESPACE).namespace(PRESETS_NAMESPACE);
            final List<String> addCustom = Arrays.asList(presetSettings.getStringArray(ADD_KEY));
            if (!presetSettings.getBoolean(DEFAULT_ADD_KEY)
                    && !addCustom.contains(preset.getName())
                    && !preset.isAlwaysAdded()) {
                continue;
            }
            // A preset already in this category is logged and not added a second time. The same
            // preset may still sit in other categories.
            if (!category.getProperties().contains(preset)) {
                category.addProperties(preset);
            } else {
                logger.warn("Attempt to add preset {} to category {} again", preset.getName(), category.getName());
            }
        }
    }

    /**
     * Collects the ids of the current recent presets and reads the transient folder again. Each
     * transient preset whose id is not among them is dropped from both maps, and its file is
     * deleted. The file name is rebuilt from the id read back from the XML, which is the id
     * saveTransientPreset named the file with.
     */
    private void removeStaleTransientPresets() throws IOException {
        Set<String> usedPresetCodes = Sets.newHashSet(Iterables.transform(recentPresets
                .getProperties(), input -> input.getId()));
        for (Preset staleCandidate : readTransientPresets()) {
            if (!usedPresetCodes.contains(staleCandidate.getId())) {
                logger.debug("removing unused transient preset {} because its no longer in the recent list",
                        staleCandidate.getName());
                presetsByName.remove(staleCandidate.getName());
                transientPresetsByName.remove(staleCandidate.getName());
                getTransientPresetFile(staleCandidate).delete();
            }
        }
    }

    private void saveUseCounts() {
        // Copying the Guava view into a HashMap turns every count into its decimal string right
        // away, so the map handed to settings no longer depends on useCounts.
        Map<String, String> prefUseCounts = new HashMap<>(Maps.transformValues(useCounts,
                input -> String.valueOf(input)));
        // This loop only logs entries whose preset no longer resolves by name.
        for (String presetCode : prefUseCounts.keySet()) {
            Preset preset = getPreset(presetCode);
            if (preset == null) {
                logger.debug("removing use count entry for no longer existing preset {}", presetCode);
            }
        }
        settingsProvider.getSettings().putStringMap(USE_COUNT_KEY, prefUseCounts);
    }

    /**
     * With no stored map the counts are cleared. Otherwise each string goes through
     * Integer.valueOf, so a non-numeric entry throws NumberFormatException out of run. Copying
     * into a new HashMap matters because the Guava transformValues view does not support the put
     * that recordPresetUse makes.
     */
    private void loadUseCounts() {
        Map<String, String> prefUseCounts = settingsProvider.getSettings().getStringMap(USE_COUNT_KEY);
        if (prefUseCounts == null) {
            useCounts.clear();
            return;
        }
        useCounts = new HashMap<>(Maps.transformValues(prefUseCounts, input -> Integer.valueOf(input)));
    }

    /**
     * Stores one string per recent preset, in list order. loadRecentPresets resolves these strings
     * again through getPreset, which looks presets up by name.
     */
    private void saveRecentPresets() {
        String[] presetStrings = Lists.newArrayList(Iterables.transform(recentPresets.getProperties(),
                Functions.nameFunction())).toArray(new String[0]);
        settingsProvider.getSettings().putStringArray(RECENT_PRESETS_KEY, presetStrings);
    }

    /**
     * Names that no longer resolve are skipped with a warning. Order is kept, and RECENT_LIMIT is
     * not applied here.
     */
    private void loadRecentPresets() {
        recentPresets.clearProperties();
        String[] presetStrings = settingsProvider.getSettings().getStringArray(RECENT_PRESETS_KEY);
        if (presetStrings == null) {
            return;
        }
        for (String presetString : presetStrings) {
            Preset preset = getPreset(presetString);
            if (preset == null) {
                logger.warn("ignoring unknown recent preset " + presetString);
                continue;
            }
            recentPresets.addProperties(preset);
        }
    }

    /**
     * Sorts the counts from highest to lowest and looks at the first ten entries only. With counts
     * A=7, B=5 and an unknown X=6, the order is A, X, B: X is skipped but still uses a slot. Equal
     * counts keep HashMap iteration order, so their order is not fixed.
     */
    private void loadMostUsedPresets() {
        mostUsedPresets.clearProperties();
        List<Map.Entry<String, Integer>> entries = new ArrayList<>(useCounts.entrySet());
        // highest use count first
        Collections.sort(entries, (first, second) -> second.getValue().compareTo(first.getValue()));
        for (int i = 0; i < entries.size() && i < MOST_USED_LIMIT; i++) {
            final String presetName = entries.get(i).getKey();
            Preset candidate = getPreset(presetName);
            if (candidate == null) {
                logger.warn("Use count found for unknow preset {}", presetName);
            } else {
                mostUsedPresets.addProperties(candidate);
            }
        }
    }

    /**
     * Custom and transient files use the same naming and differ only in folder. The name comes
     * from the id, not the display name, so renaming a preset keeps its file.
     */
    private RegularFile getCustomPresetFile(Preset preset) {
        return customFolder.resolveFile(getPresetFileName(preset));
    }

    private RegularFile getTransientPresetFile(Preset preset) {
        return transientFolder.resolveFile(getPresetFileName(preset));
    }

    private String getPresetFileName(Preset preset) {
        return encodePresetName(preset) + "." + XML_EXTENSION;
    }

    /**
     * ASCII quoted-printable escapes = and non-ASCII characters as =XX but leaves / and \ as they
     * are, so those two are replaced to keep the file inside its folder. A UUID from savePreset
     * passes through unchanged, so the file is the id followed by .xml.
     */
    private String encodePresetName(Preset preset) {
        final QuotedPrintableCodec codec = new QuotedPrintableCodec("ASCII");
        String encoded;
        try {
            encoded = codec.encode(preset.getId());
        } catch (EncoderException e) {
            // EncoderException is checked, so it is rethrown wrapped in RuntimeException.
            throw new RuntimeException(e);
        }

        encoded = encoded.replace('/', '-').replace('\\', '-');
        return encoded;
    }

    @SuppressWarnings("JavaDoc")
    public List<SettingGroup> getCategories() {
        return categories;
    }

    @SuppressWarnings("JavaDoc")
    public SettingGroup getRecentCategory() {
        return recentPresets;
    }

    @SuppressWarnings("JavaDoc")
    public SettingGroup getMostUsedCategory() {
        return mostUsedPresets;
    }

    public SettingGroup getCustomCategory() {
        return customCategory;
    }

    /**
     * Returns a copy; changes the caller makes don't reach the stored counts.
     */
    public Map<String, Integer> getUseCounts() {
        return new HashMap<>(useCounts);
    }

    /**
     * Searches every registered preset, including custom and transient ones. Built-ins that
     * addPresetsToCategory filtered out were never registered and never match. The result is a new
     * list sorted by Comparators.ascendingOrder().
     */
    public List<Preset> findPresets(Predicate<Preset> filter) {
        final List<Preset> filtered = Lists.newArrayList(Iterables.filter(presetsByName.values(), filter));
        Collections.sort(filtered, Comparators.ascendingOrder());
        return filtered;
    }

    @SuppressWarnings("JavaDoc")
    public Preset getPreset(String presetId) {
        return presetsByName.get(presetId);
    }

    /**
     * The recent list and use counts are emptied before saving, so both are written empty.
     * removeStaleTransientPresets then finds no recent ids and deletes every transient file it can
     * read. Listeners are fired last.
     */
    public void shutdown() {
        recentPresets.clearProperties();
        saveRecentPresets();
        useCounts.clear();
        saveUseCounts();
        try {
            removeStaleTransientPresets();
        } catch (IOException e) {
            logger.error("error cleaning up transient presets:" + e.getMessage(), e);
        }
        changeNotifier.fire(null, null);
    }

    /**
     * Example: with recents A, B, C, using B moves it to the front, giving B, A, C, and fires
     * listeners. Using A while it is already first leaves the list as it is. The recent list is
     * saved in either case. Listeners fire only when the list changed, not for use-count updates
     * alone.
     */
    public void recordPresetUse(Preset preset) {
        logger.debug("Preset {} was used", preset.getName());
        boolean changed = false;
        // check if we have the same preset or a preset with the same name
        int presetIndex = recentPresets.indexOfProperty(preset.getName());
        // Only a preset below the head is taken out, so it can be put back at index 0. A preset
        // already at index 0 stays in place.
        if (presetIndex > 0) {
            // if different from before or switched positions
            final Preset p = recentPresets.findProperty(preset.getName());
            if (p != null) {
                changed = true;
                recentPresets.removeProperty(p);
            }
        }
        // From here on the registered object stands in for the argument, so the recent list and
        // use counts refer to the instance that getPreset returns.
        Preset allKnownPreset = getPreset(preset.getName());
        if (allKnownPreset != null) {
            preset = allKnownPreset;
        } else {
            // shouldnt happen
            logger.warn("Logging use of unknown preset {}", preset.getName());
        }
        // Inserts at the head unless the preset was already there. An unknown preset is inserted
        // as the object passed in.
        if (presetIndex != 0) {
            recentPresets.addProperty(0, preset);
            changed = true;
        }
        // Trims from the tail until at most 15 remain, so a sixteenth entry pushes out the oldest
        // one.
        while (recentPresets.getProperties().size() > RECENT_LIMIT) {
            recentPresets.removeLastProperty();
            changed = true;
        }
        saveRecentPresets();

        // Transient presets are not counted, so they never enter the most-used list. For others
        // the count starts at 0 and is incremented, so a first use stores 1.
        if (!transientPresetsByName.containsKey(preset.getName())) {
            int useCount = 0;
            if (useCounts.containsKey(preset.getName())) {
                useCount = useCounts.get(preset.getName()).intValue();
            }
            useCounts.put(preset.getName(), ++useCount);
            logger.debug("new use count for {} is {}", preset.getName(), useCount);
            logger.trace("use counts: {}", useCounts);
            loadMostUsedPresets();
            saveUseCounts();
        }
        // Runs after the recent list is updated, so a transient preset that just dropped off the
        // list has its file deleted now.
        try {
            removeStaleTransientPresets();
        } catch (IOException e) {
            logger.error("error cleaning up transient presets:" + e.getMessage(),
                    e);
        }
        logger.trace("Recents now {}", recentPresets.getProperties());
        if (changed) {
            changeNotifier.fire(null, null);
        }
    }

    @SuppressWarnings("JavaDoc")
    public List<Preset> getRecentPresets() {
        return recentPresets.getProperties();
    }

    @SuppressWarnings("JavaDoc")
    public List<Preset> getCustomPresets() {
        return customCategory.getProperties();
    }

    /**
     * With addToList false the preset is copied and the copy loses its target folder, so the
     * caller's object stays untouched. In both cases the preset is written under the custom
     * folder, added to customCategory and registered by name.
     */
    public void savePreset(Preset preset, boolean addToList) {
        if (!addToList) {
            Preset temp = preset.copy();
            temp.targetFolder().setValue(null);
            preset = temp;
        }
        checkNotNull(preset, "null preset not allowed");
        checkNotNull(preset.getName(), "preset with null name not allowed");
        // The id must be set before getCustomPresetFile, because the file name is derived from it.
        if (preset.getId() == null) {
            preset.setId(UUID.randomUUID().toString());
        }
        final PresetXmlMapper xmlMapper = new PresetXmlMapper();
        final Element element = xmlMapper.toElement(preset);
        RegularFile customPresetFile = getCustomPresetFile(preset);
        try {
            logger.debug("saving custom preset {} to {}", preset.getName(), customPresetFile.getPath());
            XmlDocuments.writeFile(new Document(element), customPresetFile, "UTF-8",
                    Format.getPrettyFormat(), WriteOption.OVERWRITE,
                    WriteOption.ATOMIC);
        } catch (IOException e) {
            // IOException from the write is rethrown as ResourceException, before the category or
            // the map is touched.
            throw new ResourceException(e);
        }
        // replace existing
        final Preset existingPreset = customCategory.findProperty(preset.getName());
        // Matching is by name, so a saved preset replaces the listed one with the same name even
        // if its id differs.
        if (existingPreset != null) {
            customCategory.removeProperty(existingPreset);
        }
        customCategory.addProperties(preset);
        presetsByName.put(preset.getName(), preset);
        changeNotifier.fire(null, null);
    }

    /**
     * Always assigns a new UUID, so each call writes a new file in the transient folder. The name
     * loses any counter suffix and is then made unique against presetsByName. The preset is
     * registered and marked transient, but not placed in any category.
     */
    public void saveTransientPreset(Preset preset) {
        checkNotNull(preset, "null preset not allowed");
        final String name = preset.getName();
        checkNotNull(name, "preset with null name not allowed");
        logger.debug("saving transient preset {}", preset.getName());
        preset.setId(UUID.randomUUID().toString());
        // Example: Clip (2) matches with group(1) " (2)", so Clip is handed to makeUnique. A name
        // without a counter suffix goes in unchanged.
        Matcher m = duplicateSuffixPattern().matcher(name);
        final Predicate<String> nameUnused = n -> !presetsByName.containsKey(n);
        preset.setName(TextUtils.makeUnique(m.matches() ?
                        LineSeparators.removeEnd(name, m.group(1)) : name,
                nameUnused, 1, duplicateNameFormat()));

        // Throws IllegalStateException if the chosen name is still taken, before anything is
        // written to disk.
        checkState(!presetsByName.containsKey(preset.getName()), "Preset of name " + preset.getName() +
                " already exists");
        final PresetXmlMapper xmlMapper = new PresetXmlMapper();
        final Element element = xmlMapper.toElement(preset);
        RegularFile customPresetFile = getTransientPresetFile(preset);
        try {
            logger.debug("saving transient preset {} to {}", preset.getName(), customPresetFile.getPath());
            XmlDocuments.writeFile(new Document(element), customPresetFile,
                    "UTF-8", Format.getPrettyFormat(), WriteOption.OVERWRITE,
                    WriteOption.ATOMIC);
        } catch (IOException e) {
            throw new ResourceException(e);
        }
        registerPreset(preset);
        transientPresetsByName.put(preset.getName(), preset);
    }

    @SuppressWarnings("JavaDoc")
    public void deleteCustomPreset(Preset preset) {
        checkNotNull(preset);
        customCategory.removeProperty(preset);
        RegularFile customPresetFile = getCustomPresetFile(preset);
        if (customPresetFile.exists()) {
            try {
                customPresetFile.delete();
            } catch (Exception e) {
                throw new ResourceException(e);
            }
        }
        presetsByName.remove(preset.getName());
        recentPresets.removeProperty(preset);
    }

    @SuppressWarnings("unused")
    @SneakyThrows
    public void importPreset(RegularFile presetFile) {
        final PresetXmlMapper xmlMapper = new PresetXmlMapper();
        final Element presetElement = XmlDocuments.parseFile(presetFile, "UTF-8", false).getRootElement();
        final Preset preset = xmlMapper.fromElement(presetElement);
        String presetName = preset.getName();
        Matcher m = duplicateSuffixPattern().matcher(presetName);
        final Predicate<String> nameUnused = n -> !presetsByName.containsKey(n);

        preset.setName(TextUtils.makeUnique(m.matches() ?
                        LineSeparators.removeEnd(presetName, m.group(1)) : presetName,
                nameUnused, 1, duplicateNameFormat()));

        preset.setId(null);
        savePreset(preset, false);
    }

    @SuppressWarnings("JavaDoc")
    public void exportPreset(Preset preset, RegularFile savePresetFile) {
        final PresetXmlMapper xmlMapper = new PresetXmlMapper();
        final Element element = xmlMapper.toElement(preset);
        try {
            logger.debug("exporting custom preset {} to {}", preset.getName(), savePresetFile.getPath());
            XmlDocuments.writeFile(new Document(element), savePresetFile, "UTF-8",
                    Format.getPrettyFormat(), WriteOption.OVERWRITE,
                    WriteOption.ATOMIC);
        } catch (IOException e) {
            throw new ResourceException(e);
        }
    }
}
