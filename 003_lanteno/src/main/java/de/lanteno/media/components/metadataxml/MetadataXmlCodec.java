/*
 * Converts media metadata between in-memory objects and JDOM elements, mostly as pairs of an
 * xxxElement writer and a matching parseXxx reader. It covers the container and streams of a media
 * file, still-picture containers, folder container lists, a playable flag and audio channel
 * mappings. metadataElement builds an av-container with container-level children, one stream child
 * per track and an optional additional-metadata block. parseMetadata reads the same names back
 * into a ContainerBuilder and hands each stream child to parseStream, which picks a video, audio,
 * data or subtitle builder from the stream's type child. Numbers, booleans, rationals and arrays
 * go through helpers inherited from ElementCodec, while enums are stored by name() and codecs and
 * formats by getName, so each writer and its reader must stay in step. The class keeps no mutable
 * state beyond its logger; readers called with strict=true first require the root's format-version
 * attribute to equal SUPPORTED_FORMAT_VERSION.
 */
package de.lanteno.media.components.metadataxml;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.primitives.Ints;

import de.lanteno.base.Pair;
import de.lanteno.base.Version;
import de.lanteno.content.Folder;
import de.lanteno.math.IntRational;
import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.codec.ChannelLayout;
import de.lanteno.media.av.CleanAperture;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.av.ColorMatrix;
import de.lanteno.media.av.ColorPrimaries;
import de.lanteno.media.av.ColorRange;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.Dimension2;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.Labeled;
import de.lanteno.media.av.ChannelLayout2;
import de.lanteno.media.av.MediaFormat;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.Named2;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.SampleFormat;
import de.lanteno.media.av.ScanType;
import de.lanteno.media.av.ColorSpace;
import de.lanteno.media.av.codec.H264Level;
import de.lanteno.media.av.codec.H264Profile;
import de.lanteno.media.av.codec2.VideoLevel;
import de.lanteno.media.av.codec2.VideoProfile;
import de.lanteno.media.av.mapping.AudioMapping;
import de.lanteno.media.av.mapping.ChannelRef;
import de.lanteno.media.av.mapping.ChannelSet;
import de.lanteno.media.av.stream.Picture;
import de.lanteno.media.av.stream.MediaFile;
import de.lanteno.media.av.stream.Channel2;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.stream.VideoTrack;
import de.lanteno.media.av.builder.AudioStreamBuilder;
import de.lanteno.media.av.builder.ContainerBuilder;
import de.lanteno.media.av.builder.DataStreamBuilder;
import de.lanteno.media.av.builder.PictureContainerBuilder;
import de.lanteno.media.av.builder.SubtitleStreamBuilder;
import de.lanteno.media.av.builder.VideoStreamBuilder;
import de.lanteno.media.av.metadata2.ExifData;
import de.lanteno.media.av.metadata2.TiffData;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.components.folders.FolderMediaContainerInfo;
import de.lanteno.media.components.folders.MediaContainer;
import de.lanteno.media.components.metadata2.PlayableMetadata;
import de.lanteno.xml2.XmlUtils;
import de.lanteno.xml.ElementCodec;
import de.lanteno.xml.ValueParseException;

import jakarta.annotation.Nonnull;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.commons.codec.net.QuotedPrintableCodec;
import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances carry only a logger, so create() simply returns a fresh object and one instance can
 * serve both writing and parsing.
 */
public class MetadataXmlCodec extends ElementCodec {

    /**
     * Stamped as the format-version attribute by metadataElement, pictureContainerElement,
     * folderMediaContainerInfoElement and avFoundationMetadataElement; checkFormatVersion accepts
     * only a version that compares equal to it, so changing it makes strict parsing reject every
     * document stored with the old value.
     */
    private static final Version SUPPORTED_FORMAT_VERSION = new Version(0, 5, 7);

    private static final String FORMAT_VERSION_ATTR = "format-version";
    private static final String STRIDE_ATTR = "stride";
    private static final String PICTURE_CONTAINER = "picture-container";

    protected static final String AV_CONTAINER = "av-container";
    protected static final String STREAM = "stream";
        /**
         * Several constants below share the text "type" (TYPE, TYPE_ATTRIBUTE, TYPE_ELEMENT,
         * TYPE_ALT, TYPE_NAME); they are separate fields, so changing one value leaves the others
         * and the documents they read untouched.
         */
        protected static final String TYPE = "type";

        // general stream properties
        protected static final String SIZE = "size";
        protected static final String BITRATE = "bitrate";
        protected static final String INDEX = "index";

        // AVContainer properties
        protected static final String MATERIAL_PACKAGE_ID = "materialPackageId";
        protected static final String OPERATIONAL_PATTERN_LABEL = "operationalPatternLabel";
        protected static final String ACQUISITION_TIMESTAMP = "acquisition-timestamp";
        protected static final String START_TIME = "start-time";
        protected static final String DURATION = "duration";
        protected static final String TIMECODE = "timecode";

        // AVStream properties
        protected static final String TIME_BASE = "time-base";
        /**
         * The same text serves as the stream's time-base child element (timeBaseElement) and as
         * the time-base attribute on every time-value element written by timeValueElement.
         */
        protected static final String TIME_BASE_ELEMENT = "time-base";

        // VideoStream properties
        protected static final String FRAME_RATE = "frame-rate";
        protected static final String DISPLAY_ASPECT_RATIO = "display-aspect-ratio";
        protected static final String SAMPLE_ASPECT_RATIO = "sample-aspect-ratio";
        protected static final String PIXEL_ASPECT_RATIO = "pixel-aspect-ratio";
        /**
         * Same text as FRAME_RATE, which is used both as a stream child element name and as the
         * attribute carrying the frame rate on the container's timecode element.
         */
        protected static final String FRAME_RATE_ALT = "frame-rate";
        protected static final String AVG_FRAME_RATE = "avg-frame-rate";
        protected static final String VFR_HEURISTICS = "vfr-heuristics";

        // Codec2-related properties
        protected static final String CODEC = "codec";
        protected static final String FOURCC = "fourcc";
        protected static final String URI_ATTR = "uri";

        // MediaFile properties
        protected static final String CONTAINER_FORMAT = "container-format";
        protected static final String ENCODER = "encoder";
        protected static final String ENCODER_VERSION = "encoder-version";

        // AdditionalMetadata properties
        protected static final String ADDITIONAL_METADATA = "additional-metadata";
        protected static final String METADATA_ITEM = "metadata-item";
        protected static final String KEY = "key";
        /**
         * Attribute on metadata-item holding the ValueType name; it is left off for plain strings.
         */
        protected static final String TYPE_ATTRIBUTE = "type";

        protected static final String TYPE_ELEMENT = "type";
        protected static final String HEIGHT = "height";
        protected static final String WIDTH = "width";
        protected static final String ROTATION_ANGLE = "rotation-angle";
        protected static final String NUM_FRAMES = "num-frames";
        protected static final String BITS_PER_SAMPLE = "bits-per-sample";
        /**
         * Written for Picture tracks by streamElement and read back for AUDIO streams with
         * parseInt.
         */
        private static final String NUM_FRAMES_PER_PACKET = "num-frames-per-packet";
        protected static final String CHANNEL_LAYOUT = "channel-layout";
        /**
         * Same text as CHANNEL_LAYOUT: that one names a stream child element, this one the
         * attribute on each out-track of an audio mapping.
         */
        protected static final String CHANNEL_LAYOUT_ATTR = "channel-layout";
        protected static final String FRAME_SAMPLE_SIZE = "frame-sample-size";
        protected static final String SAMPLE_RATE = "sample-rate";
        protected static final String SAMPLE_FORMAT = "sample-format";
        protected static final String PIXEL_FORMAT = "pixel-format";
        protected static final String SCAN_TYPE = "scan-type";
        protected static final String KEY_FRAME_POSITIONS = "key-frame-positions";

        protected static final String COLOR_PRIMARIES = "color-primaries";
        protected static final String COLOR_MATRIX = "color-matrix";
        protected static final String COLOR_RANGE = "color-range";
        protected static final String TRANSFER_CHARACTERISTICS = "transfer-characteristics";
        protected static final String COLOR_GAMMA_EXTRA_INFO = "color-gamma-extra-info";


        /**
         * The writer picks the H.264 or HEVC name from the runtime class of the stream's profile
         * or level extension, and parseStream maps each name back to the matching class.
         */
        protected static final String H264_PROFILE = "h264-profile";
        protected static final String H264_LEVEL = "h264-level";
        protected static final String HEVC_PROFILE = "hevc-profile";
        protected static final String HEVC_LEVEL = "hevc-level";

        /**
         * Shared by fourccElement and parseFourcc so both sides use the same ASCII charset;
         * quoted-printable keeps printable bytes as they are and escapes the rest as an equals
         * sign plus two hex digits.
         */
        private static final QuotedPrintableCodec QUOTED_PRINTABLE_CODEC = new QuotedPrintableCodec("ASCII");
    protected static final String ID_ATTRIBUTE = "id";
    protected static final String TITLE = "title";
    protected static final String TIMESTAMP = "timestamp";
    protected static final String DESCRIPTION = "description";
    protected static final String TYPE_ALT = "type";

    /**
     * Public names for the audio mapping block, which has its own writer and reader and carries no
     * format-version attribute.
     */
    public static final String AUDIO_MAPPING = "audio-mapping";
        public static final String OUT_TRACK = "out-track";
        public static final String CHANNEL = "channel";
        public static final String IN_TRACK = "in-track";
        public static final String IN_CHANNEL = "in-channel";

