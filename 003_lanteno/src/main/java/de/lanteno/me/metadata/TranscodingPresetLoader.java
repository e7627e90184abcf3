/*
 * Reads a JSON resource of named output definitions when the application starts, turns each
 * definition into a Preset built on an existing base preset, and saves it in the preset manager.
 * The flow is onApplicationEvent, then loadPresetsOnStartup, then loadPresets, which resolves the
 * configured location, parses the whole map and calls toPreset for each entry before registering
 * it. toPreset copies the base preset named by the definition and overlays every non-null video,
 * audio, container and LUT setting. The order inside toPreset matters: the container step reads
 * the encoders chosen in the video and audio steps so that findMuxer can choose a muxer that fits
 * the codecs.
 */
package de.lanteno.me.metadata;

import com.google.common.base.Strings;

import de.lanteno.me.MediaEngineProperties;
import de.lanteno.me.exception.IllegalOutputSettingException;
import de.lanteno.me.resource.AudioSettings;
import de.lanteno.me.resource.AudioTrack;
import de.lanteno.me.resource.ContainerSettings;
import de.lanteno.me.resource.TranscodingOutput;
import de.lanteno.me.resource.VideoSettings;
import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.AudioCodec;
import de.lanteno.media.av.AudioStream;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.MediaOption;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.Resolution;
import de.lanteno.media.av.Resolution2;
import de.lanteno.media.av.Rotation;
import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.av.VideoEncoder;
import de.lanteno.media.av.mapping.AudioMapping;
import de.lanteno.media.av.mapping.ChannelSet;
import de.lanteno.media.av.mapping.ChannelRef;
import de.lanteno.media.av.pipeline.AVFoundationMuxer;
import de.lanteno.media.components.transcode.ChannelMapping;
import de.lanteno.media.components.transcode.FrameConversionMode;
import de.lanteno.media.components.transcode.Preset;
import de.lanteno.media.components.transcode.PresetManager;
import de.lanteno.media.components.transcode.SampleRateOption;
import de.lanteno.media.components.transcode.Transcoder;
import de.lanteno.media.components.transcoding.AudioMappingMode;
import de.lanteno.media.components.transcoding.FrameRateConversion;
import de.lanteno.platform.HardwareSupport;
import de.lanteno.prores.codec.ProResExportSession;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.core.Ordered;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

import tools.jackson.core.JacksonException;
import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.ObjectReader;
import tools.jackson.databind.json.JsonMapper;

/**
 * Loads transcoding presets at startup.
 * <p>
 * To define additional presets, specify the location of a resource file (JSON) using the property {@link MediaEngineProperties#getTranscodingOutputPresets()}.
 */
public class TranscodingPresetLoader implements ApplicationListener<ApplicationStartedEvent>, Ordered {

    private static final Logger logger = LoggerFactory.getLogger(TranscodingPresetLoader.class);

    /**
     * Serves two roles: it supplies base presets, looked up by name, and it stores the presets
     * built here, which are looked up by the same name on later loads.
     */
    private final PresetManager presetRegistry;
    /**
     * Supplies the registered video encoders, audio encoders and muxers that codec and container
     * names are matched against.
     */
    private final Transcoder componentRegistry;
    /**
     * Turns the configured location string into a location the resource loader can open; an empty
     * result means nothing is loaded.
     */
    private final MediaInputResolver presetLocator;
    private final ResourceLoader resourceLoader;
    /**
     * Built once from the injected builder and reused for every load; a typed reader is derived
     * from it for each file.
     */
    private final ObjectReader jsonReader;
    /**
     * Taken from the properties when the loader is constructed; null means the startup load is
     * skipped with only a debug log.
     */
    private final String presetsLocation;
    private final LutResolver lutResolver;

    @Inject
    public TranscodingPresetLoader(final PresetManager presetRegistry,
                                   final Transcoder componentRegistry,
                                   final JsonMapper.Builder jsonMapperBuilder,
                                   final ResourceLoader resourceLoader,
                                   final MediaInputResolver presetLocator,
                                   final MediaEngineProperties properties,
                                   final LutResolver libraryImportService) {
        this.presetRegistry = presetRegistry;
        this.componentRegistry = componentRegistry;
        this.jsonReader = jsonMapperBuilder.build().reader();
        this.presetLocator = presetLocator;
        this.resourceLoader = resourceLoader;
        this.presetsLocation = properties.getTranscodingOutputPresets();
        this.lutResolver = libraryImportService;
    }

    /**
     * Forwards to loadPresetsOnStartup.
     */
    @Override
    public void onApplicationEvent(@Nonnull final ApplicationStartedEvent event) {
        loadPresetsOnStartup(event);
    }

