/*
 * Converts media metadata between in-memory objects and JDOM XML elements, in both directions.
 * Writer methods build elements from containers, tracks, still pictures, EXIF/TIFF data, time
 * values and audio mappings. Parse methods read those elements back through the matching builders.
 * A container element nests one stream element per track. parseMetadata and parsePictureContainer
 * can first compare a format-version attribute against the fixed FORMAT_VERSION before reading any
 * children. Scalar and array reading and writing (long, int, float, double, rational) comes from
 * XmlValueCodec, and the only shared state is a static quoted-printable codec used for FourCC
 * text.
 */
package de.lanteno.media.av.xml;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.primitives.Ints;

import de.lanteno.base.Version;
import de.lanteno.media.codec.AspectRatio;
import de.lanteno.media.codec.ColorMatrix;
import de.lanteno.media.codec.ColorPrimaries;
import de.lanteno.media.codec.ColorRange3;
import de.lanteno.media.codec.ColorSpace;
import de.lanteno.media.codec.ChannelLayout;
import de.lanteno.media.codec.Codec;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.codec.Dimension2;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.codec.MediaType;
import de.lanteno.media.codec.PixelFormat;
import de.lanteno.media.codec.SampleFormat;
import de.lanteno.media.codec.ScanType;
import de.lanteno.media.codec.VideoCodec;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.av.info.AudioTrack;
import de.lanteno.media.av.info.ColorParams;
import de.lanteno.media.av.info.MediaContainer;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.media.av.info.TrackPair;
import de.lanteno.media.av.info.VideoTrack;
import de.lanteno.media.av.g.builder.AudioStreamBuilder;
import de.lanteno.media.av.g.builder.ContainerBuilder;
import de.lanteno.media.av.g.builder.DataStreamBuilder;
import de.lanteno.media.av.g.builder.FrameContextBuilder;
import de.lanteno.media.av.g.builder.MetadataBuilder;
import de.lanteno.media.av.g.builder.SubtitleStreamBuilder;
import de.lanteno.media.av.info.image.ExifMetadata;
import de.lanteno.media.av.info.image.ExifMetadataBuilder;
import de.lanteno.media.av.info.image.TiffMetadata;
import de.lanteno.media.av.info.image.TiffMetadataBuilder;
import de.lanteno.media.av.channel.AudioMapping;
import de.lanteno.media.av.mapping.ChannelRef;
import de.lanteno.media.av.channel.ChannelConfig;
import de.lanteno.xml.XmlIoException;
import de.lanteno.xml.XmlValueCodec;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.net.QuotedPrintableCodec;
import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds on XmlValueCodec for its writeX/readX helpers. Each instance holds only a logger, and
 * every writer here is paired with a parser that reads the same element names and text formats.
 */
public class XmlMetadataCodec extends XmlValueCodec {

	/**
	 * Written into the format-version attribute of av-container and picture-container elements.
	 * When the check is requested, the parsers reject a document whose version compares below
	 * 0.4.4 and accept equal or higher versions.
	 */
	private static final Version FORMAT_VERSION = new Version(0, 4, 4);

	private static final String FORMAT_VERSION_ATTRIBUTE = "format-version";
	private static final String STRIDE_ATTRIBUTE = "stride";

	private static final String PICTURE_CONTAINER = "picture-container";

	/**
	 * Static factory with the same effect as calling the public constructor.
	 */
	public static XmlMetadataCodec create() {
		return new XmlMetadataCodec();
	}

	/**
	 * The element text is whatever Dimension2.toString produces, and parseDimension reads it back
	 * with Dimension2.parse, so those two formats must stay in step. A null dimension throws
	 * NullPointerException with the given message.
	 */
	public Element dimensionElement(Dimension2 dimension, String name) {
		Preconditions.checkNotNull(dimension, "null dimension");
		var el = new Element(name);
		el.setText(dimension.toString());
		return el;
	}

	/**
	 * Stores AspectRatio.toString as text; parseAspectRatio reverses it with AspectRatio.parse on
	 * the trimmed text. A null value throws NullPointerException.
	 */
	public Element aspectRatioElement(AspectRatio value, String name) {
		Preconditions.checkNotNull(value, "null aspect ratio");
		var el = new Element(name);
		el.setText(value.toString());
		return el;
	}

	/**
	 * Serializes the given dimension as a child xml element, setting the given element name as
	 * name.
	 *
	 * @param width
	 *            The dimension's width.
	 * @param height
	 *            The dimension's height.
	 * @param name
	 *            The desired element name.
	 * @return the created element.
	 */
	public Element sizeElement(int width, int height, String name) {
		// Only packs the two ints into a Dimension2, so the text format is the one
		// dimensionElement uses.
		return dimensionElement(new Dimension2(width, height), name);
	}

	/**
	 * Serializes the given four character code.
	 *
	 * @param value
	 *            Arbitrary four-bytes long identifier, e.g. <var>'jpeg'</var> or <var>'mjpb'</var>
	 * @return A new xml element.
	 */
	public Element fourccElement(FourCC value) {
		// Ints.toByteArray yields the four bytes of the int in big-endian order. Quoted-printable
		// encoding then keeps printable ASCII bytes as they are and turns other bytes into =XX
		// escapes, for example a zero byte into "=00". This keeps the element text ASCII;
		// parseFourcc undoes both steps.
		Preconditions.checkNotNull(value);

		try {
			final byte[] bytes = quotedPrintable.encode(Ints.toByteArray(value.getValue()));
			return new Element(FOURCC).setText(new String(bytes, "ASCII"));
		}
		catch (UnsupportedEncodingException e) {
			// The ASCII charset is required on every Java platform, so this checked exception is
			// turned into an Error rather than declared.
			throw new Error(e);
		}
	}

	// ----------------------------------------------------------------------------------
	// -- parsers
	// ----------------------------------------------------------------------------------

	/**
	 *
	 * @param element
	 *            must not be null.
	 * @return the parsed dimension.
	 */
	public Dimension2 parseDimension(Element element) {
		Preconditions.checkNotNull(element, "null element not allowed");
		// The text is trimmed so whitespace added by pretty-printed XML does not reach
		// Dimension2.parse.
		return Dimension2.parse(element.getTextTrim());
	}