    private static final String EXIF = "exif";
    private static final String DATE_TIME_ORIGINAL = "date-time-original";
    private static final String LENSE_MODEL = "lense-model";
    private static final String EXPOSURE_TIME = "exposure-time";
    private static final String F_NUMBER = "f-number";
    private static final String FOCAL_LENGTH = "focal-length";
    private static final String PHOTOGRAPHIC_SENSITIVITY = "photographic-sensitivity";

    private static final String TIFF = "tiff";
    private static final String MAKE = "make";
    private static final String MODEL = "model";
    private static final String ORIENTATION = "orientation";

    /**
     * parseFolderMediaContainerInfo only picks up children with this name; the child element
     * itself is produced by each container format's serializer.
     */
    public static final String FOLDER_MEDIA_CONTAINER = "folder-media-container";
    private static final String FOLDER_MEDIA_CONTAINER_INFO = "folder-media-container-info";
    private static final String PROCESSED = "processed";
    /**
     * Attribute whose value selects the entry of the folders MediaFormat.FORMATS table that
     * deserializes a container element.
     */
    public static final String TYPE_NAME = "type";
    private static final String AV_FOUNDATION_METADATA = "av-foundation-metadata";

    private static final String PLAYABLE = "playable";

    private static final String CLEAN_APERTURE = "clean-aperture";
    private static final String VOFFSET = "voffset";
    private static final String HOFFSET = "hoffset";

    private static final String CONTAINER_KEYWORDS = "container-keywords";
    private static final String CONTAINER_KEYWORD = "container-keyword";

    /**
     * Named after the runtime class, so a subclass logs under its own name.
     */
    private final Logger LOGGER = LoggerFactory.getLogger(getClass().getName());

    public static MetadataXmlCodec create() {
        return new MetadataXmlCodec();
    }

    /**
     * The text is whatever Dimension2.toString yields, and parseDimension reads it back with
     * Dimension2.parse, so those two must agree on the layout of the string.
     */
    public Element dimensionElement(Dimension2 dimension, String name) {
        Preconditions.checkNotNull(dimension, "null dimension");
        Element element = new Element(name);
        element.setText(dimension.toString());
        return element;
    }

    /**
     * Same pattern as dimensionElement: AspectRatio.toString on write, AspectRatio.parse on read
     * via parseAspectRatio.
     */
    public Element aspectRatioElement(AspectRatio aspectRatio, String name) {
        Preconditions.checkNotNull(aspectRatio, "null aspect ratio");
        Element element = new Element(name);
        element.setText(aspectRatio.toString());
        return element;
    }

    /**
     * Wraps width and height in a Dimension2 first, so both paths produce identical text.
     */
    public Element dimensionElement(int width, int height, String name) {
        return dimensionElement(new Dimension2(width, height), name);
    }

    /**
     * Ints.toByteArray turns the int code into its four big-endian bytes before quoting; if those
     * bytes are the ASCII letters a, v, c and 1 the text is just avc1, while a zero byte would
     * appear as =00.
     */
    public Element fourccElement(FourCC fourcc) {
        Preconditions.checkNotNull(fourcc);

        try {
            byte[] quotedBuffer = QUOTED_PRINTABLE_CODEC.encode(Ints.toByteArray(fourcc.getCode()));
            // ASCII is one of the charsets every Java platform must support, so the
            // UnsupportedEncodingException branch below is not expected to run and is rethrown as
            // an Error.
            return new Element(FOURCC).setText(new String(quotedBuffer, "ASCII"));
        } catch (UnsupportedEncodingException e) {
            // unlikely
            throw new Error(e);
        }
    }

    /**
     * A null element fails the precondition with NullPointerException; surrounding whitespace in
     * the text is trimmed before Dimension2.parse sees it.
     */
    public Dimension2 parseDimension(Element element) {
        Preconditions.checkNotNull(element, "null element not allowed");
        return Dimension2.parse(element.getTextTrim());
    }

    public AspectRatio parseAspectRatio(Element element) {
        Preconditions.checkNotNull(element, "null element not allowed");
        return AspectRatio.parse(element.getTextTrim());
    }

    /**
     * Children are added in a fixed order: container format, bitrate, optional time values,
     * timecode, labels and package ids, one stream per track in getTracks order, then additional
     * metadata; each optional part is left out when its value is absent, and parseMetadata
     * supplies the matching default.
     */
    public Element metadataElement(MediaFile metadata) {
        Preconditions.checkNotNull(metadata, "null metadata");

        Element containerElement = new Element(AV_CONTAINER);

        // This attribute is what checkFormatVersion later parses with Version.parse and compares
        // against SUPPORTED_FORMAT_VERSION.
        containerElement.setAttribute(FORMAT_VERSION_ATTR, SUPPORTED_FORMAT_VERSION.toTruncatedString(3));

        containerElement.addContent(containerFormatElement(metadata.getContainerFormat()));
        containerElement.addContent(longElement(metadata.getBitRate(), BITRATE));
        if (metadata.getDuration() != null) {
            containerElement.addContent(timeValueElement(metadata.getDuration(), DURATION));
        }
        // A zero start time is dropped as well as a null one; parseMetadata falls back to
        // RationalTime.ZERO when the element is missing, so zero still reads back as zero.
        if (
                metadata.getStartTime() != null
                        && !metadata.getStartTime().equals(RationalTime.ZERO)
        ) {
            containerElement.addContent(timeValueElement(metadata.getStartTime(), START_TIME));
        }
        // -1 is the sentinel for no acquisition timestamp; parseMetadata restores -1 when the
        // element is missing.
        if (metadata.getAcquisitionTimestamp() != -1) {
            containerElement.addContent(longElement(metadata.getAcquisitionTimestamp(), ACQUISITION_TIMESTAMP));
        }

        if (metadata.getTimecode() != null) {
            // The frame-rate attribute must accompany the timecode text, because parseMetadata
            // needs it to rebuild the Timecode through FrameRate.parse2.
            containerElement.addContent(
                    new Element(TIMECODE).setText(metadata.getTimecode().toString())
                    .setAttribute(FRAME_RATE, metadata.getTimecode().getFrameRate().toString())
            );
        }

        // The label is stored under encoder and the description under encoder-version;
        // parseMetadata passes them back to setLabel and setDescription, and likewise the alt
        // package id goes through the operationalPatternLabel element.
        if (metadata.getLabel() != null) {
            containerElement.addContent(new Element(ENCODER).setText(metadata.getLabel()));
        }

        if (metadata.getDescription() != null) {
            containerElement.addContent(new Element(ENCODER_VERSION).setText(metadata.getDescription()));
        }

        if (metadata.getMaterialPackageId() != null) {
            containerElement.addContent(new Element(MATERIAL_PACKAGE_ID).setText(metadata.getMaterialPackageId()));
        }

        if (metadata.getAltPackageId() != null) {
            containerElement.addContent(new Element(OPERATIONAL_PATTERN_LABEL).setText(metadata.getAltPackageId()));
        }

        for (Track track : metadata.getTracks()) {
            containerElement.addContent(streamElement(track));
        }

        // getMetadata must return a non-null map, since isEmpty is called on it directly; an empty
        // map produces no additional-metadata element at all.
        Map<String, Object> additionalInfo = metadata.getMetadata();
        if (!additionalInfo.isEmpty()) {
            containerElement.addContent(additionalMetadataElement(additionalInfo));
        }

        return containerElement;
    }

    /**
     * Only the container's main video track is described, and its fields are written straight
     * under picture-container rather than inside a stream child; parsePictureContainer also
     * accepts an optional codec child that this writer does not emit.
     */
    public Element pictureContainerElement(Channel2 pictureContainer) {
        VideoTrack pictureStream = pictureContainer.getMainVideoTrack();

        Element containerElement = new Element(PICTURE_CONTAINER);

        containerElement.setAttribute(FORMAT_VERSION_ATTR, SUPPORTED_FORMAT_VERSION.toTruncatedString(3));

        // getFormat must be non-null here, since containerFormatElement calls getName on it and
        // the keyword check below calls supportsKeywords.
        containerElement.addContent(containerFormatElement(pictureContainer.getFormat()));

        AspectRatio pictureAspectRatio = pictureStream.getPixelAspectRatio();
        if (pictureAspectRatio != null) {
            containerElement.addContent(aspectRatioElement(pictureAspectRatio, PIXEL_ASPECT_RATIO));
        }

        containerElement.addContent(dimensionElement(pictureStream.getWidth(), pictureStream.getHeight(), FRAME_SAMPLE_SIZE));

        // A zero angle is left out; parsePictureContainer only sets a rotation when the element
        // exists, so the builder's own default applies on read.
        if (pictureStream.getRotationAngle() != 0) {
            containerElement.addContent(floatElement(pictureStream.getRotationAngle(), ROTATION_ANGLE));
        }

        PixelFormat pixelFormat = pictureStream.getPixelFormat();
        if (pixelFormat != null)
        {
            containerElement.addContent(pixelFormatElement(pixelFormat));
        }

        // EXIF and TIFF data are looked up as extensions keyed by their class and are written only
        // when present; the reader puts them back under the same keys.
        ExifData exifData = pictureContainer.getExtension(ExifData.class);
        if (exifData != null)
        {
            containerElement.addContent(exifElement(exifData));
        }

        TiffData tiffData = pictureContainer.getExtension(TiffData.class);
        if (tiffData != null)
        {
            containerElement.addContent(tiffElement(tiffData));
        }

        // The keyword list comes from getLanguages and is written only for formats that report
        // keyword support; parsePictureContainer applies the same supportsKeywords check before
        // reading it.
        if (pictureContainer.getFormat().supportsKeywords() && pictureContainer.getLanguages() != null) {
            containerElement.addContent(containerKeywordsElement(pictureContainer.getLanguages()));
        }

        return containerElement;
    }