    /**
     * Public so it can be called directly; it reads only the configured location, and the event
     * argument is not consulted.
     */
    public void loadPresetsOnStartup(@Nonnull final ApplicationStartedEvent event) {
        if (presetsLocation == null) {
            logger.debug("No transcoding preset file defined");
            return;
        }
        loadPresets(presetsLocation);
    }

    @Override
    public int getOrder() {
        // With the lowest precedence, Spring runs every other Ordered listener of
        // ApplicationStartedEvent before this one.
        return Ordered.LOWEST_PRECEDENCE;
    }

    public void loadPresets(final String presetsLocation) {
        // An unresolvable location returns quietly, with no log, unlike a missing resource, which
        // logs a warning.
        final Optional<String> location = presetLocator.resolveLocation(presetsLocation);
        if (location.isEmpty()) {
            return;
        }

        Resource resource = resourceLoader.getResource(location.get());
        if (!resource.exists()) {
            logger.warn("Transcoding preset resource {} does not exist", location.get());
            return;
        }

        try (InputStream inputStream = resource.getInputStream()) {
            // The entire file is parsed into a map of preset name to output definition before any
            // preset is saved, so a malformed file registers nothing.
            final Map<String, TranscodingOutput> presets = jsonReader.forType(new TypeReference<Map<String, TranscodingOutput>>() {
            }).readValue(inputStream);
            for (Map.Entry<String, TranscodingOutput> entry : presets.entrySet()) {
                // toPreset can throw IllegalOutputSettingException or IllegalArgumentException,
                // and the catch below does not cover them. A bad entry therefore stops the loop
                // and propagates out of the listener, while entries processed before it stay
                // saved.
                final Preset preset = toPreset(entry.getValue());
                // The map key becomes the preset's name and replaces any name carried over from
                // the base preset.
                preset.setName(entry.getKey());
                // If a preset with this name already exists, its id is copied onto the new preset
                // so the save is tied to the existing entry.
                final Preset existing = presetRegistry.getPreset(entry.getKey());
                if (existing != null) {
                    logger.debug("Overwriting existing preset with ID {}", existing.getId());
                    preset.setId(existing.getId());
                }
                logger.info("Registering custom transcoding preset {}", preset.getName());
                presetRegistry.savePreset(preset, true);
            }
        } catch (IOException | JacksonException e) {
            // Covers read and parse failures of the resource, which are logged as warnings and not
            // rethrown.
            logger.warn("Unable to read transcoding preset resource {}", resource, e);
        }
    }