	/**
	 *
	 * @param element
	 *            Xml representation of an aspect ratio value.
	 * @return a new aspect ratio value.
	 * @throws NullPointerException
	 *             if <tt>element</tt> is null.
	 */
	public AspectRatio parseAspectRatio(final Element element) {
		Preconditions.checkNotNull(element, "null element not allowed");
		// Trimmed for the same reason as in parseDimension; a null element is rejected before any
		// parsing.
		return AspectRatio.parse(element.getTextTrim());
	}

	protected static final String TYPE = "type";
	protected static final String SIZE = "size";
	protected static final String BITRATE = "bitrate";
	protected static final String INDEX = "index";
	protected static final String ACQUISITION_TIMESTAMP = "acquisition-timestamp";
	/**
	 * A start time value.
	 */
	protected static final String START_TIME = "start-time";
	/**
	 * A duration value.
	 */
	protected static final String DURATION = "duration";
	/**
	 * A timecode value.
	 */
	protected static final String TIMECODE = "timecode";
	/**
	 * A time base, expressed as a rational value of seconds.
	 */
	protected static final String TIME_BASE = "time-base";
	/**
	 * Same text as the time-base element name, but used as an attribute on time value elements to
	 * carry the ticks' time base.
	 */
	protected static final String TIME_BASE_ATTRIBUTE = TIME_BASE;
	protected static final String FRAME_RATE = "frame-rate";
	protected static final String DISPLAY_ASPECT_RATIO = "display-aspect-ratio";
	protected static final String SAMPLE_ASPECT_RATIO = "sample-aspect-ratio";
	protected static final String PIXEL_ASPECT_RATIO = "pixel-aspect-ratio";
	/**
	 * Attribute on the timecode element that holds the frame rate Timecode.parse needs to
	 * interpret the text.
	 */
	protected static final String FRAME_RATE_ATTRIBUTE = FRAME_RATE;

	protected static final String CODEC = "codec";
	protected static final String FOURCC = "fourcc";
	protected static final String URI = "uri";
	protected static final String CONTAINER_FORMAT = "container-format";
	protected static final String ENCODER = "encoder";
	protected static final String ENCODER_VERSION = "encoder-version";
	/**
	 * TYPE, TYPE_ATTRIBUTE and TYPE_NAME all hold the same string "type".
	 */
	protected static final String TYPE_ATTRIBUTE = "type";
	protected static final String HEIGHT = "height";
	protected static final String WIDTH = "width";
	protected static final String ROTATION_ANGLE = "rotation-angle";
	protected static final String NUM_FRAMES = "num-frames";
	protected static final String BITS_PER_SAMPLE = "bits-per-sample";
	private static final String NUM_FRAMES_PER_PACKET = "num-frames-per-packet";
	protected static final String CHANNEL_LAYOUT = "channel-layout";
	/**
	 * The attribute name equals the element name; parseAudioMapping and outTrackElement spell the
	 * same text as a literal.
	 */
	protected static final String CHANNEL_LAYOUT_ATTRIBUTE = CHANNEL_LAYOUT;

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
	protected static final String H264_PROFILE = "h264-profile";
	protected static final String H264_LEVEL = "h264-level";
	protected static final String AV_CONTAINER = "av-container";

	/**
	 * Each track is written as one child with this name, and parseStream rejects any element with
	 * a different name.
	 */
	protected static final String STREAM = "stream";

	/**
	 * Used for FourCC data.
	 */
	private static final QuotedPrintableCodec quotedPrintable;
	static {
		// One codec instance serves all XmlMetadataCodec objects, both for encoding in
		// fourccElement and for decoding in parseFourcc.
		quotedPrintable = new QuotedPrintableCodec("ASCII");
	}

	protected static final String ID = "id";
	protected static final String TITLE = "title";
	protected static final String TIMESTAMP = "timestamp";
	protected static final String DESCRIPTION = "description";

	protected static final String TYPE_NAME = "type";

	/**
	 * The logger is named after the runtime class, so a subclass logs under its own name.
	 */
	private final Logger logger;

	public XmlMetadataCodec() {
		logger = LoggerFactory.getLogger(getClass().getName());
	}

	/**
	 * Serializes the given value to an XML element with the given name.
	 *
	 * @param value
	 *            The value to write.
	 * @param name
	 *            The element name.
	 * @return The created XML element.
	 */
	public Element timeValueElement(final Timestamp2 value, final String name) {
		// Case order matters here. A valid value is written as its tick count plus a time-base
		// attribute. Otherwise the first matching special case writes a constant attribute: not
		// defined, max value, then positive and negative infinity. A value that matches none of
		// them gives an element with neither text nor attributes. A null value throws
		// NullPointerException at isValid.
		Element el;
		if (value.isValid()) {
			// Example: 3003 ticks become the text "3003", and the time-base attribute holds the
			// TimeBase's toString, which parseTimeValue reads back with TimeBase.parse.
			el = writeLong(value.ticks, name);
			el.setAttribute(TIME_BASE_ATTRIBUTE, value.timebase.toString());
		}
		else if (!value.isDefined()) {
			el = new Element(name);
			// Constant names are the protocol shared with parseTimeValue, which maps each one back
			// to the matching Timestamp2 constant.
			el.setAttribute("constant", "INVALID");
		}
		else if (value.isMaxValue()) {
			el = new Element(name);
			el.setAttribute("constant", "INDEFINITE");
		}
		else if (value.isPositiveInfinity()) {
			el = new Element(name);
			el.setAttribute("constant", "POS_INFINITY");
		}
		else if (value.isNegativeInfinity()) {
			el = new Element(name);
			el.setAttribute("constant", "NEG_INFINITY");
		}
		else {
			el = new Element(name);
		}
		return el;
	}