    /**
     * Each field becomes a child only when present; null and empty strings are both dropped, and
     * parseExif turns empty text back into null, so an empty string and a missing one read back
     * the same way.
     */
    public Element exifElement(ExifData exifData)
    {
        Element element = new Element(EXIF);
        if (!Strings.isNullOrEmpty(exifData.getDateTimeOriginal())) {
            element.addContent(new Element(DATE_TIME_ORIGINAL).setText(exifData.getDateTimeOriginal()));
        }
        if (exifData.getExposureTime() != null) {
            element.addContent(doubleElement(exifData.getExposureTime(), EXPOSURE_TIME));
        }
        if (exifData.getFNumber() != null) {
            element.addContent(doubleElement(exifData.getFNumber(), F_NUMBER));
        }
        if (exifData.getFocalLength() != null) {
            element.addContent(doubleElement(exifData.getFocalLength(), FOCAL_LENGTH));
        }
        if (exifData.getPhotographicSensitivity() != null) {
            // Photographic sensitivity is an int array and goes through the inherited
            // intArrayElement, mirrored by parseIntArray in parseExif.
            element.addContent(intArrayElement(exifData.getPhotographicSensitivity(), PHOTOGRAPHIC_SENSITIVITY));
        }
        if (!Strings.isNullOrEmpty(exifData.getLenseModel())) {
            element.addContent(new Element(LENSE_MODEL).setText(exifData.getLenseModel()));
        }
        return element;
    }

    /**
     * Every child is optional and missing ones become null; no presence check is made on element
     * itself, so a null element fails on its first getChild call.
     */
    public ExifData parseExif(Element element)
    {
        ExifData.Builder builder = new ExifData.Builder();
        Element dateTimeOriginal = element.getChild(DATE_TIME_ORIGINAL);
        builder.setDateTimeOriginal(dateTimeOriginal != null ? Strings.emptyToNull(dateTimeOriginal.getTextTrim()) : null);
        Element exposureTime = element.getChild(EXPOSURE_TIME);
        builder.setExposureTime(exposureTime != null ? parseDouble(exposureTime) : null);
        Element fNumber = element.getChild(F_NUMBER);
        builder.setFNumber(fNumber != null ? parseDouble(fNumber) : null);
        Element focalLength = element.getChild(FOCAL_LENGTH);
        builder.setFocalLength(focalLength != null ? parseDouble(focalLength) : null);
        Element lenseModel = element.getChild(LENSE_MODEL);
        builder.setLenseModel(lenseModel != null ? Strings.emptyToNull(lenseModel.getTextTrim()) : null);
        Element photographicSensitivity = element.getChild(PHOTOGRAPHIC_SENSITIVITY);
        builder.setPhotographicSensitivity(photographicSensitivity != null ? parseIntArray(photographicSensitivity) : null);
        return builder.build();
    }

    /**
     * Make and model follow the same null-or-empty rule as the EXIF strings; orientation is
     * written with longElement and read back with parseLong.
     */
    public Element tiffElement(TiffData tiffData)
    {
        Element element = new Element(TIFF);
        if (!Strings.isNullOrEmpty(tiffData.getMake())) {
            element.addContent(new Element(MAKE).setText(tiffData.getMake()));
        }
        if (!Strings.isNullOrEmpty(tiffData.getModel())) {
            element.addContent(new Element(MODEL).setText(tiffData.getModel()));
        }
        if (tiffData.getOrientation() != null) {
            element.addContent(longElement(tiffData.getOrientation(), ORIENTATION));
        }
        return element;
    }

    /**
     * Mirrors tiffElement: absent or blank make and model become null, and a missing orientation
     * stays null.
     */
    public TiffData parseTiff(Element element)
    {
        TiffData.Builder builder = new TiffData.Builder();
        Element make = element.getChild(MAKE);
        builder.setMake(make != null ? Strings.emptyToNull(make.getTextTrim()) : null);
        Element model = element.getChild(MODEL);
        builder.setModel(model != null ? Strings.emptyToNull(model.getTextTrim()) : null);
        Element orientation = element.getChild(ORIENTATION);
        builder.setOrientation(orientation != null ? parseLong(orientation) : null);
        return builder.build();
    }

    /**
     * The text is ContainerFormat.getName, read back through ContainerFormat.fromName in
     * parseContainerFormat; a null format fails with NullPointerException.
     */
    public Element containerFormatElement(ContainerFormat containerFormat)
    {
        return new Element(CONTAINER_FORMAT).setText(containerFormat.getName());
    }

    /**
     * The time base is written as a rational via toIntRational and read back by parseTimestamp.
     */
    public Element timeBaseElement(TimeBase timebase) {
        return super.rationalElement(timebase.toIntRational(), TIME_BASE);
    }

    @SneakyThrows
    public TimeBase parseTimestamp(Element element) {
        try {
            return TimeBase.of(parseRational(element));
        } catch (ValueParseException e) {
            throw new ValueParseException("Cannot parse timestamp value from element " + element.getName(), e);
        }
    }

    /**
     * Uses the stream-level frame-rate element name; the two-argument form is also used for
     * avg-frame-rate.
     */
    public Element frameRateElement(FrameRate frameRate) {
        return frameRateElement(frameRate, FRAME_RATE);
    }

    public Element frameRateElement(FrameRate frameRate, String name) {
        return rationalElement(frameRate, name);
    }

    /**
     * Returns null when parseRational yields null instead of building a frame rate; parse failures
     * are rewrapped with the element name attached.
     */
    @SneakyThrows
    public FrameRate parseFrameRate(Element element) {
        try {
            IntRational rational = parseRational(element);
            if (rational == null) {
                    return null;
            }
            return FrameRate.fromRational(rational);
        } catch (ValueParseException e) {
            throw new ValueParseException("Cannot parse framerate value from element " + element.getName(), e);
        }
    }

    /**
     * A finite value becomes its tick count as text plus a time-base attribute, for example 90
     * ticks at 1/30 becomes time-base="1/30" with text 90; non-finite values get an empty element
     * with a constant attribute, which parseTimeValue checks before anything else.
     */
    public Element timeValueElement(RationalTime timeValue, String name) {
        Element element;

        if (timeValue.isFinite()) {
            element = longElement(timeValue.ticks, name);
            element.setAttribute(TIME_BASE, timeValue.timebase.toString());
        } else {
            // The tests run in order INVALID, INDEFINITE (MAX_TIME), POS_INFINITY, NEG_INFINITY,
            // so a value matching more than one is written as the first that matches.
            if (!timeValue.isValid()) {
                element = new Element(name);
                element.setAttribute("constant", "INVALID");
            }
            else if (timeValue.isMaxTime()) {
                element = new Element(name);
                element.setAttribute("constant", "INDEFINITE");
            }
            else if (timeValue.isPosInfinity()) {
                element = new Element(name);
                element.setAttribute("constant", "POS_INFINITY");
            }
            else if (timeValue.isNegInfinity()) {
                element = new Element(name);
                element.setAttribute("constant", "NEG_INFINITY");
            }
            else {
                // Neither a constant nor a time base is written here, so parseTimeValue takes its
                // plain tick-count path for such an element.
                element = new Element(name);
            }
        }

        return element;
    }

    /**
     * <p>Parse timeValue (as represented by <code>RationalTime</code>) from an XML element.
     * The expected format is eg as follows:</p>
     * <pre>
     *     <start-time time-base="1/60">0</start-time>
     *     <duration time-base="1/1000">69560</duration>
     *
     * </pre>
     *
     * @param element containing the timeValue representation
     * @return new RationalTime instance
     */
    @SneakyThrows
    public RationalTime parseTimeValue(Element element) {
        try {
            // The constant attribute takes priority over text and time base; its four names mirror
            // timeValueElement, with INDEFINITE mapped to MAX_TIME, and any other name is
            // rejected.
            String invalid = element.getAttributeValue("constant");
            if (invalid != null) {
                if (invalid.equals("INVALID")) {
                    return RationalTime.INVALID;
                }
                else if (invalid.equals("INDEFINITE")) {
                    return RationalTime.MAX_TIME;
                }
                else if (invalid.equals("POS_INFINITY")) {
                    return RationalTime.POS_INFINITY;
                }
                else if (invalid.equals("NEG_INFINITY")) {
                    return RationalTime.NEG_INFINITY;
                }
                else {
                    throw new ValueParseException("Cannot parse timevalue of constant " + invalid);
                }
            }
            // Without a time-base attribute the text is taken as a bare tick count for
            // RationalTime.ofTicks.
            String timeBaseAttr = element.getAttributeValue(TIME_BASE);
            if (timeBaseAttr == null) {
                // no time base: plain tick count
                return RationalTime.ofTicks(parseLong(element));
            }
            else {
                TimeBase timeBase = TimeBase.parse(timeBaseAttr);

                String valueStr = element.getTextTrim();
                // Text containing a colon is read as a timecode against the parsed time base, and
                // the result uses the frame count and the timecode's own time base instead of the
                // raw text.
                if (valueStr.contains(":")) {
                    // value given as timecode
                    Timecode tc = Timecode.parse(timeBase, valueStr);
                    return RationalTime.of(tc.getFrameCount(), tc.getTimebase());
                }

                long value = parseLong(element);

                return RationalTime.of(value, timeBase);
            }
        } catch (NumberFormatException e) {
            // NumberFormatException from the numeric parsing is converted, and a
            // ValueParseException from a nested parse is wrapped again, so callers see one
            // exception type naming the element.
            throw new ValueParseException("Cannot parse timevalue from element " + element.getName(), e);
        } catch (ValueParseException e) {
            throw new ValueParseException("Cannot parse timevalue from element " + element.getName(), e);
        }
    }