    /**
     * Builds a Preset from one output definition. The base preset is named by preset.preset(); an
     * unknown name throws IllegalOutputSettingException. Every field left null in the definition
     * keeps the base preset's value, and every non-null field overrides it on the copy.
     */
    public Preset toPreset(final TranscodingOutput preset) {
        final Preset basePreset = presetRegistry.getPreset(preset.preset());
        if (basePreset == null) {
            throw new IllegalOutputSettingException(MessageFormat.format("Transcoding preset with name {0} does not exist", preset.preset()));
        }

        // All later settings are applied to the object returned by copy(), not to basePreset
        // itself.
        final Preset resultPreset = basePreset.copy();

        if (preset.uri() != null) {
            resultPreset.targetFolder().setValue(preset.uri());
        }
        if (preset.filename() != null) {
            resultPreset.getNameSource().setValue(preset.filename());
        }

        VideoSettings video = preset.video();
        if (video != null) {
            String _codec = video.codec();
            if (_codec != null) {
                // The codec string is first matched exactly and case-sensitively against encoder
                // names. If no encoder has that name, the string is treated as a codec name: it
                // must exist and be a VideoCodec, and the first registered encoder for that codec
                // is taken. An unknown name, a non-video codec, or a codec with no encoder each
                // throws IllegalArgumentException.
                VideoEncoder componentVideoCodec = componentRegistry.getVideoEncoders().stream()
                        .filter(c -> c.getName().equals(_codec))
                        .findFirst()
                        .orElse(null);
                if (componentVideoCodec == null) {
                    Codec2 codec = Codec2.findByName(_codec);
                    if (codec == null) {
                        throw new IllegalArgumentException("No video encoder found for codec name " + _codec);
                    }
                    if (!(codec instanceof VideoCodec)) {
                        throw new IllegalArgumentException(_codec + " is not a video codec");
                    }
                    componentVideoCodec = componentRegistry.getVideoEncoders().stream().filter(c -> c.getCodec().equals(codec)).findFirst()
                            .orElseThrow(() -> new IllegalArgumentException(codec + " is currently not supported"));
                }
                resultPreset.videoEncoder().setValue(componentVideoCodec);
            }
            if (video.preset() != null) {
                resultPreset.encoderPreset().setValue(video.preset());
            }
            if (video.bitRate() != null) {
                resultPreset.bitRate().setValue(video.bitRate());
            }
            if (video.gopSize() != null) {
                resultPreset.gopSize().setValue(video.gopSize());
            }
            Resolution2 size = video.size();
            if (size != null) {
                // Only the width and height are taken from the definition's size and rebuilt as a
                // Resolution.
                resultPreset.resolution().setResolution(Resolution.of(size.getWidth(), size.getHeight()));
            }
            Rotation rotationPolicy = video.rotationPolicy();
            if (rotationPolicy != null) {
                resultPreset.rotation().setValue(rotationPolicy);
            }
            if (video.scanType() != null) {
                resultPreset.scanType().setValue(video.scanType());
            }
            FrameRate frameRate = video.frameRate();
            if (frameRate != null) {
                resultPreset.frameRate().setCustomFrameRate(frameRate);
            }
            FrameRateConversion frameRateChange = video.frameRateChangeHandlingOption();
            if (frameRateChange != null) {
                // The mapping uses enum constant names, so a FrameRateConversion constant with no
                // same-named FrameConversionMode makes valueOf throw IllegalArgumentException.
                resultPreset.frameConversionMode().setValue(FrameConversionMode.valueOf(frameRateChange.name()));
            }
            AspectRatio aspectRatio = video.displayAspectRatio();
            if (aspectRatio != null) {
                resultPreset.aspectRatio().setCustomAspectRatio(aspectRatio);
            }
            Integer videoQualityCrf = video.videoQuality();
            if (videoQualityCrf != null) {
                resultPreset.videoQuality().setValue(videoQualityCrf);
            }
            Boolean videoCopy = video.copy();
            if (videoCopy != null) {
                resultPreset.copyVideo().setValue(videoCopy);
            }
            Boolean videoSuppress = video.suppress();
            if (videoSuppress != null) {
                resultPreset.disableVideo().setValue(videoSuppress);
            }
        }

        AudioSettings audio = preset.audio();
        if (audio != null) {
            String _codec = audio.codec();
            if (_codec != null) {
                // Uses the same two-step lookup as video: first an exact encoder name, then a
                // codec name that must resolve to an AudioCodec with a registered encoder.
                AudioStream audioEncoder = componentRegistry.getAudioEncoders().stream()
                        .filter(c -> c.getName().equals(_codec))
                        .findFirst()
                        .orElse(null);
                if (audioEncoder == null) {
                    Codec2 codec = Codec2.findByName(_codec);
                    if (codec == null) {
                        throw new IllegalArgumentException("No audio encoder found for codec name " + _codec);
                    }
                    if (!(codec instanceof AudioCodec)) {
                        throw new IllegalArgumentException(_codec + " is not an audio codec");
                    }
                    audioEncoder = componentRegistry.getAudioEncoders().stream().filter(c -> c.getCodec().equals(codec)).findFirst()
                            .orElseThrow(() -> new IllegalArgumentException(codec + " is currently not supported"));
                }
                resultPreset.audioEncoder().setValue(audioEncoder);
            }
            Integer audioBitRate = audio.bitRate();
            if (audioBitRate != null) {
                resultPreset.audioBitRate().setValue(audioBitRate);
            }
            Integer sampleRate = audio.sampleRate();
            if (sampleRate != null) {
                // The raw integer is wrapped in a SampleRateOption and is not checked against
                // supported rates here.
                resultPreset.audioSampleRate().setValue(new SampleRateOption(sampleRate));
            }
            // The program's channel mappings hold no AUTOMATIC; it keeps the base preset's mapping.
            if (audio.trackHandling() != null && audio.trackHandling().getAudioTrackHandlingOption() != AudioMappingMode.AUTOMATIC) {
                // Like the frame conversion mode, this is mapped by constant name, so a name
                // missing from ChannelMapping throws IllegalArgumentException.
                resultPreset.channelMapping().setValue(ChannelMapping.valueOf(audio.trackHandling().getAudioTrackHandlingOption().name()));
            }
            List<AudioTrack> tracks = audio.tracks();
            if (tracks != null) {
                // Each AudioTrack becomes one ChannelSet holding its channel layout and its
                // (sourceTrack, sourceChannel) references in the given order. The resulting list
                // replaces the whole audio mapping of the base preset.
                List<ChannelSet> mappings = tracks.stream().map(
                        t -> new ChannelSet(t.channelLayout(), t.channels().stream().map(c -> new ChannelRef(c.sourceTrack(), c.sourceChannel())).collect(Collectors.toList()))
                ).collect(Collectors.toList());
                AudioMapping audioMapping = new AudioMapping(mappings);
                resultPreset.audioMapping().setValue(audioMapping);
            }
            Boolean audioCopy = audio.copy();
            if (audioCopy != null) {
                resultPreset.copyAudio().setValue(audioCopy);
            }
            Boolean audioSuppress = audio.suppress();
            if (audioSuppress != null) {
                resultPreset.disableAudio().setValue(audioSuppress);
            }
        }

        ContainerSettings container = preset.container();
        if (container != null) {
            Boolean useFastStart = container.useFastStart();
            if (useFastStart != null) {
                resultPreset.useFastStart().setValue(useFastStart);
            }
            // A null or empty format skips muxer selection, so the base preset's muxer and file
            // extension stay in place.
            if (!Strings.isNullOrEmpty(container.format())) {
                // specifying the container equals selecting the muxer, we select a fitting muxer by codecs and container format
                VideoEncoder encoder = resultPreset.videoEncoder().getValue();
                AudioStream audioEncoder = resultPreset.audioEncoder().getValue();
                // The format string matches case-insensitively against a format's name, its
                // description or any of its aliases, and the first match in ContainerFormat.all()
                // order wins. If nothing matches, IllegalOutputSettingException is thrown.
                ContainerFormat containerFormat = ContainerFormat.all().stream().filter(c -> c.getName().equalsIgnoreCase(container.format()) || c.getDescription().equalsIgnoreCase(container.format())
                        || c.getAliases().stream().anyMatch(a -> a.equalsIgnoreCase(container.format()))
                ).findFirst().orElseThrow(() -> new IllegalOutputSettingException(MessageFormat.format("Unknown container format {0}", container.format())));
                MediaOption muxer = findMuxer(
                        containerFormat,
                        encoder != null ? encoder.getCodec() : null,
                        audioEncoder != null ? audioEncoder.getCodec() : null
                );
                if (muxer == null) {
                    throw new IllegalOutputSettingException(MessageFormat.format("No muxer found for container format {0}", container.format()));
                }
                resultPreset.muxer().setValue(muxer);
                // use extension when specifying muxers
                if (!muxer.getAliases().isEmpty()) {
                    // The first alias of the chosen muxer becomes the file extension; a muxer with
                    // no aliases keeps the existing extension.
                    resultPreset.fileExtension().setValue(muxer.getAliases().getFirst());
                }
                // A muxer whose type does not carry video forces disableVideo to true, even when
                // the video settings asked for suppress false.
                if (!muxer.getType().getMediaTypes().contains(MediaType.VIDEO)) {
                    logger.debug("Suppressing video for container format {}", container.format());
                    resultPreset.disableVideo().setValue(true);
                }
                // Likewise, a muxer without audio forces disableAudio to true, whatever the audio
                // settings said.
                if (!muxer.getType().getMediaTypes().contains(MediaType.AUDIO)) {
                    logger.debug("Suppressing audio for container format {}", container.format());
                    resultPreset.disableAudio().setValue(true);
                }
            }
        }

        if (preset.video() != null) {
            if (!Strings.isNullOrEmpty(preset.video().cameraLut())) {
                // LUT strings are turned into LUT sources by the resolver; null or empty strings
                // leave the base preset's LUTs unchanged.
                resultPreset.cameraLut().setValue(lutResolver.toLutSource(preset.video().cameraLut()));
            }
            if (!Strings.isNullOrEmpty(preset.video().creativeLut())) {
                resultPreset.creativeLut().setValue(lutResolver.toLutSource(preset.video().creativeLut()));
            }
        }

        return resultPreset;
    }

    /**
     * The transcoder's muxer for a container format. ProRes video takes a ProRes muxer whatever
     * the format asks (the ProRes export session, or AV Foundation's on Apple silicon); otherwise
     * the first muxer of the format. Null when no muxer handles it.
     */
    private MediaOption findMuxer(final ContainerFormat format, final VideoCodec videoCodec, final AudioCodec audioCodec) {
        final List<MediaOption> muxers = componentRegistry.getMuxers();
        // A null video codec, which means no encoder was chosen, fails this equals check and goes
        // straight to matching by format.
        if (VideoCodec.PRORES.equals(videoCodec)) {
            if (muxers.contains(ProResExportSession.CODEC_FORMAT)) {
                return ProResExportSession.CODEC_FORMAT;
            }
            // When neither ProRes muxer is registered, control falls through to the general match
            // by format.
            if (HardwareSupport.isAppleSilicon() && muxers.contains(AVFoundationMuxer.MUXER_TYPE)) {
                return AVFoundationMuxer.MUXER_TYPE;
            }
        }
        // Compares each registered muxer's type with the container format and returns the first
        // equal one.
        return muxers.stream().filter(m -> m.getType().equals(format)).findFirst().orElse(null);
    }
}