	/**
	 * Parses an XML timevalue element.
	 *
	 * @param el
	 *            The timevalue element.
	 * @return A new time value.
	 */
	public Timestamp2 parseTimeValue(final Element el) throws XmlIoException {
		// Resolution order is: a constant attribute wins; then a missing time-base attribute means
		// bare ticks; then text containing a colon is read as a timecode; otherwise the text is
		// read as ticks in the given base. el must be non-null, because the first attribute lookup
		// dereferences it.
		try {
			String constant = el.getAttributeValue("constant");
			if (constant != null) {
				if ("INVALID".equals(constant)) {
					return Timestamp2.UNDEFINED;
				}
				else if ("INDEFINITE".equals(constant)) {
					return Timestamp2.MAX_VALUE;
				}
				else if ("POS_INFINITY".equals(constant)) {
					return Timestamp2.POS_INFINITY;
				}
				else if ("NEG_INFINITY".equals(constant)) {
					return Timestamp2.NEG_INFINITY;
				}
				else {
					// An unknown constant is rejected rather than ignored, and the catch below
					// rewraps it with the element name.
					throw new XmlIoException("Cannot parse timevalue of constant " + constant);
				}
			}
			String timebase = el.getAttributeValue(TIME_BASE_ATTRIBUTE);
			if (timebase == null) {
				// With no time-base attribute, the ticks go to Timestamp2.ofTicks and get whatever
				// base that factory assigns.
				long value = readLong(el);
				return Timestamp2.ofTicks(value);
			}
			TimeBase base = TimeBase.parse(timebase);
			String str = el.getTextTrim();
			// Text containing a colon is read as a Timecode in the given time base. The result
			// uses the ticks and time base reported by the parsed Timecode.
			if (str.contains(":")) {
				Timecode value = Timecode.parse(base, str);
				return Timestamp2.ofTicksIn(value.getTicks(), value.getTimebase());
			}
			else {
				long value = readLong(el);
				return Timestamp2.ofTicksIn(value, base);
			}
		}
		catch (NumberFormatException e) {
			throw new XmlIoException("Cannot parse timevalue from element " + el.getName(), e);
		}
		catch (XmlIoException e) {
			throw new XmlIoException("Cannot parse timevalue from element " + el.getName(), e);
		}
	}

	/**
	 * Writes the version attribute first, then format and bitrate, then the optional children, and
	 * finally one stream element per track. value.getFormat() must be non-null, because
	 * containerFormatElement calls getName on it. A null container throws NullPointerException.
	 */
	public Element metadataElement(MediaContainer value) {
		Preconditions.checkNotNull(value, "null metadata");
		var el = new Element(AV_CONTAINER);
		el.setAttribute(FORMAT_VERSION_ATTRIBUTE, FORMAT_VERSION.toString());
		el.addContent(containerFormatElement(value.getFormat()));
		el.addContent(writeLong(value.getBitrate(), BITRATE));
		if (value.getStartTime() != null) {
			el.addContent(timeValueElement(value.getStartTime(), DURATION));
		}
		// An end time equal to Timestamp2.ZERO is left out, just like a null one.
		if (value.getEndTime() != null && !value.getEndTime().equals(Timestamp2.ZERO)) {
			el.addContent(timeValueElement(value.getEndTime(), START_TIME));
		}
		// -1 is the "unknown" sentinel; it is not written, and parseMetadata turns a missing child
		// back into -1.
		if (value.getSize() != -1) {
			el.addContent(writeLong(value.getSize(), ACQUISITION_TIMESTAMP));
		}
		if (value.getDuration() != null) {
			// The text is the timecode's toString and the attribute its frame rate. parseMetadata
			// parses the frame rate first and hands it to Timecode.parse along with the text.
			var timecodeEl = new Element(TIMECODE);
			timecodeEl.setText(value.getDuration().toString());
			timecodeEl.setAttribute(FRAME_RATE_ATTRIBUTE, value.getDuration().getFrameRate().toString());
			el.addContent(timecodeEl);
		}
		if (value.getPath() != null) {
			el.addContent(new Element(ENCODER).setText(value.getPath()));
		}
		if (value.getFormatName() != null) {
			el.addContent(new Element(ENCODER_VERSION).setText(value.getFormatName()));
		}
		// Tracks are written in getTracks iteration order, and parseMetadata rebuilds the list in
		// document order, skipping any stream it cannot type.
		for (var stream : value.getTracks()) {
			el.addContent(streamElement(stream));
		}
		return el;
	}

	/**
	 * Builds a picture-container from the pair's first track plus any ExifMetadata and
	 * TiffMetadata extensions. A null from unwrap leaves that child out, and parsePictureContainer
	 * then skips the matching extension.
	 */
	public Element pictureElement(TrackPair value) {
		var video = value.getFirst();
		var el = new Element(PICTURE_CONTAINER);
		el.setAttribute(FORMAT_VERSION_ATTRIBUTE, FORMAT_VERSION.toString());
		el.addContent(containerFormatElement(value.getFormat()));
		var pixelAspectRatio = video.getTimeBase();
		if (pixelAspectRatio != null) {
			el.addContent(aspectRatioElement(pixelAspectRatio, PIXEL_ASPECT_RATIO));
		}
		el.addContent(sizeElement(video.getProfile(), video.getLevel(), FRAME_SAMPLE_SIZE));
		var pixelFormat = video.getPixelFormat();
		if (pixelFormat != null) {
			el.addContent(pixelFormatElement(pixelFormat));
		}
		var exif = value.unwrap(ExifMetadata.class);
		if (exif != null) {
			el.addContent(exifElement(exif));
		}
		var tiff = value.unwrap(TiffMetadata.class);
		if (tiff != null) {
			el.addContent(tiffElement(tiff));
		}
		return el;
	}

	private static final String EXIF = "exif";
	private static final String DATE_TIME_ORIGINAL = "date-time-original";
	private static final String LENSE_MODEL = "lense-model";
	private static final String EXPOSURE_TIME = "exposure-time";
	private static final String F_NUMBER = "f-number";
	private static final String FOCAL_LENGTH = "focal-length";
	private static final String PHOTOGRAPHIC_SENSITIVITY = "photographic-sensitivity";

	/**
	 * Every field is optional. Null or empty strings and null numbers are not written, so
	 * parseExif sees no child and stores null for them. Doubles go through writeDouble and
	 * sensitivity through writeIntArray.
	 */
	public Element exifElement(ExifMetadata value) {
		var el = new Element(EXIF);
		if (!Strings.isNullOrEmpty(value.getDateTimeOriginal())) {
			el.addContent(new Element(DATE_TIME_ORIGINAL).setText(value.getDateTimeOriginal()));
		}
		if (value.getExposureTime() != null) {
			el.addContent(writeDouble(value.getExposureTime(), EXPOSURE_TIME));
		}
		if (value.getFNumber() != null) {
			el.addContent(writeDouble(value.getFNumber(), F_NUMBER));
		}
		if (value.getFocalLength() != null) {
			el.addContent(writeDouble(value.getFocalLength(), FOCAL_LENGTH));
		}
		if (value.getPhotographicSensitivity() != null) {
			el.addContent(writeIntArray(value.getPhotographicSensitivity(), PHOTOGRAPHIC_SENSITIVITY));
		}
		if (!Strings.isNullOrEmpty(value.getLenseModel())) {
			el.addContent(new Element(LENSE_MODEL).setText(value.getLenseModel()));
		}
		return el;
	}