    /**
     * Each missing optional child gets the same default that metadataElement's omission stands
     * for: INVALID duration, ZERO start time, -1 acquisition timestamp and null for the rest.
     */
    public MediaFile parseMetadata(Element element, boolean strict) {
        if (strict) {
            // With strict=true, a missing or different format-version aborts the parse before any
            // child is read.
            checkFormatVersion(element);
        }

        List<Track> streams = new ArrayList<>();

        // A missing container-format child leaves the format null instead of failing.
        Element formatElement = element.getChild(CONTAINER_FORMAT);
        ContainerFormat containerFormat = formatElement != null ? parseContainerFormat(formatElement) : null;
        // bitrate is read without a presence check. metadataElement always writes bitrate but
        // writes duration only when it is non-null, so a missing duration reads back as invalid.
        long bitrate = parseLong(element.getChild(BITRATE));
        Element durationElement = element.getChild(DURATION);
        RationalTime duration = durationElement != null ? parseTimeValue(durationElement) : RationalTime.INVALID;
        RationalTime startTime;
        Element startTimeElement = element.getChild(START_TIME);
	    startTime = startTimeElement != null ? parseTimeValue(startTimeElement) : RationalTime.ZERO;

        long acquisitionTimestamp;
        Element acquisitionTimestampElement = element.getChild(ACQUISITION_TIMESTAMP);
        if (acquisitionTimestampElement != null) {
            acquisitionTimestamp = parseLong(acquisitionTimestampElement);
        } else {
            acquisitionTimestamp = -1;
        }

        Timecode timecode;
        Element timecodeElement = element.getChild(TIMECODE);
        if (timecodeElement != null) {
            // The frame rate comes from the timecode's frame-rate attribute, which metadataElement
            // writes alongside the timecode text.
            timecode = Timecode.parse(FrameRate.parse2(timecodeElement.getAttributeValue(FRAME_RATE)), timecodeElement.getTextTrim());
        } else {
            timecode = null;
        }

	    Element encoderElement = element.getChild(ENCODER);
        String encoder = null;
        if (encoderElement != null) {
            encoder = encoderElement.getTextTrim();
        }
	    Element encoderVersionElement = element.getChild(ENCODER_VERSION);
        String encoderVersion = null;
        if (encoderVersionElement != null) {
            encoderVersion = encoderVersionElement.getTextTrim();
        }

	    Element materialPackageIdElement = element.getChild(MATERIAL_PACKAGE_ID);
        String materialPackageId = null;
        if (materialPackageIdElement != null) {
            materialPackageId = materialPackageIdElement.getTextTrim();
        }

	    Element operationalPatternLabelElement = element.getChild(OPERATIONAL_PATTERN_LABEL);
        String operationalPatternLabel = null;
        if (operationalPatternLabelElement != null) {
            operationalPatternLabel = operationalPatternLabelElement.getTextTrim();
        }

        // The counter only advances when a stream is skipped, so the logged number counts skipped
        // streams from zero rather than giving the child's position.
        int i = 0;
        for (Element streamElement : element.getChildren(STREAM)) {
            // parseStream returns null only for a stream without a type child; an unrecognised
            // type throws and ends the whole parse.
            Track stream = parseStream(streamElement);
            if (stream != null) {
                streams.add(stream);
            } else {
                LOGGER.debug("ignoring stream #" + i++);
            }
        }

        Element additionalMetadataElement = element.getChild(ADDITIONAL_METADATA);
        // A TreeMap keeps the extension keys sorted no matter what order the metadata items had in
        // the XML.
        TreeMap<String, Object> extensions = Maps.newTreeMap();
        if (additionalMetadataElement != null) {
            extensions.putAll(parseAdditionalMetadata(additionalMetadataElement));
        }

        ContainerBuilder containerBuilder = new ContainerBuilder();

        containerBuilder.setFormat(containerFormat);
        containerBuilder.setBitRate(bitrate);
        containerBuilder.setDuration(duration);
        containerBuilder.setStartTime(startTime);
        containerBuilder.setAcquisitionTimestamp(acquisitionTimestamp);
        containerBuilder.setTimecode(timecode);
        containerBuilder.setLabel(encoder);
        containerBuilder.setDescription(encoderVersion);
        containerBuilder.setMaterialPackageId(materialPackageId);
        containerBuilder.setAltPackageId(operationalPatternLabel);
        containerBuilder.setStreams(streams);
        containerBuilder.setExtensions(extensions);

        return containerBuilder.build();
    }

    /**
     * Null-safe: a missing element gives a null format, and otherwise the trimmed text goes to
     * ContainerFormat.fromName.
     */
    public ContainerFormat parseContainerFormat(Element element)
    {
        return (element == null) ? null : ContainerFormat.fromName(element.getTextTrim());
    }

    /**
     * The common fields come first, then the type-specific ones; parseStream reads children by
     * name, so their order only matters for the look of the output.
     */
    public Element streamElement(Track stream) {
        Preconditions.checkNotNull(stream, "null metadata");

        Element streamElement = new Element(STREAM);

        streamElement.addContent(typeElement(stream.getMediaType()));

        // A track without a codec gets no codec child, and parseCodec then yields null for it on
        // read.
        Codec2 codec = stream.getCodec();
        if (codec != null) {
             streamElement.addContent(codecElement(codec));
        } else {
             LOGGER.debug("codec missing from metadata, fourCC " + stream.getFourCC());
        }

        // The index is always written; parseStream reads it with parseInt without a presence
        // check.
        streamElement.addContent(longElement(stream.getSourceIndex(), INDEX));

        FourCC fourCC = stream.getFourCC();
        if (fourCC != null) {
            streamElement.addContent(fourccElement(fourCC));
        }

        URI uri = stream.getUri();
        if (uri != null) {
            streamElement.addContent(uriElement(uri));
        }

        // The time base is always written; getTimeBase must be non-null, since timeBaseElement
        // calls toIntRational on it.
        streamElement.addContent(timeBaseElement(stream.getTimeBase()));

        if (!RationalTime.ZERO.equals(stream.getDurationPts())) {
            streamElement.addContent(timeValueElement(stream.getDurationPts(), START_TIME));
        }
        streamElement.addContent(timeValueElement(stream.getStartPts(), DURATION));
        streamElement.addContent(longElement(stream.getBitRate(), BITRATE));

        if (stream instanceof VideoTrack) {
            VideoTrack visualTrack = (VideoTrack) stream;

            AspectRatio sampleAspectRatio = visualTrack.getPixelAspectRatio();
            if (sampleAspectRatio != null) {
                streamElement.addContent(aspectRatioElement(sampleAspectRatio, SAMPLE_ASPECT_RATIO));
            }
            streamElement.addContent(dimensionElement(visualTrack.getWidth(),
                                                      visualTrack.getHeight(),
                                                      FRAME_SAMPLE_SIZE));
            PixelFormat pixelFormat = visualTrack.getPixelFormat();
            if (pixelFormat != null) {
                streamElement.addContent(pixelFormatElement(pixelFormat));
            }
        }

        // A Picture track is written with the audio fields sample-rate, sample-format,
        // channel-layout and num-frames-per-packet, which parseStream reads back only for AUDIO
        // streams.
        if (stream instanceof Picture) {
            Picture audio = (Picture) stream;

            streamElement.addContent(longElement(audio.getSampleRate(), SAMPLE_RATE));

            SampleFormat sampleFormat = audio.getSampleFormat();
            if (sampleFormat != null) {
                streamElement.addContent(sampleFormatElement(sampleFormat));
            }

            MediaFormat channelLayout = audio.getChannelLayout();
            if (channelLayout != null) {
                // Written with getName and read back with MediaFormat.fromName.
                streamElement.addContent(new Element(CHANNEL_LAYOUT).setText(channelLayout.getName()));
            }

            // Always written for Picture tracks, and parseStream reads it back with parseInt
            // without a presence check.
            streamElement.addContent(longElement(audio.getFramesPerPacket(), NUM_FRAMES_PER_PACKET));
        }

        else if (stream instanceof VideoTrack) {
            VideoTrack video = (VideoTrack) stream;

            // The extension is looked up under the Named2 key; only H264Profile and VideoProfile
            // instances produce an element, any other Named2 value writes nothing.
            Named2 profile = video.getExtension(Named2.class);
            if (profile instanceof H264Profile || profile instanceof VideoProfile) {
                streamElement.addContent(new Element(profile instanceof H264Profile ? H264_PROFILE : HEVC_PROFILE)
                                                 .setText(profile.getName()));
            }

            // Same rule for the level under the Labeled key: only H264Level and VideoLevel are
            // written, read back with their valueOf methods.
            Labeled videoLevel = video.getExtension(Labeled.class);
            if (videoLevel instanceof H264Level || videoLevel instanceof VideoLevel) {
                streamElement.addContent(new Element(videoLevel instanceof H264Level ? H264_LEVEL : HEVC_LEVEL)
                                    .setText(videoLevel.getName()));
            }

            FrameRate frameRate = video.getFrameRate();
            if (frameRate != null) {
                streamElement.addContent(frameRateElement(frameRate));
            }
            FrameRate avgFrameRate = video.getAvgFrameRate();
            if (avgFrameRate != null) {
                streamElement.addContent(frameRateElement(avgFrameRate, AVG_FRAME_RATE));
            }

            // Only true is written; a false flag leaves no element behind.
            boolean vfrHeuristics = video.isVfrHeuristics();
            if (vfrHeuristics) {
                streamElement.addContent(booleanElement(video.isVfrHeuristics(), VFR_HEURISTICS));
            }

            // The track's pixel aspect ratio is stored under the sample-aspect-ratio name, and
            // parseStream feeds that element back into setPixelAspectRatio.
            AspectRatio pixelAspectRatio = video.getPixelAspectRatio();
            if (pixelAspectRatio != null) {
                streamElement.addContent(aspectRatioElement(pixelAspectRatio, SAMPLE_ASPECT_RATIO));
            }

            streamElement.addContent(dimensionElement(video.getWidth(), video.getHeight(), FRAME_SAMPLE_SIZE));

            CleanAperture cleanAperture = video.getCleanAperture();
            if (cleanAperture != null) {
                streamElement.addContent(cleanApertureElement(cleanAperture));
            }

            if (video.getRotationAngle() != 0) {
                streamElement.addContent(floatElement(video.getRotationAngle(), ROTATION_ANGLE));
            }

            PixelFormat pixelFormat = video.getPixelFormat();
            if (pixelFormat != null)
            {
                streamElement.addContent(pixelFormatElement(pixelFormat));
            }

            ScanType scanType = video.getScanType();
            if (scanType != null)
            {
                streamElement.addContent(scanTypeElement(scanType));
            }

            // parseStream reads this child only when its trimmed text is non-empty and otherwise
            // leaves the key frame positions null.
            long[] keyFramePositions = video.getKeyFramePositions();
            if (keyFramePositions != null) {
                streamElement.addContent(longArrayElement(keyFramePositions, KEY_FRAME_POSITIONS));
            }

            // Colour enums are stored by name() and parsed with valueOf, so renaming an enum
            // constant makes older XML fail with IllegalArgumentException; the colour space info
            // goes under color-matrix and the transfer under transfer-characteristics.
            ColorMatrix colorMatrix = video.getColorSpaceInfo();
            if (colorMatrix != null) {
                streamElement.addContent(new Element(COLOR_MATRIX).setText(colorMatrix.name()));
            }
            ColorRange colorRange = video.getColorRange();
            if (colorRange != null) {
                streamElement.addContent(new Element(COLOR_RANGE).setText(colorRange.name()));
            }
            ColorPrimaries colorPrimaries = video.getColorPrimaries();
            if (colorPrimaries != null) {
                streamElement.addContent(new Element(COLOR_PRIMARIES).setText(colorPrimaries.name()));
            }
            ColorSpace transferCharacteristics = video.getColorTransfer();
            if (transferCharacteristics != null) {
                streamElement.addContent(new Element(TRANSFER_CHARACTERISTICS).setText(transferCharacteristics.name()));
            }

            String colorGammaExtraInfo = video.getColorGammaExtraInfo();
            if (colorGammaExtraInfo != null) {
                streamElement.addContent(new Element(COLOR_GAMMA_EXTRA_INFO).setText(colorGammaExtraInfo));
            }
        }

        return streamElement;
    }