	/**
	 * Each if (true) block only scopes its own child variable. A missing child yields null.
	 * Strings are trimmed and turned from empty to null, which matches exifElement never writing
	 * empty strings.
	 */
	public ExifMetadata parseExif(Element el) {
		var builder = new ExifMetadataBuilder();
		if (true) {
			Element child = el.getChild(DATE_TIME_ORIGINAL);
			builder.setDateTimeOriginal(child != null ? Strings.emptyToNull(child.getTextTrim()) : null);
		}
		if (true) {
			Element child = el.getChild(EXPOSURE_TIME);
			builder.setExposureTime(child != null ? readDouble(child) : null);
		}
		if (true) {
			Element child = el.getChild(F_NUMBER);
			builder.setFNumber(child != null ? readDouble(child) : null);
		}
		if (true) {
			Element child = el.getChild(FOCAL_LENGTH);
			builder.setFocalLength(child != null ? readDouble(child) : null);
		}
		if (true) {
			Element child = el.getChild(LENSE_MODEL);
			builder.setLenseModel(child != null ? Strings.emptyToNull(child.getTextTrim()) : null);
		}
		if (true) {
			Element child = el.getChild(PHOTOGRAPHIC_SENSITIVITY);
			builder.setPhotographicSensitivity(child != null ? readIntArray(child) : null);
		}
		return builder.build();
	}

	private static final String TIFF = "tiff";
	private static final String MAKE = "make";
	private static final String MODEL = "model";
	private static final String ORIENTATION = "orientation";

	/**
	 * Same rules as exifElement: empty strings and a null orientation are left out, and the
	 * orientation is written as a long.
	 */
	public Element tiffElement(TiffMetadata value) {
		var el = new Element(TIFF);
		if (!Strings.isNullOrEmpty(value.getMake())) {
			el.addContent(new Element(MAKE).setText(value.getMake()));
		}
		if (!Strings.isNullOrEmpty(value.getModel())) {
			el.addContent(new Element(MODEL).setText(value.getModel()));
		}
		if (value.getOrientation() != null) {
			el.addContent(writeLong(value.getOrientation(), ORIENTATION));
		}
		return el;
	}

	/**
	 * Missing children give null fields. The orientation is read back with readLong, mirroring the
	 * writeLong in tiffElement.
	 */
	public TiffMetadata parseTiff(Element el) {
		var builder = new TiffMetadataBuilder();
		if (true) {
			Element child = el.getChild(MAKE);
			builder.setMake(child != null ? Strings.emptyToNull(child.getTextTrim()) : null);
		}
		if (true) {
			Element child = el.getChild(MODEL);
			builder.setModel(child != null ? Strings.emptyToNull(child.getTextTrim()) : null);
		}
		if (true) {
			Element child = el.getChild(ORIENTATION);
			builder.setOrientation(child != null ? readLong(child) : null);
		}
		return builder.build();
	}

	/**
	 * Stored by getName and read back with ContainerFormat.fromName, so format names must
	 * round-trip through that lookup. A null value throws NullPointerException.
	 */
	public Element containerFormatElement(ContainerFormat value) {
		return new Element(CONTAINER_FORMAT).setText(value.getName());
	}

	public Element timeBaseElement(TimeBase value) {
		// Delegates to the inherited rational writer; parseTimeBase reverses it with readRational
		// followed by TimeBase.of.
		return super.writeRational(value.getRational(), TIME_BASE);
	}

	public TimeBase parseTimeBase(Element value) throws XmlIoException {
		try {
			return TimeBase.of(super.readRational(value));
		}
		catch (XmlIoException e) {
			// Adds the element name to the inherited parse error while keeping the original as its
			// cause.
			throw new XmlIoException("Cannot parse timestamp value from element " + value.getName(), e);
		}
	}

	public Element frameRateElement(FrameRate value) {
		// Written as a rational by the inherited helper; parseFrameRate reads it with readRational
		// and FrameRate.of2.
		return super.writeRational(value, FRAME_RATE);
	}

	public FrameRate parseFrameRate(Element value) throws XmlIoException {
		try {
			return FrameRate.of2(super.readRational(value));
		}
		catch (XmlIoException e) {
			throw new XmlIoException("Cannot parse framerate value from element " + value.getName(), e);
		}
	}

	public MediaContainer parseMetadata(final Element el, final boolean checkVersionNumber)
			throws XmlIoException, FormatVersionException {
		// The version check is optional. A missing attribute gives FormatVersionException with
		// null as the version found. A version below FORMAT_VERSION gives FormatVersionException
		// with that version. Text that cannot be parsed is turned into XmlIoException.
		if (checkVersionNumber) {
			String value = el.getAttributeValue(FORMAT_VERSION_ATTRIBUTE);
			if (value == null) {
				throw new FormatVersionException(FORMAT_VERSION, null);
			}
			try {
				Version encountered = Version.parse(value);
				if (encountered.compareTo(FORMAT_VERSION) < 0) {
					throw new FormatVersionException(FORMAT_VERSION, encountered);
				}
			}
			catch (RuntimeException ex) {
				throw new XmlIoException("error parsing format version: " + ex.getMessage(), ex);
			}
		}
		final List<MediaTrack> streams = new ArrayList<>();
		final Element formatEl = el.getChild(CONTAINER_FORMAT);
		// The container format is optional, and a missing child leaves it null.
		ContainerFormat format = formatEl != null ? parseContainerFormat(formatEl) : null;
		// Bitrate is read without a null check, unlike the optional children that follow.
		long bitrate = readLong(el.getChild(BITRATE));
		Element durationEl = el.getChild(DURATION);
		Timestamp2 duration = durationEl != null ? parseTimeValue(durationEl) : null;
		Element startTimeEl = el.getChild(START_TIME);
		// A missing start-time child becomes Timestamp2.ZERO rather than null.
		Timestamp2 startTime = startTimeEl != null ? parseTimeValue(startTimeEl) : Timestamp2.ZERO;
		Element sizeEl = el.getChild(ACQUISITION_TIMESTAMP);
		// -1 stands for absent, the same sentinel metadataElement uses to decide whether to write
		// this child.
		long timeStamp = sizeEl != null ? readLong(sizeEl) : -1;
		var tmpEl = el.getChild(TIMECODE);
		Timecode timecode = null;
		if (tmpEl != null) {
			// The frame-rate attribute is parsed first because Timecode.parse needs it to
			// interpret the text. A missing attribute reaches FrameRate.parse2 as null.
			timecode = Timecode.parse(FrameRate.parse2(tmpEl.getAttributeValue(FRAME_RATE_ATTRIBUTE)), tmpEl.getTextTrim());
		}

		String encoder = null;
		var encoderElement = el.getChild(ENCODER);
		if (encoderElement != null) {
			encoder = encoderElement.getTextTrim();
		}

		String encoderVersion = null;
		var encoderVersionElement = el.getChild(ENCODER_VERSION);
		if (encoderVersionElement != null) {
			encoderVersion = encoderVersionElement.getTextTrim();
		}

		// i advances only when a stream is skipped, so the second skipped stream logs "#1"
		// wherever it sits among the streams.
		int i = 0;
		for (var streamEl : el.getChildren(STREAM)) {
			MediaTrack stream = parseStream(streamEl);
			// parseStream returns null only when the stream has no type child. Such a stream is
			// dropped and logged at debug, and the rest of the container is still read.
			if (stream != null) {
				streams.add(stream);
			}
			else {
				logger.debug("ignoring stream #" + i++);
			}
		}
		// All values reach the builder only after every child was read, so a parse failure above
		// ends the method before a MetadataBuilder exists.
		var metadataBuilder = new MetadataBuilder();
		metadataBuilder.setFormat(format);
		metadataBuilder.setBitrate(bitrate);
		metadataBuilder.setDuration(duration);
		metadataBuilder.setStartTime(startTime);
		metadataBuilder.setAcquisitionTimestamp(timeStamp);
		metadataBuilder.setTimecode(timecode);
		metadataBuilder.setEncoder(encoder);
		metadataBuilder.setEncoderVersion(encoderVersion);
		metadataBuilder.setStreams(streams);
		return metadataBuilder.build();
	}

	public ContainerFormat parseContainerFormat(Element value) {
		if (value == null) {
			return null;
		}
		return ContainerFormat.fromName(value.getTextTrim());
	}

	/**
	 * Writes the children common to every track first (type, codec, index, fourcc, uri, time base,
	 * times, bitrate). It then adds ColorParams children when the track is one, and finally the
	 * audio or video children. A null track throws NullPointerException.
	 */
	public Element streamElement(MediaTrack value) {
		Preconditions.checkNotNull(value, "null metadata");

		var el = new Element(STREAM);
		el.addContent(streamTypeElement(value.getMediaType()));
		Codec codec = value.getCodec();
		if (codec != null) {
			el.addContent(codecElement(codec));
		}
		else {
			// With no codec the element is omitted and only a debug line is logged; parseCodec
			// then returns null for the missing child.
			logger.debug("codec missing from metadata, fourCC " + value.getFormat());
		}
		el.addContent(writeLong(value.getIndex(), INDEX));
		var fourCc = value.getFormat();
		if (fourCc != null) {
			el.addContent(fourccElement(fourCc));
		}
		URI uri = value.getUri();
		if (uri != null) {
			el.addContent(uriElement(uri));
		}
		el.addContent(timeBaseElement(value.getMetadata()));
		if (!Timestamp2.ZERO.equals(value.getDuration())) {
			el.addContent(timeValueElement(value.getDuration(), START_TIME));
		}
		el.addContent(timeValueElement(value.getStartTime(), DURATION));
		el.addContent(writeLong(value.getBitrate(), BITRATE));

		if (value instanceof ColorParams) {
			var params = (ColorParams) value;

			var sampleAspectRatio = params.getFrameTimeBase();
			if (sampleAspectRatio != null) {
				el.addContent(aspectRatioElement(sampleAspectRatio, SAMPLE_ASPECT_RATIO));
			}
			el.addContent(sizeElement(params.getBitDepth(), params.getSliceCount(), FRAME_SAMPLE_SIZE));
			var pixelFormat = params.getPixelFormat();
			if (pixelFormat != null) {
				el.addContent(pixelFormatElement(pixelFormat));
			}
		}

		if (value instanceof AudioTrack) {
			var params = (AudioTrack) value;
			el.addContent(writeLong(params.getChannels(), SAMPLE_RATE));
			var sampleFormat = params.getSampleFormat();
			if (sampleFormat != null) {
				el.addContent(sampleFormatElement(sampleFormat));
			}

			var channelLayout = params.getSampleFormat();
			// Falls back to 0 when no value is present, so every audio track gets a channel-layout
			// child. parseStream reads it back through ChannelLayout.fromMask.
			el.addContent(writeLong(channelLayout == null ? 0 : channelLayout.getChannelMask(), CHANNEL_LAYOUT));
			el.addContent(writeLong(params.getSampleRate(), NUM_FRAMES_PER_PACKET));
		}
		else if (value instanceof VideoTrack) {
			var params = (VideoTrack) value;

			// The H.264 profile and level are optional extensions. The profile is stored by
			// getName and the level by its enum name(), which matches parseStream's fromName and
			// valueOf.
			var profile = params.unwrap(de.lanteno.media.av.h264.H264Profile.class);
			if (profile != null) {
				el.addContent(new Element(H264_PROFILE).setText(profile.getName()));
			}
			var level = params.unwrap(de.lanteno.media.av.h264.H264Level.class);
			if (level != null) {
				el.addContent(new Element(H264_LEVEL).setText(level.name()));
			}
			var frameRate = params.getChromaLocation();
			if (frameRate != null) {
				el.addContent(frameRateElement(frameRate));
			}

			var sampleAspectRatio = params.getTimeBase();
			if (sampleAspectRatio != null) {
				el.addContent(aspectRatioElement(sampleAspectRatio, SAMPLE_ASPECT_RATIO));
			}
			el.addContent(sizeElement(params.getProfile(), params.getLevel(), FRAME_SAMPLE_SIZE));
			if (params.getFrameRate() != 0) {
				el.addContent(writeFloat(params.getFrameRate(), ROTATION_ANGLE));
			}
			var pixelFormat = params.getPixelFormat();
			if (pixelFormat != null) {
				el.addContent(pixelFormatElement(pixelFormat));
			}
			if (params.getScanType() != null) {
				el.addContent(scanTypeElement(params.getScanType()));
			}
			// Written as a long array. parseStream reads it back only when the child's trimmed
			// text is non-empty, so an empty array and a missing child both come back as null.
			var keyFrames = params.getFrameOffsets();
			if (keyFrames != null) {
				el.addContent(writeLongArray(keyFrames, KEY_FRAME_POSITIONS));
			}
			var colorMatrix = params.getColorMatrix();
			if (colorMatrix != null) {
				// Color enums are stored by their constant names and parsed with valueOf, so
				// renaming a constant makes older documents fail to parse.
				el.addContent(new Element(COLOR_MATRIX).setText(colorMatrix.name()));
			}
			var colorRange = params.getColorRange();
			if (colorRange != null) {
				el.addContent(new Element(COLOR_RANGE).setText(colorRange.name()));
			}
			var colorPrimaries = params.getAspectRatio();
			if (colorPrimaries != null) {
				el.addContent(new Element(COLOR_PRIMARIES).setText(colorPrimaries.name()));
			}
			var transferCharacteristics = params.getChromaFormat();
			if (transferCharacteristics != null) {
				el.addContent(new Element(TRANSFER_CHARACTERISTICS).setText(transferCharacteristics.name()));
			}
		}

		return el;
	}