    /**
     * Stored as URI.toString text and rebuilt with new URI in parseUri.
     */
    private Element uriElement(URI uri) {
        return new Element(URI_ATTR).setText(uri.toString());
    }

    /**
     * Stored by enum name and read back with MediaType.valueOf in parseMediaType.
     */
    public Element typeElement(MediaType type) {
        return new Element(TYPE).setText(type.name());
    }

    public Element pixelFormatElement(PixelFormat pixelFormat) {
        return new Element(PIXEL_FORMAT).setText(pixelFormat.name());
    }

    public Element sampleFormatElement(SampleFormat sampleFormat) {
        return new Element(SAMPLE_FORMAT).setText(sampleFormat.name());
    }

    /**
     * Uses Codec2.getName, which parseCodec looks up again with Codec2.findByName.
     */
    public Element codecElement(Codec2 codec) {
        return new Element(CODEC).setText(codec.getName());
    }

    public Element scanTypeElement(ScanType scanType) {
        return new Element(SCAN_TYPE).setText(scanType.name());
    }

    /**
     * Processed names are joined with commas, and each container is serialised by its own format's
     * serializer; parseFolderMediaContainerInfo splits on commas again, so a name that contains a
     * comma reads back as several names.
     */
    public Element folderMediaContainerInfoElement(FolderMediaContainerInfo containerInfo) {
        Preconditions.checkNotNull(containerInfo, "null folder media container info");
        Element element = new Element(FOLDER_MEDIA_CONTAINER_INFO);
        element.setAttribute(FORMAT_VERSION_ATTR, SUPPORTED_FORMAT_VERSION.toTruncatedString(3));
        element.setAttribute(PROCESSED, String.join(",", containerInfo.getProcessed()));
        containerInfo.getContainers().forEach(mediaContainer -> {
            element.addContent(folderMediaContainerElement(mediaContainer));
        });
        return element;
    }

    private Element folderMediaContainerElement(MediaContainer mediaContainer) {
        return mediaContainer.getFormat().getSerializer().serialize(mediaContainer);
    }

    /**
     * Containers and names are collected into sets, so entries that are equal collapse to one; a
     * missing or empty processed attribute yields an empty name set.
     */
    public FolderMediaContainerInfo parseFolderMediaContainerInfo(Element element, Folder folder) {
        Set<MediaContainer> containers = element.getChildren(FOLDER_MEDIA_CONTAINER)
                .stream()
                .map(childElement -> parseFolderMediaContainer(childElement, folder))
                .collect(Collectors.toSet());

        String processedAttribute = element.getAttributeValue(PROCESSED);
        Set<String> names = !Strings.isNullOrEmpty(processedAttribute)
                ? Arrays.stream(processedAttribute.split(",")).collect(Collectors.toSet())
                : Collections.emptySet();

        return new FolderMediaContainerInfo(containers, names);
    }

    /**
     * The type attribute picks the folders MediaFormat entry, and that entry's serializer rebuilds
     * the container from the element, the folder and the format itself.
     */
    private MediaContainer parseFolderMediaContainer(Element xmlMediaItem, Folder folder) {
        String typeName = xmlMediaItem.getAttributeValue(TYPE_NAME);

        de.lanteno.media.components.folders.MediaFormat type = de.lanteno.media.components.folders.MediaFormat.FORMATS.get(typeName);
        return type.getSerializer().deserialize(xmlMediaItem, folder, type);
    }

    /**
     * Unlike the other root readers this one does no format-version check; the playable child is
     * read with the inherited parseBoolean.
     */
    public PlayableMetadata parseAvFoundationMetadata(Element element) {
        Preconditions.checkNotNull(element, "null element not allowed");
        boolean playable = parseBoolean(element.getChild(PLAYABLE));
        return new PlayableMetadata(playable);
    }

    public Element avFoundationMetadataElement(PlayableMetadata metadata) {
        Preconditions.checkNotNull(metadata, "null av foundation metadata");

        Element element = new Element(AV_FOUNDATION_METADATA);
        element.setAttribute(FORMAT_VERSION_ATTR, SUPPORTED_FORMAT_VERSION.toTruncatedString(3));
        element.addContent(booleanElement(metadata.getPlayable(), PLAYABLE));
        return element;
    }