	private Element uriElement(URI value) {
		// Written with URI.toString and read back by parseUri through the URI constructor.
		return new Element(URI).setText(value.toString());
	}

	public Element streamTypeElement(final MediaType value) {
		// The enum constant name is the stored format. parseStreamType reads it with valueOf,
		// which throws IllegalArgumentException for unknown text.
		return new Element(TYPE_NAME).setText(value.name());
	}

	public Element pixelFormatElement(final PixelFormat value) {
		return new Element(PIXEL_FORMAT).setText(value.name());
	}

	public Element sampleFormatElement(SampleFormat value) {
		return new Element(SAMPLE_FORMAT).setText(value.name());
	}

	public Element codecElement(final Codec value) {
		// Codecs are stored by getName and resolved with Codec.findByName, not by enum name.
		return new Element(CODEC).setText(value.getName());
	}

	public Element scanTypeElement(final ScanType value) {
		return new Element(SCAN_TYPE).setText(value.name());
	}

	/**
	 * Checks that el is non-null and named "stream". It returns null when the type child is
	 * missing, and otherwise picks a builder per media type. Every branch sets codec, index,
	 * fourcc, time base, bitrate, duration and uri, and sets the start time only when its child
	 * exists.
	 */
	public MediaTrack parseStream(Element el) throws XmlIoException {
		Preconditions.checkNotNull(el, "null element not allowed");
		Preconditions.checkArgument(STREAM.equals(el.getName()), "invalid element name: " + el.getName());
		final MediaType type = parseStreamType(el.getChild(TYPE_NAME));
		// A null type is the signal parseMetadata uses to skip a stream instead of failing.
		if (type == null) {
			return null;
		}
		final Codec codec = parseCodec(el.getChild(CODEC));
		var fourccEl = el.getChild(FOURCC);
		final FourCC fourcc = fourccEl != null ? parseFourcc(fourccEl) : null;
		var uriEl = el.getChild(URI);
		final URI uri = uriEl != null ? parseUri(uriEl) : null;
		if (type == MediaType.VIDEO) {
			var sampleAspectEl = el.getChild(SAMPLE_ASPECT_RATIO);
			// The frame size is required for video; a missing child makes parseDimension throw
			// NullPointerException.
			var dimension = parseDimension(el.getChild(FRAME_SAMPLE_SIZE));
			long[] frameOffsets = null;
			// getChildTextTrim gives null for a missing child, so a missing or blank key-frame
			// child leaves frameOffsets null without calling readLongArray.
			if (!Strings.isNullOrEmpty(el.getChildTextTrim(KEY_FRAME_POSITIONS))) {
				frameOffsets = readLongArray(el.getChild(KEY_FRAME_POSITIONS));
			}
			var pixelFormatEl = el.getChild(PIXEL_FORMAT);
			var builder = new FrameContextBuilder();
			builder.setCodec(codec);
			// Index, time base, bitrate and duration are read without a presence check, unlike the
			// start time further down.
			builder.setIndex(readInt(el.getChild(INDEX)));
			builder.setFourCC(fourcc);
			builder.setTimeBase(parseTimeBase(el.getChild(TIME_BASE)));
			builder.setBitRate(readLong(el.getChild(BITRATE)));
			builder.setDuration(parseTimeValue(el.getChild(DURATION)));
			var h264profileEl = el.getChild(H264_PROFILE);
			if (h264profileEl != null) {
				// Profiles are resolved by fromName and levels by valueOf, the counterparts of
				// getName and name() in streamElement.
				builder.putExtension(de.lanteno.media.av.h264.H264Profile.class,
						de.lanteno.media.av.h264.H264Profile.fromName(h264profileEl.getTextTrim()));
			}
			var h264levelEl = el.getChild(H264_LEVEL);
			if (h264levelEl != null) {
				builder.putExtension(de.lanteno.media.av.h264.H264Level.class,
						de.lanteno.media.av.h264.H264Level.valueOf(h264levelEl.getTextTrim()));
			}
			var startTimeEl = el.getChild(START_TIME);
			if (startTimeEl != null) {
				builder.setStartTime(parseTimeValue(startTimeEl));
			}
			builder.setFrameRate(parseFrameRate(el.getChild(FRAME_RATE)));
			// Every video stream parsed here is marked as frame based.
			builder.setFrameBased(true);

			builder.setWidth(dimension.getWidth());
			builder.setHeight(dimension.getHeight());
			var rotationEl = el.getChild(ROTATION_ANGLE);
			if (rotationEl != null) {
				builder.setRotationAngle(readFloat(rotationEl));
			}
			// The sample aspect ratio is optional and stays null when its child is missing.
			builder.setSampleAspectRatio(sampleAspectEl != null ? parseAspectRatio(sampleAspectEl) : null);
			builder.setPixelFormat(parsePixelFormat(pixelFormatEl));
			var colorMatrixEl = el.getChild(COLOR_MATRIX);
			if (colorMatrixEl != null) {
				builder.setColorMatrix(ColorMatrix.valueOf(colorMatrixEl.getTextTrim()));
			}
			var colorRange = el.getChild(COLOR_RANGE);
			if (colorRange != null) {
				builder.setColorRange(ColorRange3.valueOf(colorRange.getTextTrim()));
			}
			var colorPrimariesEl = el.getChild(COLOR_PRIMARIES);
			if (colorPrimariesEl != null) {
				builder.setColorPrimaries(ColorPrimaries.valueOf(colorPrimariesEl.getTextTrim()));
			}
			var transferCharacteristicsEl = el.getChild(TRANSFER_CHARACTERISTICS);
			if (transferCharacteristicsEl != null) {
				builder.setColorSpace(ColorSpace.valueOf(transferCharacteristicsEl.getTextTrim()));
			}
			// parseScanType returns null for a missing child, so the scan type stays unset.
			builder.setScanType(parseScanType(el.getChild(SCAN_TYPE)));
			builder.setKeyFramePositions(frameOffsets);
			builder.setUri(uri);

			return builder.build();
		}
		else if (type == MediaType.AUDIO) {
			var channelLayoutEl = el.getChild(CHANNEL_LAYOUT);
			var builder = new AudioStreamBuilder();
			builder.setCodec(codec);
			builder.setIndex(readInt(el.getChild(INDEX)));
			builder.setFourCC(fourcc);
			builder.setTimeBase(parseTimeBase(el.getChild(TIME_BASE)));
			builder.setSampleFormat(parseSampleFormat(el.getChild(SAMPLE_FORMAT)));
			builder.setSampleRate(readInt(el.getChild(SAMPLE_RATE)));
			builder.setBitRate(readLong(el.getChild(BITRATE)));
			builder.setDuration(parseTimeValue(el.getChild(DURATION)));
			var startTimeEl = el.getChild(START_TIME);
			if (startTimeEl != null) {
				builder.setStartTime(parseTimeValue(startTimeEl));
			}
			// The channel layout is rebuilt from its numeric mask, and a missing child gives null.
			builder.setChannelLayout(channelLayoutEl != null ? ChannelLayout.fromMask(readLong(channelLayoutEl)) : null);
			// Frames per packet is read without a presence check, like the index.
			builder.setFramesPerPacket(readInt(el.getChild(NUM_FRAMES_PER_PACKET)));
			builder.setUri(uri);

			return builder.build();
		}
		else if (type == MediaType.DATA) {
			var builder = new DataStreamBuilder();
			builder.setCodec(codec);
			builder.setIndex(readInt(el.getChild(INDEX)));
			builder.setFourCC(fourcc);
			builder.setTimeBase(parseTimeBase(el.getChild(TIME_BASE)));
			builder.setBitRate(readLong(el.getChild(BITRATE)));
			builder.setDuration(parseTimeValue(el.getChild(DURATION)));
			var startTimeEl = el.getChild(START_TIME);
			if (startTimeEl != null) {
				builder.setStartTime(parseTimeValue(startTimeEl));
			}
			builder.setUri(uri);
			return builder.build();
		}
		else if (type == MediaType.SUBTITLE) {
			var builder = new SubtitleStreamBuilder();
			builder.setCodec(codec);
			builder.setIndex(readInt(el.getChild(INDEX)));
			builder.setFourCC(fourcc);
			builder.setTimeBase(parseTimeBase(el.getChild(TIME_BASE)));
			builder.setBitRate(readLong(el.getChild(BITRATE)));
			builder.setDuration(parseTimeValue(el.getChild(DURATION)));
			var startTimeEl = el.getChild(START_TIME);
			if (startTimeEl != null) {
				builder.setStartTime(parseTimeValue(startTimeEl));
			}
			builder.setUri(uri);

			return builder.build();
		}
		else {
			// Any MediaType constant other than the four handled above ends here with
			// XmlIoException.
			throw new XmlIoException("unknown stream type " + codec);
		}
	}

	/**
	 * A null element gives null. Malformed URI text becomes XmlIoException with the
	 * URISyntaxException as its cause.
	 */
	private URI parseUri(Element element) throws XmlIoException {
		if (element == null) {
			return null;
		}
		try {
			return new URI(element.getTextTrim());
		}
		catch (URISyntaxException e) {
			throw new XmlIoException("Can not parse uri", e);
		}
	}

	/**
	 * Runs the same optional version check as parseMetadata, then checks the element name. It then
	 * builds one FrameContextBuilder for the picture and wraps it in a container, with EXIF and
	 * TIFF attached as extensions when present.
	 */
	public TrackPair parsePictureContainer(final Element el, final boolean checkVersionNumber)
			throws XmlIoException, FormatVersionException {
		if (checkVersionNumber) {
			String value = el.getAttributeValue(FORMAT_VERSION_ATTRIBUTE);
			if (value == null) {
				throw new FormatVersionException(FORMAT_VERSION, null);
			}
			try {
				Version encountered = Version.parse(value);
				if (encountered.compareTo(FORMAT_VERSION) < 0) {
					throw new FormatVersionException(FORMAT_VERSION, encountered);
				}
			}
			catch (RuntimeException ex) {
				throw new XmlIoException("error parsing format version: " + ex.getMessage(), ex);
			}
		}

		Preconditions.checkNotNull(el, "null element not allowed");
		Preconditions.checkArgument(PICTURE_CONTAINER.equals(el.getName()), "invalid element name: " + el.getName());

		final ContainerFormat format = parseContainerFormat(el.getChild(CONTAINER_FORMAT));
		var codecEl = el.getChild(CODEC);
		final Codec codec;
		if (codecEl != null) {
			codec = parseCodec(codecEl);
			// A codec child is optional, but when present it must resolve to a VideoCodec. An
			// unknown name makes parseCodec return null, which fails instanceof, so it is rejected
			// with "non-image codec type null".
			if (!(codec instanceof VideoCodec)) {
				throw new XmlIoException("non-image codec type " + codec);
			}
		}
		else {
			codec = null;
		}
		// The frame size is required: parseDimension throws NullPointerException when the child is
		// missing.
		var dimension = parseDimension(el.getChild(FRAME_SAMPLE_SIZE));
		var parEl = el.getChild(PIXEL_ASPECT_RATIO);
		var par = parEl != null ? parseAspectRatio(parEl) : null;
		var pixelFormat = parsePixelFormat(el.getChild(PIXEL_FORMAT));
		var containerBuilder = new ContainerBuilder();
		containerBuilder.setFormat(format);

		var frameContextBuilder = new FrameContextBuilder();
		// The cast cannot fail, because codec is either null or was checked as a VideoCodec above.
		frameContextBuilder.setCodec((VideoCodec) codec);
		frameContextBuilder.setWidth(dimension.getWidth());
		frameContextBuilder.setHeight(dimension.getHeight());
		frameContextBuilder.setSampleAspectRatio(par);
		frameContextBuilder.setPixelFormat(pixelFormat);
		// picture-container carries no frame rate, so FrameRate.DEFAULT is used and the time base
		// is derived from it, keeping the two consistent.
		var frameRate = FrameRate.DEFAULT;
		frameContextBuilder.setFrameRate(frameRate);
		frameContextBuilder.setTimeBase(TimeBase.of(frameRate.getTimeBase()));
		containerBuilder.setPictureStream(frameContextBuilder.build());

		// EXIF and TIFF blocks are optional extensions keyed by their class; a missing child adds
		// nothing.
		Element exifEl = el.getChild(EXIF);
		if (exifEl != null) {
			containerBuilder.putExtension(ExifMetadata.class, parseExif(exifEl));
		}

		Element tiffEl = el.getChild(TIFF);
		if (tiffEl != null) {
			containerBuilder.putExtension(TiffMetadata.class, parseTiff(tiffEl));
		}
		return containerBuilder.build();
	}