    /**
     * Parses metadata for a single stream. Will return <code>null</code> if the stream element has no type.
     * @param streamElement XML element containing stream metadata
     * @return new stream metadata instance, or null if the stream element has no type.
     */
    @SneakyThrows
    public Track parseStream(Element streamElement) {
        // Only an element named stream is accepted, so a caller must pass the stream child itself,
        // not the av-container.
        Preconditions.checkNotNull(streamElement, "null element not allowed");
        Preconditions.checkArgument(STREAM.equals(streamElement.getName()), "invalid element name: " + streamElement.getName());

        // A missing type child yields null and makes this method return null, which parseMetadata
        // logs and skips.
        MediaType mediaType = parseMediaType(streamElement.getChild(TYPE));

        if (mediaType == null) {
            // stream without a type element
            return null;
        }

        Codec2 codec = parseCodec(streamElement.getChild(CODEC));

        Element fourccElement = streamElement.getChild(FOURCC);
        FourCC fourCC = fourccElement != null ? parseFourcc(fourccElement) : null;

        Element uriElement = streamElement.getChild(URI_ATTR);
        URI uri = uriElement != null ? parseUri(uriElement) : null;

        // For video, frame-sample-size is required: parseDimension rejects a missing child with
        // NullPointerException before the builder is created.
        if (mediaType == MediaType.VIDEO) {
            Element sampleAspectRatioElement = streamElement.getChild(SAMPLE_ASPECT_RATIO);
            Dimension2 dimension = parseDimension(streamElement.getChild(FRAME_SAMPLE_SIZE));

            // Key frame positions are read only when the child has non-empty trimmed text,
            // otherwise null is passed to setPackedLongs.
            long[] keyframePositions = (!Strings.isNullOrEmpty(streamElement.getChildTextTrim(KEY_FRAME_POSITIONS))) ? parseLongArray(streamElement.getChild(KEY_FRAME_POSITIONS)) : null;

            Element pixelFormatElement = streamElement.getChild(PIXEL_FORMAT);

            final VideoStreamBuilder builder = new VideoStreamBuilder();

            builder.setCodec(codec);
            // Index, time base, bitrate and duration are read without presence checks, so these
            // children are expected in every video stream; metadataElement's streamElement writes
            // each of them.
            builder.setIndex(parseInt(streamElement.getChild(INDEX)));
            builder.setFourCC(fourCC);
            builder.setTimeBase(parseTimestamp(streamElement.getChild(TIME_BASE)));
            builder.setBitRate(parseLong(streamElement.getChild(BITRATE)));
            builder.setDuration(parseTimeValue(streamElement.getChild(DURATION)));

            // The H.264 profile and level are stored as extensions under the Named2 and Labeled
            // keys that streamElement looks up.
            Element h264ProfileElement = streamElement.getChild(H264_PROFILE);
            if (h264ProfileElement != null) {
                builder.putExtensionType(Named2.class, H264Profile.fromName(h264ProfileElement.getTextTrim()));
            }
            Element h264LevelElement = streamElement.getChild(H264_LEVEL);
            if (h264LevelElement != null) {
                builder.putExtensionType(Labeled.class, H264Level.valueOf(h264LevelElement.getTextTrim()));
            }

            // The HEVC entries use the same extension keys as H.264 and are put after them, so a
            // stream with both kinds of child gets the HEVC call last.
            Element hevcProfileElement = streamElement.getChild(HEVC_PROFILE);
            if (hevcProfileElement != null) {
                builder.putExtensionType(Named2.class, VideoProfile.byName(hevcProfileElement.getTextTrim()));
            }
            Element hevcLevelElement = streamElement.getChild(HEVC_LEVEL);
            if (hevcLevelElement != null) {
                builder.putExtensionType(Labeled.class, VideoLevel.valueOf(hevcLevelElement.getTextTrim()));
            }

            Element startTimeElement = streamElement.getChild(START_TIME);
            if (startTimeElement != null) {
                builder.setStartTime(parseTimeValue(startTimeElement));
            }

            builder.setFrameRate(parseFrameRate(streamElement.getChild(FRAME_RATE)));
            builder.setAvgFrameRate(parseFrameRate(streamElement.getChild(AVG_FRAME_RATE)));
            builder.setVfrHeuristics(parseBoolean(streamElement.getChild(VFR_HEURISTICS)));
            // The fixed frame rate flag is set to true for every parsed video stream, whatever the
            // XML holds.
            builder.setFixedFrameRate(true);
            builder.setWidth(dimension.getWidth());
            builder.setHeight(dimension.getHeight());

            Element cleanApertureElement = streamElement.getChild(CLEAN_APERTURE);
            if (cleanApertureElement != null) {
                builder.setCleanAperture(parseCleanAperture(cleanApertureElement));
            }

            Element rotationElement = streamElement.getChild(ROTATION_ANGLE);
            if (rotationElement != null) {
                builder.setRotationAngle(parseFloat(rotationElement));
            }

            // The sample-aspect-ratio element becomes the pixel aspect ratio, matching how
            // streamElement writes it.
            builder.setPixelAspectRatio(sampleAspectRatioElement != null ? parseAspectRatio(sampleAspectRatioElement) : null);

            builder.setPixelFormat(parsePixelFormat(pixelFormatElement));

            // new extended color space info may still be missing
            Element colorMatrix = streamElement.getChild(COLOR_MATRIX);
            // An unknown constant name in any of these colour elements throws
            // IllegalArgumentException from valueOf.
            if (colorMatrix != null) {
                builder.setColorMatrix(ColorMatrix.valueOf(colorMatrix.getTextTrim()));
            }
            Element colorRange = streamElement.getChild(COLOR_RANGE);
            if (colorRange != null) {
                builder.setColorRange(ColorRange.valueOf(colorRange.getTextTrim()));
            }
            Element colorPrimaries = streamElement.getChild(COLOR_PRIMARIES);
            if (colorPrimaries != null) {
                builder.setColorPrimaries(ColorPrimaries.valueOf(colorPrimaries.getTextTrim()));
            }
            Element transferCharacteristics = streamElement.getChild(TRANSFER_CHARACTERISTICS);
            if (transferCharacteristics != null) {
                builder.setTransferCharacteristics(ColorSpace.valueOf(transferCharacteristics.getTextTrim()));
            }
            Element colorGammaExtraInfo = streamElement.getChild(COLOR_GAMMA_EXTRA_INFO);
            if (colorGammaExtraInfo != null) {
                builder.setColorGammaExtraInfo(colorGammaExtraInfo.getTextTrim());
            }

            // The scan-type element is fed into setFieldOrder; a missing element passes null.
            builder.setFieldOrder(parseScanType(streamElement.getChild(SCAN_TYPE)));

            builder.setPackedLongs(keyframePositions);

            builder.setUri(uri);

            VideoTrack videoStream = builder.buildVideoStream();

            return videoStream;
        }

        else if (mediaType == MediaType.AUDIO) {
            // The audio branch reads sample format, sample rate and channel layout on top of the
            // fields every stream type shares.
            Element channelLayoutElement = streamElement.getChild(CHANNEL_LAYOUT);

            final AudioStreamBuilder builder = new AudioStreamBuilder();

            builder.setCodec(codec);
            builder.setIndex(parseInt(streamElement.getChild(INDEX)));
            builder.setFourCC(fourCC);
            builder.setTimeBase(parseTimestamp(streamElement.getChild(TIME_BASE)));
            builder.setSampleFormat(parseSampleFormat(streamElement.getChild(SAMPLE_FORMAT)));
            // The sample rate is read without a presence check, so an audio stream is expected to
            // carry it.
            builder.setSampleRate(parseInt(streamElement.getChild(SAMPLE_RATE)));

            builder.setBitRate(parseLong(streamElement.getChild(BITRATE)));
            builder.setDuration(parseTimeValue(streamElement.getChild(DURATION)));
            Element startTimeElement = streamElement.getChild(START_TIME);
            if (startTimeElement != null) {
                builder.setStartTime(parseTimeValue(startTimeElement));
            }

            if (channelLayoutElement != null) {
                // The fromName result is passed on as it is; only the audio mapping rejects an
                // unknown layout. The program's metadata XML names its own layouts ("Stereo").
                final String layoutName = channelLayoutElement.getTextTrim();
                MediaFormat channelLayout = MediaFormat.fromName(layoutName);
                ChannelLayout programLayout = ChannelLayout.fromName(layoutName);
                // The fallback runs only when MediaFormat.fromName gives null and the program's
                // ChannelLayout knows the name; its channel mask is converted via
                // ChannelLayout2.fromChannelMask.
                if (channelLayout == null && programLayout != null) {
                    channelLayout = ChannelLayout2.fromChannelMask(programLayout.getChannelMask());
                }
                builder.setChannelLayout(channelLayout);
            }
            // Read with parseInt without a presence check, matching streamElement, which always
            // writes it for Picture tracks.
            builder.setFramesPerPacket(parseInt(streamElement.getChild(NUM_FRAMES_PER_PACKET)));
            builder.setUri(uri);
            Picture audioStream = builder.buildAudioStream();

            return audioStream;
        }

        else if (mediaType == MediaType.DATA) {
            // Data streams carry only the common fields: codec, index, fourcc, time base, bitrate,
            // duration, optional start time and URI.
            final DataStreamBuilder builder = new DataStreamBuilder();

            builder.setCodec(codec);
            builder.setIndex(parseInt(streamElement.getChild(INDEX)));
            builder.setFourCC(fourCC);
            builder.setTimeBase(parseTimestamp(streamElement.getChild(TIME_BASE)));
            builder.setBitRate(parseLong(streamElement.getChild(BITRATE)));
            builder.setDuration(parseTimeValue(streamElement.getChild(DURATION)));

            Element startTimeElement = streamElement.getChild(START_TIME);
            if (startTimeElement != null) {
                builder.setStartTime(parseTimeValue(startTimeElement));
            }
            builder.setUri(uri);

            Track dataStream = builder.build();

            return dataStream;
        }

        else if (mediaType == MediaType.SUBTITLE) {
            // Subtitle streams read the same common fields as data streams, just with their own
            // builder.
            final SubtitleStreamBuilder builder = new SubtitleStreamBuilder();

            builder.setCodec(codec);
            builder.setIndex(parseInt(streamElement.getChild(INDEX)));
            builder.setFourCC(fourCC);
            builder.setTimeBase(parseTimestamp(streamElement.getChild(TIME_BASE)));
            builder.setBitRate(parseLong(streamElement.getChild(BITRATE)));
            builder.setDuration(parseTimeValue(streamElement.getChild(DURATION)));

            Element startTimeElement = streamElement.getChild(START_TIME);
            if (startTimeElement != null) {
                builder.setStartTime(parseTimeValue(startTimeElement));
            }
            builder.setUri(uri);

            Track subtitleStream = builder.build();

            return subtitleStream;
        }

        else {
            // Any MediaType other than the four handled above ends the parse with this exception.
            throw new ValueParseException("unknown stream type " + codec);
        }
    }

    @SneakyThrows
    private URI parseUri(Element uriElement) {
        // A syntax error in the text is rethrown as ValueParseException, hidden from the signature
        // by @SneakyThrows.
        if (uriElement == null) {
            return null;
        }
        try {
            return new URI(uriElement.getTextTrim());
        } catch (URISyntaxException e) {
            throw new ValueParseException("Can not parse uri", e);
        }
    }