	public PixelFormat parsePixelFormat(Element element) {
		// A missing element gives null. Unknown text makes valueOf throw IllegalArgumentException,
		// which is not wrapped in XmlIoException.
		return element != null ? PixelFormat.valueOf(element.getTextTrim()) : null;
	}

	public SampleFormat parseSampleFormat(Element element) {
		return element != null ? SampleFormat.valueOf(element.getTextTrim()) : null;
	}

	public ScanType parseScanType(Element element) {
		return element != null ? ScanType.valueOf(element.getTextTrim()) : null;
	}

	public Codec parseCodec(Element element) {
		// Looks the codec up by its registered name; a missing element gives null.
		return element != null ? Codec.findByName(element.getTextTrim()) : null;
	}

	public MediaType parseStreamType(Element element) {
		return element != null ? MediaType.valueOf(element.getTextTrim()) : null;
	}

	/**
	 * The text is not trimmed, so spaces inside the encoded code survive. An empty or missing text
	 * gives null. After decoding, the string is padded with spaces to four characters, so a
	 * decoded "ab" becomes "ab  " before FourCC.fromString.
	 */
	public FourCC parseFourcc(final Element el) {
		final String value = el.getText();
		if (Strings.isNullOrEmpty(value)) {
			return null;
		}
		try {
			return FourCC.fromString(Strings.padEnd(quotedPrintable.decode(value), 4, ' '));
		}
		catch (Exception e) {
			// Any failure to decode or build the FourCC becomes an Error, not an XmlIoException.
			throw new Error(e);
		}
	}

	// ----------------------------------------------------------------------------------
	// -- Audio mapping
	// ----------------------------------------------------------------------------------

	public static final String AUDIO_MAPPING = "audio-mapping";

	public static final String OUT_TRACK = "out-track";

	public static final String CHANNEL = "channel";

	public static final String IN_TRACK = "in-track";

	public static final String IN_CHANNEL = "in-channel";

	/**
	 * Writes one out-track per ChannelConfig in getConfigs order. Each out-track carries its
	 * layout name as an attribute and one channel child per ChannelRef, with in-track and
	 * in-channel attributes. For example, refs (0,0) and (0,1) give two channel children with
	 * in-track "0" and in-channel "0" and "1".
	 */
	public Element audioMappingElement(AudioMapping value) {
		var el = new Element(AUDIO_MAPPING);
		for (var outTrack : value.getConfigs()) {
			el.addContent(outTrackElement(outTrack));
		}
		return el;
	}

	public Element channelLayoutElement(ChannelLayout value) {
		// Stored by layout name and read back with ChannelLayout.fromName.
		return new Element(CHANNEL_LAYOUT).setText(value.getName());
	}

	public ChannelLayout parseChannelLayout(Element el) {
		// el must be non-null, because its text is read at once.
		return ChannelLayout.fromName(el.getTextTrim());
	}

	/**
	 * A null element gives null. Each out-track resolves its layout by name and fails on an
	 * unknown one. Each channel child must have both integer attributes: a missing attribute
	 * reaches Integer.valueOf as null, which throws NumberFormatException and so becomes
	 * XmlIoException.
	 */
	public AudioMapping parseAudioMapping(Element el) throws XmlIoException {
		if (el == null) {
			return null;
		}
		var outTracks = new ArrayList<ChannelConfig>();
		for (var outTrackEl : el.getChildren(OUT_TRACK)) {
			var inChannels = new ArrayList<ChannelRef>();
			// This literal is the same text as CHANNEL_LAYOUT_ATTRIBUTE, which outTrackElement
			// also writes.
			String clsName = outTrackEl.getAttributeValue("channel-layout");
			var layout = ChannelLayout.fromName(clsName);
			if (layout == null) {
				throw new XmlIoException("Unknown channel layout '" + clsName + "' used in audio mapping");
			}
			// The literal equals CHANNEL, the name channelElement writes.
			for (var channelEl : outTrackEl.getChildren("channel")) {
				try {
					var trackIdx = Integer.valueOf(channelEl.getAttributeValue(IN_TRACK)).intValue();
					var channelIdx = Integer.valueOf(channelEl.getAttributeValue(IN_CHANNEL)).intValue();
					inChannels.add(new ChannelRef(trackIdx, channelIdx));
				}
				catch (NumberFormatException e) {
					throw new XmlIoException("Cannot parse channel spec in audio mapping", e);
				}
			}
			// Channel refs keep document order, which is the order outTrackElement wrote them in.
			outTracks.add(new ChannelConfig(layout, inChannels));
		}
		return new AudioMapping(outTracks);
	}

	/**
	 * value.getLayout() must be non-null, because its name becomes the channel-layout attribute.
	 */
	private Element outTrackElement(ChannelConfig value) {
		var outTrackEl = new Element(OUT_TRACK);
		outTrackEl.setAttribute("channel-layout", value.getLayout().getName());
		for (var inChannelSpec : value.getChannels()) {
			outTrackEl.addContent(channelElement(inChannelSpec));
		}
		return outTrackEl;
	}

	/**
	 * Indices are written as decimal strings with String.valueOf; parseAudioMapping reads them
	 * back with Integer.valueOf.
	 */
	private Element channelElement(ChannelRef value) {
		var channelEl = new Element(CHANNEL);
		channelEl.setAttribute(IN_TRACK, String.valueOf(value.getInTrack()));
		channelEl.setAttribute(IN_CHANNEL, String.valueOf(value.getInChannel()));
		return channelEl;
	}
}