    /**
     * The still picture becomes a container with one video stream built from the picture's size,
     * aspect ratio, pixel format and rotation, plus optional EXIF, TIFF and keyword data.
     */
    @SneakyThrows
    public Channel2 parsePictureContainer(Element pictureElement, boolean strict) {
        if (strict) {
            checkFormatVersion(pictureElement);
        }

        Preconditions.checkNotNull(pictureElement, "null element not allowed");
        // The element must be named picture-container, the name pictureContainerElement writes.
        Preconditions.checkArgument(PICTURE_CONTAINER.equals(pictureElement.getName()), "invalid element name: " + pictureElement.getName());

        ContainerFormat containerFormat = parseContainerFormat(pictureElement.getChild(CONTAINER_FORMAT));

        Element codecElement = pictureElement.getChild(CODEC);
        Codec2 codec = null;
        if (codecElement != null) {
            codec = parseCodec(codecElement);
            // A codec, when present, must be a VideoCodec; a null result from parseCodec also
            // fails the instanceof test and is rejected.
            if (!(codec instanceof VideoCodec)) {
                throw new ValueParseException("non-image codec type " + codec);
            }
        }

        // frame-sample-size is read without a presence check. parseDimension rejects a missing
        // element with NullPointerException. A missing pixel-aspect-ratio reads back as null.
        Dimension2 dimension = parseDimension(pictureElement.getChild(FRAME_SAMPLE_SIZE));

        Element pixelAspectRatioElement = pictureElement.getChild(PIXEL_ASPECT_RATIO);
        AspectRatio aspectRatio = pixelAspectRatioElement != null ? parseAspectRatio(pixelAspectRatioElement) : null;

        // A missing pixel-format child leaves the pixel format null.
        PixelFormat pixelFormat = parsePixelFormat(pictureElement.getChild(PIXEL_FORMAT));

        final PictureContainerBuilder pictureContainerBuilder = new PictureContainerBuilder();

        pictureContainerBuilder.setFormat(containerFormat);

	    final VideoStreamBuilder videoStreamBuilder = new VideoStreamBuilder();
        videoStreamBuilder.setCodec(codec);
        videoStreamBuilder.setWidth(dimension.getWidth());
        videoStreamBuilder.setHeight(dimension.getHeight());
        videoStreamBuilder.setPixelAspectRatio(aspectRatio);
        videoStreamBuilder.setPixelFormat(pixelFormat);
        Element rotationElement = pictureElement.getChild(ROTATION_ANGLE);
        if (rotationElement != null) {
            videoStreamBuilder.setRotationAngle(parseFloat(rotationElement));
        }
        // A still picture has no timing in the XML. The stream gets FrameRate.DEFAULT and a time
        // base of one frame duration, so one tick equals one frame.
        FrameRate frameRate = FrameRate.DEFAULT;
        // The time base is set from the default frame rate's frame duration, so both describe the
        // same tick length.
        videoStreamBuilder.setFrameRate(frameRate);
        videoStreamBuilder.setTimeBase(TimeBase.of(frameRate.getFrameDuration()));
        pictureContainerBuilder.setPictureStream(videoStreamBuilder.buildVideoStream());

        Element exifElement = pictureElement.getChild(EXIF);
        if (exifElement != null) {
            ExifData exif = parseExif(exifElement);
            pictureContainerBuilder.putExtension(ExifData.class, exif);
        }

        Element tiffElement = pictureElement.getChild(TIFF);
        if (tiffElement != null) {
            TiffData tiff = parseTiff(tiffElement);
            pictureContainerBuilder.putExtension(TiffData.class, tiff);
        }

        Element containerKeywordsElement = pictureElement.getChild(CONTAINER_KEYWORDS);
        // Keywords are applied only for formats reporting keyword support, the same test
        // pictureContainerElement uses before writing them.
        if (containerKeywordsElement != null && containerFormat.supportsKeywords()) {
            pictureContainerBuilder.setExtensionTypes(parseContainerKeywords(containerKeywordsElement));
        }

        Channel2 pictureContainer = pictureContainerBuilder.buildPictureContainer();

        return pictureContainer;
    }

    @SneakyThrows
    private void checkFormatVersion(Element element) {
        // A missing attribute is reported as OutdatedVersionException with no found version.
        String formatVersion = element.getAttributeValue(FORMAT_VERSION_ATTR);
        if (formatVersion == null) {
            throw new OutdatedVersionException(SUPPORTED_FORMAT_VERSION, null);
        }

        // Only an exact match passes, so 0.5.6 and 0.6.0 are both rejected against 0.5.7; any
        // RuntimeException inside the try, such as one from Version.parse, is rethrown as
        // ValueParseException with its message.
        try {
            Version version = Version.parse(formatVersion);
            if (version.compareWith(SUPPORTED_FORMAT_VERSION) != 0) {
                throw new OutdatedVersionException(SUPPORTED_FORMAT_VERSION, version);
            }
        } catch (RuntimeException e) {
            throw new ValueParseException("error parsing format version: " + e.getMessage(), e);
        }
    }

    /**
     * These readers return null for a missing element and otherwise use the enum's valueOf, which
     * throws IllegalArgumentException for names no constant matches.
     */
    public PixelFormat parsePixelFormat(Element pixelFormatElement) {
        return pixelFormatElement != null ? PixelFormat.valueOf(pixelFormatElement.getTextTrim()) : null;
    }

    public SampleFormat parseSampleFormat(Element sampleFormatElement) {
        return sampleFormatElement != null ? SampleFormat.valueOf(sampleFormatElement.getTextTrim()) : null;
    }

    public ScanType parseScanType(Element scanTypeElement) {
        return scanTypeElement != null ? ScanType.valueOf(scanTypeElement.getTextTrim()) : null;
    }

    /**
     * Codecs are looked up by name through Codec2.findByName rather than by enum constant.
     */
    public Codec2 parseCodec(Element codecElement) {
        return codecElement != null ? Codec2.findByName(codecElement.getTextTrim()) : null;
    }

    public MediaType parseMediaType(Element type) {
        return type != null ? MediaType.valueOf(type.getTextTrim()) : null;
    }

    /**
     * Parse fourcc value from an XML element. The expected format is
     * <pre>
     *     <fourcc>=CC5T</fourcc>
     * </pre>
     * and has quoted printable ASCII. The decoded value is padded with spaces to 4 characters.
     *
     * @param element containing the fourcc value
     * @return the value, or null if the element has no text
     */
    public FourCC parseFourcc(Element element) {
        // The untrimmed text is decoded, so anything around the code in the element would become
        // part of it; shorter results are padded, so a decoded mp4 becomes mp4 followed by a
        // space.
        String string = element.getText();
        if (Strings.isNullOrEmpty(string)) {
            return null;
        }

        try {
            return FourCC.fromString(Strings.padEnd(QUOTED_PRINTABLE_CODEC.decode(string), 4, ' '));
        } catch (Exception e) {
            // Any decoding or FourCC failure surfaces as an Error, not as ValueParseException, so
            // callers catching only the parse exception do not see it.
            throw new Error(e);
        }
    }

    /**
     * <p>
     * &lt;audio-mapping&gt;
     *     &lt;out-track channel-layout="..."&gt;
     *         &lt;channel in-track="..." in-channel="..." /&gt;
     *     &lt;/out-track&gt;
     * &lt;/audio-mapping&gt;
     */
    public Element audioMappingElement(AudioMapping mapping) {
        // One out-track element per channel set, in the order getChannels returns them.
        Element audioMappingElement = new Element(AUDIO_MAPPING);
        for (ChannelSet outTrack :mapping.getChannels()) {
            audioMappingElement.addContent(outTrackElement(outTrack));
        }
        return audioMappingElement;
    }

    /**
     * Parses the audio mapping, or <code>null</code>, if not defined.
     * The audio mapping is defined per "out-track", each referencing channels of input tracks.
     *
     * <p>
     * &lt;audio-mapping&gt;
     *     &lt;out-track channel-layout="..."&gt;
     *         &lt;channel in-track="..." in-channel="..." /&gt;
     *     &lt;/out-track&gt;
     * &lt;/audio-mapping&gt;
     *
     * @return the audio mapping specification, or <code>null</code>, if not defined.
     */
    @SneakyThrows
    public AudioMapping parseAudioMapping(Element audioMappingElement) {

        // A null element means no mapping and returns null rather than an empty mapping.
        if (audioMappingElement == null) {
            return null;
        }

        List<ChannelSet> outChannelSets = new ArrayList<>();
        for (Element outTrackElement : audioMappingElement.getChildren(OUT_TRACK)) {
            List<ChannelRef> inChannelRefs = new ArrayList<>();
            String attributeValue = outTrackElement.getAttributeValue(CHANNEL_LAYOUT_ATTR);
            // The layout name must be known to MediaFormat.fromName; unlike parseStream there is
            // no fallback through the program's ChannelLayout, so an unknown name aborts the
            // parse.
            MediaFormat channelLayout = MediaFormat.fromName(attributeValue);
            if (channelLayout == null) {
                throw new ValueParseException("Unknown channel layout '" + attributeValue + "' used in audio mapping");
            }
            for (Element channelElement : outTrackElement.getChildren(CHANNEL)) {
                try {
                    // Integer.valueOf throws NumberFormatException for a missing attribute as well
                    // as for non-numeric text, so both cases end in the ValueParseException below.
                    int inTrackRef = Integer.valueOf(channelElement.getAttributeValue(IN_TRACK)).intValue();
                    int inChannelNumber = Integer.valueOf(channelElement.getAttributeValue(IN_CHANNEL)).intValue();
                    inChannelRefs.add(new ChannelRef(inTrackRef, inChannelNumber));
                } catch (NumberFormatException e) {
                    throw new ValueParseException("Cannot parse channel spec in audio mapping", e);
                }
            }
            // Channel references keep their document order, which fixes their positions within the
            // out-track.
            outChannelSets.add(new ChannelSet(channelLayout, inChannelRefs));
        }

        return new AudioMapping(outChannelSets);
    }

    /**
     * Internal: creates the out-track element
     *
     * <pre>
     *  &lt;out-track channel-layout="..."&gt;
     *     &lt;channel ... /&gt;+
     *  &lt;/out-track&gt;
     * </pre>
     *
     * @param outChannelSet the output channel layout and channel content references
     * @return The XML element representation of the channel layout and contained channel references
     */
    private Element outTrackElement(ChannelSet outChannelSet) {
        Element outTrackElement = new Element(OUT_TRACK);
        // The layout is stored by getName and read back with MediaFormat.fromName in
        // parseAudioMapping.
        outTrackElement.setAttribute(CHANNEL_LAYOUT_ATTR, outChannelSet.getLayout().getName());
        for (ChannelRef channelRef : outChannelSet.getChannels()) {
            outTrackElement.addContent(channelElement(channelRef));
        }
        return outTrackElement;
    }

    /**
     * Internal: creates the channel element, which describes the input channel position from a referenced input track.
     *
     * <pre>
     *     &lt;channel in-track="0" in-channel="0" /&gt;
     * </pre>
     *
     * @param channel the ChannelRef defining the channel.
     * @return the XML element
     */
    private Element channelElement(ChannelRef channel) {
        // Track and channel numbers are written as decimal text and read back with
        // Integer.valueOf.
        Element channelElement = new Element(CHANNEL);
        channelElement.setAttribute(IN_TRACK, String.valueOf(channel.getInTrack()));
        channelElement.setAttribute(IN_CHANNEL, String.valueOf(channel.getInChannel()));
        return channelElement;
    }

    /**
     * Creates a &lt;clean-aperture&gt; element.
     * <br />
     * Example:
     *
     * <pre>
     *      &lt;clean-aperture width="1440" height="1080" hoffset="0" voffset="0"/&gt;
     * </pre>
     * @param cleanAperture not {@code null}
     * @return clean aperture element
     * @see #parseCleanAperture(Element)
     */
    private Element cleanApertureElement(@Nonnull CleanAperture cleanAperture) {
        Preconditions.checkNotNull(cleanAperture);
        Element cleanApertureElement = new Element(CLEAN_APERTURE);
        // Values are written with String.valueOf and read with Double.parseDouble;
        // CleanAperture.of receives width, height, vertical offset and horizontal offset in that
        // order.
        cleanApertureElement.setAttribute(WIDTH, String.valueOf(cleanAperture.getWidth()));
        cleanApertureElement.setAttribute(HEIGHT, String.valueOf(cleanAperture.getHeight()));
        cleanApertureElement.setAttribute(VOFFSET, String.valueOf(cleanAperture.getVerticalOffset()));
        cleanApertureElement.setAttribute(HOFFSET, String.valueOf(cleanAperture.getHorizontalOffset()));
        return cleanApertureElement;
    }

    /**
     * Parses a &lt;clean-aperture&gt; element.
     * @param cleanApertureElement element representing a clean aperture
     * @return new instance of clean aperture
     * @see #cleanApertureElement(CleanAperture)
     */
    private CleanAperture parseCleanAperture(@Nonnull Element cleanApertureElement) {
        Preconditions.checkNotNull(cleanApertureElement);

        // A missing attribute makes Double.parseDouble throw NullPointerException and a malformed
        // one NumberFormatException; neither is wrapped.
        return CleanAperture.of(
            Double.parseDouble(cleanApertureElement.getAttributeValue(WIDTH)),
            Double.parseDouble(cleanApertureElement.getAttributeValue(HEIGHT)),
            Double.parseDouble(cleanApertureElement.getAttributeValue(VOFFSET)),
            Double.parseDouble(cleanApertureElement.getAttributeValue(HOFFSET))
        );
    }

    /**
     * Links a Java value class to the type attribute name and a parser, so that additional
     * metadata items keep Integer, Float and Double values across a round trip: Integer 5 is
     * written with type int and text 5 and read back as Integer 5.
     */
    private enum ValueType {
        STRING(String.class, "string", "", value -> value),
        INT(Integer.class, "int", 0, Integer::valueOf),
        FLOAT(Float.class, "float", 0f, Float::valueOf),
        DOUBLE(Double.class, "double", 0d, Double::valueOf);

        private final Class valueClass;
        private final String typeName;
        /**
         * Returned by parse for empty text: an empty string, 0, 0f or 0d depending on the type.
         */
        private Object defaultValue;

        private Function<String, Object> parser;

        ValueType(Class valueClass, String typeName, Object defaultValue, Function<String, Object> parser) {
            this.valueClass = valueClass;
            this.typeName = typeName;
            this.defaultValue = defaultValue;
            this.parser = parser;
        }

        /**
         * Takes the first constant in declaration order whose class matches; anything else,
         * including null, Long or Boolean, falls back to STRING, so such a value reads back as its
         * string form.
         */
        private static ValueType forValue(Object value) {
            return Arrays.stream(ValueType.values())
                    .filter(type -> type.valueClass.isInstance(value))
                    .findFirst()
                    .orElse(STRING);
        }

        /**
         * Case-insensitive match on the type attribute; a missing or unknown name also falls back
         * to STRING.
         */
        private static ValueType forTypeName(String typeName) {
            return Arrays.stream(ValueType.values())
                    .filter(type -> type.typeName.equalsIgnoreCase(typeName))
                    .findFirst()
                    .orElse(STRING);
        }

        /**
         * Non-empty text goes to the parser, which can throw NumberFormatException for text such
         * as abc under type int; that exception is not wrapped.
         */
        private Object parse(String value) {
            return Strings.isNullOrEmpty(value) ? defaultValue : parser.apply(value);
        }
    }

    /**
     * Provides a way to persist additional MediaFile metadata key-value pairs
     *
     * @param map not {@code null}
     */
    private Element additionalMetadataElement(@Nonnull Map<String, Object> map) {
        // Items follow the map's iteration order; parsing puts them into a TreeMap, so the order
        // does not survive a round trip.
        Preconditions.checkNotNull(map, "additioanl metadata cannot be null");
        Element additionalMetadataElement = new Element(ADDITIONAL_METADATA);
        map.forEach((key, value) -> additionalMetadataElement.addContent(metadataItemElement(key, value)));
        return additionalMetadataElement;
    }

    /**
     * Creates a metadata item element with specified key and value
     *
     * @param key   not null or empty; invalid XML characters are removed
     * @param value has to have correct string representation
     * @return well formed metadata item element
     */
    private Element metadataItemElement(@Nonnull String key, Object value) {

        // An empty key fails with IllegalStateException from checkState, not
        // IllegalArgumentException.
        Preconditions.checkState(!Strings.isNullOrEmpty(key), "key cannot be null or empty");

        // A null value is written as empty text without a type attribute, since
        // ValueType.forValue(null) gives STRING, and it therefore reads back as an empty string.
        String valueAsString = value != null ? XmlUtils.removeInvalidXmlChars(String.valueOf(value)) : "";
        Element item = new Element(METADATA_ITEM).setText(valueAsString);
        // Invalid XML characters are stripped from the key, so two keys that differ only in such
        // characters end up equal on read.
        item.setAttribute(KEY, XmlUtils.removeInvalidXmlChars(key));

        ValueType type = ValueType.forValue(value);
        if (!ValueType.STRING.equals(type)) {
            item.setAttribute(TYPE_ATTRIBUTE, type.typeName);
        }
        return item;
    }

    /**
     * Parses {@code additional-metadata} XML element and its children
     * Example:
     * <pre>
     *     &lt;additional-metadata&gt;
     *         &lt;metadata-item key="key" type="int"&gt;5&lt;/metadata-item&gt;
     *         &lt;metadata-item key="imageKey"&gt;bonus.mp4&lt;/metadata-item&gt;
     *         &lt;metadata-item key="additional"&gt;value&lt;/metadata-item&gt;
     *     &lt;/additional-metadata&gt;
     * </pre>
     *
     * @param additionalMetadataItem XML element
     * @return read metadata into a {@code Map}
     */
    private Map<String, Object> parseAdditionalMetadata(@Nonnull Element additionalMetadataItem) {
        // Items without a key are dropped; two items with the same key make toUnmodifiableMap
        // throw IllegalStateException and fail the whole metadata parse.
        return additionalMetadataItem.getChildren(METADATA_ITEM)
                .stream()
                .map(this::parseMetadataItem)
                .filter(Objects::nonNull)
                .collect(Collectors.toUnmodifiableMap(pair -> pair.first, v -> v.second));
    }

    /**
     * Parses metadata item
     *
     * @param metadataItem XML element of the metadata item
     * @return metadata item parsed into {@code Pair} with the first value as a key to the metadata item and the second - the metadata item's values.
     */
    private Pair<String, Object> parseMetadataItem(@Nonnull Element metadataItem) {
        String key = metadataItem.getAttributeValue(KEY);
        // Missing and empty keys are treated alike; the null result is filtered out by
        // parseAdditionalMetadata.
        if (Strings.isNullOrEmpty(key)) {
            return null;
        }

        String type = metadataItem.getAttributeValue(TYPE_ATTRIBUTE);
        // The text is trimmed before parsing, so surrounding whitespace in a string value is lost.
        Object value = ValueType.forTypeName(type).parse(metadataItem.getTextTrim());

        return Pair.of(key, value);
    }

    /**
     * Each keyword becomes its own container-keyword child, in the collection's iteration order.
     */
    private Element containerKeywordsElement(@Nonnull Collection<String> keywords) {
        Preconditions.checkNotNull(keywords, "container keywords cannot be null");
        Element containerKeywordsElement = new Element(CONTAINER_KEYWORDS);
        keywords.forEach(keyword -> containerKeywordsElement.addContent(new Element(CONTAINER_KEYWORD).setText(keyword)));
        return containerKeywordsElement;
    }

    /**
     * Keywords come back trimmed, in document order, as an unmodifiable list.
     */
    private List<String> parseContainerKeywords(@Nonnull Element containerKeywordsElement) {
        Preconditions.checkNotNull(containerKeywordsElement, "container keywords element cannot be null");
        return containerKeywordsElement.getChildren(CONTAINER_KEYWORD)
                .stream()
                .map(Element::getTextTrim)
                .collect(Collectors.toUnmodifiableList());
    }
}
