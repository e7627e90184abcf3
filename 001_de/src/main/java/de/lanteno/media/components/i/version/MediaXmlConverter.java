/*
 * Converts media metadata between its object model (containers, streams, picture containers,
 * EXIF/TIFF data, audio mappings, folder detection results) and JDOM elements, in both directions.
 * Each writer builds a child element per present value, skipping nulls and default values, and
 * each parser reads the same names back, filling builders and supplying defaults for absent
 * children. Container parsing delegates to stream parsing per child, and picture parsing to the
 * EXIF and TIFF parsers. The shared state is the static format version and quoted-printable codec,
 * and strict parsing first checks the version attribute that the top-level writers stamp.
 */
package de.lanteno.media.components.i.version;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.primitives.Ints;

import de.lanteno.base.Version;
import de.lanteno.content.Folder;
import de.lanteno.math.IntRational;
import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.Dimension2;
import de.lanteno.media.codec.ChannelLayout;
import de.lanteno.media.av.CleanAperture;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.ColorMatrix;
import de.lanteno.media.av.ColorPrimaries;
import de.lanteno.media.av.ColorRange2;
import de.lanteno.media.av.ColorSpace;
import de.lanteno.media.av.ScanType;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.MediaDescriptor;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.NamedBase;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.SampleFormat;
import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.av.codedlevels.CodedLevel;
import de.lanteno.media.av.codedlevels.CodedProfile;
import de.lanteno.media.av.mapping.AudioMapping;
import de.lanteno.media.av.mapping.ChannelRef;
import de.lanteno.media.av.mapping.ChannelSet;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.StreamPair;
import de.lanteno.media.av.streams.VideoParameters;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.container.impl.AVContainerBuilder;
import de.lanteno.media.av.container.impl.AudioStreamBuilder;
import de.lanteno.media.av.container.impl.DataStreamBuilder;
import de.lanteno.media.av.container.impl.PictureContainerBuilder;
import de.lanteno.media.av.container.impl.SubtitleStreamBuilder;
import de.lanteno.media.av.container.impl.VideoStreamBuilder;
import de.lanteno.media.av.metadata2.ExifData;
import de.lanteno.media.av.metadata2.TiffData;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.av.videolevels.MacroblockLevel;
import de.lanteno.media.av.videolevels.StreamProfile;
import de.lanteno.media.components.format.DetectionResult;
import de.lanteno.media.components.format.MediaFormat;
import de.lanteno.media.components.format.MediaHandler;
import de.lanteno.media.components.metadata2.PlayableMetadata;
import de.lanteno.xml.ImportException;
import de.lanteno.xml.XmlElementCodec;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import lombok.SneakyThrows;

import org.apache.commons.codec.net.QuotedPrintableCodec;
import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Number, boolean, rational and array conversions come from the inherited helpers
 * (createLongElement, getLong, getRational, getLongArray and similar), so the text formats for
 * those values are defined there and this class only decides element names and structure.
 */
public class MediaXmlConverter extends XmlElementCodec {

    /**
     * Written into the format-version attribute of every top-level element built here; strict
     * parsing accepts only an exact match, so changing this makes all previously written XML fail
     * strict reads.
     */
    private static final Version CURRENT_VERSION = new Version( 0,5,3 );
    /**
     * Attribute carrying CURRENT_VERSION; checkFormatVersion reads it back.
     */
    private static final String FORMAT_VERSION = "format-version";

    private static final String STRIDE = "stride";

    /**
     * Root name of a picture container; parsePictureContainer rejects elements with any other
     * name.
     */
    private static final String PICTURE_CONTAINER = "picture-container";
    /**
     * Root name of an audio/video container written by containerMetadataElement and read by
     * parseContainerMetadata.
     */
    protected static final String AV_CONTAINER = "av-container";
    /**
     * One child with this name per stream; parseStream checks the element name against it.
     */
    protected static final String STREAM = "stream";
    /**
     * Child element of a stream holding the media type; shares its text with TYPE_ATTRIBUTE and
     * FOLDER_TYPE but is an element, not an attribute.
     */
    protected static final String STREAM_TYPE = "type";
    /**
     * Element name for "size".
     */
    protected static final String SIZE = "size";
    protected static final String BITRATE = "bitrate";
    protected static final String INDEX = "index";
    protected static final String MATERIAL_PACKAGE_ID = "materialPackageId";
    protected static final String OPERATIONAL_PATTERN_LABEL = "operationalPatternLabel";
    protected static final String ACQUISITION_TIMESTAMP = "acquisition-timestamp";
    protected static final String START_TIME = "start-time";
    protected static final String DURATION = "duration";
    protected static final String TIMECODE = "timecode";
    /**
     * Used as a child element name in streams for the time base.
     */
    protected static final String TIME_BASE_ELEMENT = "time-base";
    /**
     * Same text as TIME_BASE_ELEMENT but used as an attribute on time-value elements;
     * parseTimeValue uses its presence to choose between raw ticks and ticks in a stated time
     * base.
     */
    protected static final String TIME_BASE_ATTRIBUTE = "time-base";
    /**
     * Element name for a stream's frame rate, written as a rational.
     */
    protected static final String FRAME_RATE_ELEMENT = "frame-rate";
    protected static final String DISPLAY_ASPECT_RATIO = "display-aspect-ratio";
    protected static final String SAMPLE_ASPECT_RATIO = "sample-aspect-ratio";
    protected static final String PIXEL_ASPECT_RATIO = "pixel-aspect-ratio";
    /**
     * Attribute on the timecode element giving the rate needed to parse the timecode text back.
     */
    protected static final String FRAME_RATE_ATTRIBUTE = "frame-rate";
    /**
     * Written as a rational element and read back through parseFrameRate.
     */
    protected static final String AVG_FRAME_RATE = "avg-frame-rate";
    protected static final String CODEC = "codec";
    /**
     * Element whose text is the quoted-printable form of the four code bytes.
     */
    protected static final String FOURCC = "fourcc";
    protected static final String URI = "uri";
    /**
     * Element whose text is the container format name, read back with ContainerFormat.parse.
     */
    protected static final String CONTAINER_FORMAT = "container-format";

    // container metadata
    protected static final String ENCODER = "encoder";
    /**
     * The writer fills the encoder element from getFormatName and encoder-version from
     * getFormatLongName, and the reader maps them back to the same two builder fields.
     */
    protected static final String ENCODER_VERSION = "encoder-version";

    /**
     * Shared "type" text; ELEMENT_TYPE is an alias of it.
     */
    protected static final String TYPE_ATTRIBUTE = "type";

    // video stream
    protected static final String HEIGHT = "height";
    protected static final String WIDTH = "width";
    protected static final String ROTATION_ANGLE = "rotation-angle";
    protected static final String NUM_FRAMES = "num-frames";

    /**
     * Element name for "bits-per-sample".
     */
    protected static final String BITS_PER_SAMPLE = "bits-per-sample";

    // audio stream
    private static final String NUM_FRAMES_PER_PACKET = "num-frames-per-packet";
    /**
     * Names the channel-layout child of an audio stream, holding ChannelLayout.getName and read
     * back with ChannelLayout.fromName.
     */
    protected static final String CHANNEL_LAYOUT_ELEMENT = "channel-layout";
    /**
     * Same text used as an attribute on each out-track of an audio mapping.
     */
    protected static final String CHANNEL_LAYOUT_ATTRIBUTE = "channel-layout";
    /**
     * Holds width and height of a frame as Dimension2 text; written for video streams and picture
     * containers and required when parsing them.
     */
    protected static final String FRAME_SAMPLE_SIZE = "frame-sample-size";
    protected static final String SAMPLE_RATE = "sample-rate";
    protected static final String SAMPLE_FORMAT = "sample-format";
    protected static final String PIXEL_FORMAT = "pixel-format";
    protected static final String SCAN_TYPE = "scan-type";
    /**
     * Holds a long array of key frame timestamps; parseStream only reads it when the element has
     * non-empty text.
     */
    protected static final String KEY_FRAME_POSITIONS = "key-frame-positions";
    protected static final String COLOR_PRIMARIES = "color-primaries";
    protected static final String COLOR_MATRIX = "color-matrix";
    protected static final String COLOR_RANGE = "color-range";
    protected static final String TRANSFER_CHARACTERISTICS = "transfer-characteristics";
    protected static final String COLOR_GAMMA_EXTRA_INFO = "color-gamma-extra-info";
    protected static final String H264_PROFILE = "h264-profile";
    protected static final String H264_LEVEL = "h264-level";
    protected static final String HEVC_PROFILE = "hevc-profile";
    protected static final String HEVC_LEVEL = "hevc-level";
    /**
     * Shared by fourCcElement and parseFourCc, which must use the same codec and charset to
     * round-trip a code; quoted-printable keeps non-printable bytes legal in XML text.
     */
    private static final QuotedPrintableCodec QUOTED_PRINTABLE_CODEC = new QuotedPrintableCodec( "ASCII" );

    // common
    protected static final String ID             = "id";
    /**
     * Element name for "title".
     */
    protected static final String TITLE          = "title";
    protected static final String TIMESTAMP      = "timestamp";
    protected static final String DESCRIPTION    = "description";
    /**
     * Alias of TYPE_ATTRIBUTE.
     */
    protected static final String ELEMENT_TYPE   = TYPE_ATTRIBUTE;

    /**
     * The mapping is written as audio-mapping, containing one out-track per channel set, each
     * containing channel elements with in-track and in-channel attributes.
     */
    public static final String AUDIO_MAPPING = "audio-mapping";
    public static final String OUT_TRACK = "out-track";
    public static final String CHANNEL = "channel";
    public static final String IN_TRACK = "in-track";
    public static final String IN_CHANNEL = "in-channel";

    // exif metadata
    private static final String EXIF = "exif";
    private static final String DATE_TIME_ORIGINAL = "date-time-original";
    private static final String LENSE_MODEL = "lense-model";
    private static final String EXPOSURE_TIME = "exposure-time";
    private static final String F_NUMBER = "f-number";
    private static final String FOCAL_LENGTH = "focal-length";
    private static final String PHOTOGRAPHIC_SENSITIVITY = "photographic-sensitivity";

    // tiff metadata
    private static final String TIFF = "tiff";
    private static final String MAKE = "make";
    private static final String MODEL = "model";
    private static final String ORIENTATION = "orientation";

    /**
     * Root element for a folder detection result, with PROCESSED listing handler names.
     */
    private static final String FOLDER_MEDIA_CONTAINER_INFO = "folder-media-container-info";
    /**
     * Attribute holding the comma-joined names taken from DetectionResult.getNames.
     */
    private static final String PROCESSED = "processed";

    /**
     * Child name each handler serializer is expected to use; parseFolderMediaContainerInfo only
     * reads children with this name.
     */
    public static final String FOLDER_MEDIA_CONTAINER = "folder-media-container";
    /**
     * Attribute on a folder media container naming its format; used as the key into
     * MediaFormat.REGISTRY.
     */
    public static final String FOLDER_TYPE = "type";

    /**
     * Root element for playable metadata, carrying a single boolean child.
     */
    private static final String AV_FOUNDATION_METADATA = "av-foundation-metadata";
    private static final String PLAYABLE = "playable";

    /**
     * Clean aperture is stored as four attributes on one element rather than as child elements.
     */
    private static final String CLEAN_APERTURE = "clean-aperture";
    private static final String VOFFSET = "voffset";
    private static final String HOFFSET = "hoffset";


    /**
     * Per-instance logger named after the runtime class, so subclasses log under their own class
     * name.
     */
    private final Logger LOGGER = LoggerFactory.getLogger( getClass().getName() );

    /**
     * Static factory equivalent to the public constructor.
     */
    public static MediaXmlConverter create() {

        return new MediaXmlConverter();
    }

    /**
     * Text is Dimension2.toString, which parseDimension reads back with Dimension2.parse; the two
     * formats must stay in step.
     */
    public Element dimensionElement( final Dimension2 dimension,
                                     final String elementName ) {

        Preconditions.checkNotNull( dimension, "null dimension" );
        Element result = new Element( elementName );
        result.setText( dimension.toString() );
        return result;
    }

    /**
     * Text is AspectRatio.toString, paired with AspectRatio.parse in parseAspectRatio.
     */
    public Element aspectRatioElement( final AspectRatio aspectRatio,
                                       final String elementName ) {

        Preconditions.checkNotNull( aspectRatio, "null aspect ratio" );
        Element result = new Element( elementName );
        result.setText( aspectRatio.toString() );
        return result;
    }

    /** build element for given dimension */
    public Element sizeElement( int w, int h, final String elementName ) {

        // Wraps the raw width and height in a Dimension2 so the same text format as
        // dimensionElement is used.
        return dimensionElement( new Dimension2( w, h ), elementName );
    }

    /** build element for given 4cc (with quoted printable encoding) */
    public Element fourCcElement( final FourCC fourCC ) {

        // Guava's check throws NullPointerException for a null code before any encoding happens.
        Preconditions.checkNotNull(fourCC);
        try {
            // Ints.toByteArray yields the four bytes of the int in big-endian order; printable
            // bytes such as a,b,c,d stay "abcd", while a zero byte becomes "=00".
            byte[] value = QUOTED_PRINTABLE_CODEC.encode( Ints.toByteArray(fourCC.getCode()) );
            return new Element( FOURCC ).setText( new String( value, "ASCII" ) );
        } catch( UnsupportedEncodingException ex ) {
            // ASCII is a charset every Java platform must support, so this branch is not expected
            // to run; wrapping in Error keeps the method free of a checked exception.
            throw new Error( ex );
        }
    }

    /**
     * Reads trimmed text, so whitespace around the value in the XML does not affect parsing.
     */
    public Dimension2 parseDimension( final Element element  ) {

        Preconditions.checkNotNull( element, "null element not allowed" );
        return Dimension2.parse( element.getTextTrim() );
    }

    /**
     * Trimmed text is handed to AspectRatio.parse, the counterpart of aspectRatioElement.
     */
    public AspectRatio parseAspectRatio( final Element element  ) {

        Preconditions.checkNotNull( element, "null element not allowed" );
        return AspectRatio.parse( element.getTextTrim() );
    }

    /**
     * build media container meta data element for the given instance.
     * @param metadata  the data to write
     * @return  element for descrption
     */
    public Element containerMetadataElement( final MediaContainer metadata ) {

        // Guava check, so a null argument fails fast with NullPointerException and the "null
        // metadata" message.
        Preconditions.checkNotNull( metadata, "null metadata" );

        Element result = new Element( AV_CONTAINER );
        // Stamps the version so parseContainerMetadata can verify it when called with isStrict.
        result.setAttribute( FORMAT_VERSION, CURRENT_VERSION.toTruncatedString( 3 ) );

        // Format and bitrate are always written; the remaining values are optional and omitted
        // when they hold their default.
        result.addContent( containerFormatElement( metadata.getFormat() ) );

        result.addContent( createLongElement( metadata.getBitRate(), BITRATE ) );

        // An absent duration element is read back as TimeValue.INVALID.
        if( metadata.getDuration() != null ) {
            result.addContent( timeValueElement( metadata.getDuration(), DURATION ) );
        }
        // A zero start time is omitted because parseContainerMetadata restores TimeValue.ZERO when
        // the element is missing, so the round trip gives the same value.
        if( metadata.getStartTime() != null && !metadata.getStartTime().equals( TimeValue.ZERO ) ) {
            result.addContent( timeValueElement( metadata.getStartTime(), START_TIME ) );
        }
        // -1 marks "no acquisition timestamp"; the reader restores -1 when the element is absent.
        if( metadata.getAcquisitionTimestamp() != -1 ) {
            result.addContent( createLongElement( metadata.getAcquisitionTimestamp(), ACQUISITION_TIMESTAMP ) );
        }

        // The timecode's frame rate goes into an attribute because Timecode.parse needs the rate
        // to read the text back.
        if( metadata.getTimecode() != null ) {
            result.addContent( new Element( TIMECODE ).setText( metadata.getTimecode().toString() )
                .setAttribute( FRAME_RATE_ATTRIBUTE, metadata.getTimecode().getFrameRate().toString() ) );
        }

        if( metadata.getFormatName() != null ) {
            result.addContent( new Element( ENCODER ).setText( metadata.getFormatName() ) );
        }
        if( metadata.getFormatLongName() != null ) {
            result.addContent( new Element( ENCODER_VERSION ).setText( metadata.getFormatLongName() ) );
        }

        // MXF-style identifiers are copied as plain text, and only when present.
        if( metadata.getMaterialPackageId() != null ) {
            result.addContent( new Element( MATERIAL_PACKAGE_ID ).setText( metadata.getMaterialPackageId() ) );
        }
        if( metadata.getOperationalPatternLabel() != null ) {
            result.addContent( new Element( OPERATIONAL_PATTERN_LABEL ).setText( metadata.getOperationalPatternLabel() ) );
        }

        // Each stream becomes a stream child in the order returned by getStreams, which is the
        // order parseContainerMetadata reads them back.
        for( Stream2 stream: metadata.getStreams() ) {
            result.addContent( streamElement( stream ) );
        }

        return result;
    }

    /**
     * Only the first stream of the pair supplies the picture's size, aspect ratio and pixel
     * format; EXIF and TIFF data are taken from the pair's extensions.
     */
    public Element pictureContainerElement( final StreamPair pictureContainer ) {

        // getFirst is dereferenced without a check, so the pair must hold a video stream.
        VideoStream videoStream = pictureContainer.getFirst();

        Element result = new Element( PICTURE_CONTAINER );
        // Same version stamp as containers, checked by parsePictureContainer in strict mode.
        result.setAttribute( FORMAT_VERSION, CURRENT_VERSION.toTruncatedString( 3 ) );

        result.addContent( containerFormatElement( pictureContainer.getFormat() ) );

        // Pixel aspect ratio is written under pixel-aspect-ratio here, which is the name
        // parsePictureContainer reads.
        AspectRatio pixelAspectRatio = videoStream.getPixelAspectRatio();
        if( pixelAspectRatio != null ) {
            result.addContent( aspectRatioElement( pixelAspectRatio, PIXEL_ASPECT_RATIO ) );
        }
        // Size is mandatory: parsePictureContainer parses this element without a null check.
        result.addContent( sizeElement( videoStream.getWidth(), videoStream.getHeight(), FRAME_SAMPLE_SIZE ) );
        PixelFormat scanType = videoStream.getPixelFormat();
        if( scanType != null ) {
            result.addContent( pixelFormatElement( scanType ) );
        }

        // unwrap returns null when no EXIF extension is attached, in which case no exif element is
        // written.
        ExifData exif = pictureContainer.unwrap( ExifData.class );
        if( exif != null ) {
            result.addContent( exifElement( exif ) );
        }

        TiffData tiff = pictureContainer.unwrap( TiffData.class );
        if( tiff != null ) {
            result.addContent( tiffElement( tiff ) );
        }

        return result;
    }

    /**
     * Null and empty strings and null numbers are skipped, so an ExifData with nothing set yields
     * an empty exif element.
     */
    public Element exifElement( final ExifData exif ) {

        final Element result = new Element( EXIF );

        // Empty strings are treated like null; parseExif turns empty text back into null via
        // emptyToNull, so both cases read back as null.
        if( !Strings.isNullOrEmpty(exif.getDateTimeOriginal()) ) {
            result.addContent( new Element( DATE_TIME_ORIGINAL )
                               .setText( exif.getDateTimeOriginal() ) );
        }

        if( exif.getExposureTime() != null ) {
            // exposure time value
            result.addContent( createDoubleElement( exif.getExposureTime(), EXPOSURE_TIME ) );
        }

        if( exif.getFNumber() != null ) {
            // aperture value
            result.addContent( createDoubleElement( exif.getFNumber(), F_NUMBER ) );
        }

        if( exif.getFocalLength() != null ) {
            // focal length value
            result.addContent( createDoubleElement( exif.getFocalLength(), FOCAL_LENGTH ) );
        }

        if( exif.getPhotographicSensitivity() != null ) {
            // photographic sensitivity values
            result.addContent( createIntArrayElement( exif.getPhotographicSensitivity(), PHOTOGRAPHIC_SENSITIVITY ) );
        }

        if( !Strings.isNullOrEmpty(exif.getLenseModel()) ) {
            result.addContent( new Element( LENSE_MODEL )
                                   .setText( exif.getLenseModel() ) );
        }

        return result;
    }

    @SneakyThrows
    public ExifData parseExif( final Element element ) {

        ExifData.Builder builder = new ExifData.Builder();

        Element dateTimeOriginal = element.getChild( DATE_TIME_ORIGINAL );
        // Text is trimmed before emptyToNull, so an element containing only whitespace reads back
        // as null.
        builder.setDateTimeOriginal( dateTimeOriginal != null ?
                                     Strings.emptyToNull( dateTimeOriginal.getTextTrim() ) : null );

        Element exposureTime = element.getChild( EXPOSURE_TIME );
        // getDouble is inherited and defines the accepted number format, matching
        // createDoubleElement used by exifElement.
        builder.setExposureTime( exposureTime != null ? getDouble(exposureTime) : null );

        Element fNumber = element.getChild( F_NUMBER );
        builder.setFNumber( ( fNumber != null) ? getDouble(fNumber) : null );

        Element focalLength = element.getChild( FOCAL_LENGTH );
        builder.setFocalLength( (focalLength != null ) ? getDouble(focalLength) : null );
        Element lenseModel = element.getChild( LENSE_MODEL );
        builder.setLenseModel( (lenseModel != null ) ? Strings.emptyToNull( lenseModel.getTextTrim() ) : null );
        Element photographicSensitivity = element.getChild( PHOTOGRAPHIC_SENSITIVITY );
        // Sensitivity is an int array written by createIntArrayElement; getIntArray is its
        // inherited counterpart.
        builder.setPhotographicSensitivity( (photographicSensitivity != null ) ?
                                        getIntArray(photographicSensitivity) : null );

        return builder.build();
    }

    /**
     * Make and model are written only when non-empty and orientation only when non-null, mirroring
     * parseTiff's null defaults.
     */
    public Element tiffElement( final TiffData tiff ) {

        final Element result = new Element( TIFF );

        if( !Strings.isNullOrEmpty(tiff.getMake()) ) {
            result.addContent( new Element( MAKE )
                                   .setText( tiff.getMake() ) );
        }
        if( !Strings.isNullOrEmpty(tiff.getModel()) ) {
            result.addContent( new Element( MODEL )
                                   .setText( tiff.getModel() ) );
        }
        if( tiff.getOrientation() != null ) {
            // Orientation is written as a long, so parseTiff reads it with getLong.
            result.addContent( createLongElement( tiff.getOrientation(), ORIENTATION ) );
        }
        return result;
    }
    /**
     * Reads make, model and orientation, each becoming null when its child is missing; make and
     * model also become null for blank text.
     */
    @SneakyThrows
    public TiffData parseTiff( final Element element ) {

        TiffData.Builder builder = new TiffData.Builder();

        Element make = element.getChild( MAKE );
        builder.setMake( ( make != null ) ? Strings.emptyToNull( make.getTextTrim() ) : null );
        Element model = element.getChild( MODEL );
        builder.setModel( ( model != null ) ? Strings.emptyToNull( model.getTextTrim() ) : null );
        Element version = element.getChild( ORIENTATION );
        // The local named version holds the orientation element.
        builder.setOrientation( ( version != null ) ? getLong(version) : null );

        return builder.build();
    }

    /**
     * Only the format's name is stored; parseContainerFormat resolves it with
     * ContainerFormat.parse.
     */
    public Element containerFormatElement( final ContainerFormat format ) {

        return new Element( CONTAINER_FORMAT ).setText( format.getName() );
    }

    /**
     * The time base is written as its IntRational form using the inherited rational element
     * builder.
     */
    public Element timeBaseElement( final TimeBase timestamp ) {

        return super.createRationalElement( timestamp.toIntRational(), TIME_BASE_ELEMENT );
    }

    /**
     * Rewraps an ImportException from rational parsing with the element name, so the error says
     * which element failed.
     */
    @SneakyThrows
    public TimeBase parseTimestamp( final Element element ) {
        try {
            return TimeBase.of( getRational( element ));
        } catch( ImportException ex ) {
            throw new ImportException( "Cannot parse timestamp value from element " + element.getName(), ex );
        }
    }

    /**
     * FrameRate is passed straight to the inherited rational builder, so it is written in the same
     * rational form as time bases.
     */
    public Element frameRateElement( final FrameRate frameRate ) {

        return super.createRationalElement( frameRate, FRAME_RATE_ELEMENT);
    }

    /**
     * Returns null instead of a FrameRate when getRational yields null, so optional frame-rate
     * children stay unset.
     */
    @SneakyThrows
    public FrameRate parseFrameRate( final Element element ) {
        try {

            IntRational result = getRational( element );
            if( result == null ) {
                return null;
            }

            return FrameRate.fromRational( result );
        } catch( ImportException ex ) {
            throw new ImportException( "Cannot parse framerate value from element " + element.getName(), ex );
        }
    }
                                                                   
    /**
     * Finite values carry ticks as text plus a time-base attribute; the special values carry no
     * text and only a constant attribute, which parseTimeValue checks first.
     */
    public Element timeValueElement( final TimeValue value, final String name ) {

        Element result;
        // The finite case is tested first; only non-finite values reach the checks for the four
        // constants.
        if( value.isFinite() ) {
            result = createLongElement( value.ticks, name );
            result.setAttribute( TIME_BASE_ATTRIBUTE, value.timebase.toString() );
        } else if( !value.isValid() ) {
            result = new Element( name );
            result.setAttribute( "constant", "INVALID" );
        } else if( value.isIndefinite() ) {
            result = new Element( name );
            result.setAttribute( "constant", "INDEFINITE" );
        } else if( value.isPositiveInfinity() ) {
            result = new Element( name );
            result.setAttribute( "constant", "POS_INFINITY" );
        } else if( value.isNegativeInfinity() ) {
            result = new Element( name );
            result.setAttribute( "constant", "NEG_INFINITY" );
        } else {
            result = new Element( name );
        }

        return result;
    }

    /**
     * Decoding order is constant attribute, then missing time base (raw ticks), then time base
     * with either a plain long or timecode text; number and import errors are rethrown with the
     * element name.
     */
    @SneakyThrows
    public TimeValue parseTimeValue( final Element element ) {
        try {

            // A constant attribute takes precedence over any text; an unknown constant name fails
            // with ImportException.
            String constant = element.getAttributeValue( "constant" );
            if( constant != null ) {
                if( constant.equals( "INVALID" ) ) {
                    return TimeValue.INVALID;
                }
                if( constant.equals( "INDEFINITE" ) ) {
                    return TimeValue.INDEFINITE;
                }
                if( constant.equals( "POS_INFINITY" ) ) {
                    return TimeValue.POSITIVE_INFINITY;
                }
                if( constant.equals( "NEG_INFINITY" ) ) {
                    return TimeValue.NEGATIVE_INFINITY;
                }
                throw new ImportException( "Cannot parse timevalue of constant " + constant );
            }

            // Without a time-base attribute the text is taken as raw ticks via TimeValue.ofTicks.
            String unit = element.getAttributeValue( TIME_BASE_ATTRIBUTE );
            if( unit == null ) {
                return TimeValue.ofTicks( getLong( element ) );
            }

            // The attribute text is the TimeBase.toString output written by timeValueElement.
            TimeBase timeBase = TimeBase.parse( unit );

            // either single long value or timecode construct
            String value = element.getTextTrim();
            // A colon marks timecode text; for example text 1001 with a time base gives
            // TimeValue.of(1001, base), while timecode text is converted to frames at the
            // timecode's own rate.
            if( !value.contains( ":" ) ) {
                return TimeValue.of( getLong( element ), timeBase );
            } else {
                // The frame count and rate come from the parsed timecode, so the result is
                // expressed in frames rather than in the stated time base.
                Timecode timecode = Timecode.parse( timeBase, value );
                return TimeValue.ofRate( timecode.getFrameCount(), timecode.getFrameRate() );
            }
        } catch (NumberFormatException ex)  {
            throw new ImportException( "Cannot parse timevalue from element " + element.getName(), ex );
        } catch( ImportException ex ) {
            throw new ImportException( "Cannot parse timevalue from element " + element.getName(), ex );
        }
    }

    /**
     * When isStrict is false the version attribute is ignored entirely; otherwise it must equal
     * CURRENT_VERSION before anything else is read.
     */
    @SneakyThrows
    public MediaContainer parseContainerMetadata( final Element container, final boolean isStrict ) {

        if( isStrict ) {
            checkFormatVersion( container );
        }

        List<Stream2> streams = new ArrayList<>();

        // A missing container-format child leaves the format null rather than failing.
        Element containerFormat = container.getChild( CONTAINER_FORMAT );
        ContainerFormat extension = containerFormat != null ? parseContainerFormat( containerFormat ) : null;
        // Bitrate has no null check, so its handling of a missing element is whatever the
        // inherited getLong does.
        long bitrate = getLong( container.getChild( BITRATE ) );
        Element durationElement = container.getChild( DURATION );
        // Missing duration becomes INVALID, matching the writer that omits a null duration.
        TimeValue duration = ( durationElement != null ) ? parseTimeValue( durationElement ) : TimeValue.INVALID;
        Element child = container.getChild( START_TIME );
        // Missing start time becomes ZERO, matching the writer that omits a zero start time.
        TimeValue startTime = ( child != null ) ? parseTimeValue( child ) : TimeValue.ZERO;
        Element child1 = container.getChild( ACQUISITION_TIMESTAMP );
        // Missing acquisition timestamp becomes -1, the same marker the writer skips.
        long acquisitionTimestamp = ( child1 != null ) ? getLong( child1 ) : -1;

        Element child2 = container.getChild( TIMECODE );
        Timecode timecode = null;
        // The frame-rate attribute must be present and parsed first, because Timecode.parse needs
        // the rate to interpret the text.
        if( child2 != null ) {
            FrameRate frameRate = FrameRate.parse2( child2.getAttributeValue( FRAME_RATE_ATTRIBUTE ) );
            timecode = Timecode.parse( frameRate, child2.getTextTrim() );
        }
        Element child4 = container.getChild( ENCODER );
        String encoder = null;
        if( child4 != null ) {
            encoder = child4.getTextTrim();
        }
        Element child5 = container.getChild( ENCODER_VERSION );
        String encoderVersion = null;
        if( child5 != null ) {
            encoderVersion = child5.getTextTrim();
        }

        Element child6 = container.getChild( MATERIAL_PACKAGE_ID );
        String materialPackageId = null;
        if( child6 != null ) {
            materialPackageId = child6.getTextTrim();
        }
        Element child7 = container.getChild( OPERATIONAL_PATTERN_LABEL );
        String operationalPatternLabel = null;
        if( child7 != null ) {
            operationalPatternLabel = child7.getTextTrim();
        }

        // Streams whose type element is missing come back as null from parseStream and are left
        // out, so the result can hold fewer streams than the XML has stream children.
        int streamIdx = 0;
        for(Element streamElement: container.getChildren( STREAM )) {
            Stream2 stream = parseStream( streamElement );
            if( stream != null ) {
                streams.add( stream );
            } else {
                LOGGER.debug( "ignoring stream #" + streamIdx++ );
            }
        }


        // All values are gathered before the builder is created, so a parse failure in any stream
        // aborts before a container is built.
        AVContainerBuilder builder = new AVContainerBuilder();
        builder.setFormat( extension );
        builder.setBitRate( bitrate );
        builder.setDuration( duration );
        builder.setStartTime( startTime );
        builder.setAcquisitionTimestamp( acquisitionTimestamp );
        builder.setTimecode( timecode );
        builder.setFormatName( encoder );
        builder.setFormatLongName( encoderVersion );
        builder.setMaterialPackageId( materialPackageId );
        builder.setOperationalPatternLabel( operationalPatternLabel );
        builder.setStreams( streams );

        return builder.build();
    }

    /**
     * Null-tolerant so callers may pass a possibly missing child directly.
     */
    public ContainerFormat parseContainerFormat( final Element element ) {

        if( element == null ) {
            return null;
        }

        return ContainerFormat.parse( element.getTextTrim() );
    }

    /**
     * Writes the common stream fields, then the video parameters, then either audio or
     * video-specific fields depending on the runtime type.
     */
    public Element streamElement( final Stream2 stream ) {

        Preconditions.checkNotNull( stream, "null metadata" );

        final Element result = new Element( STREAM );
        // The type element is what parseStream uses to choose the builder, so it must always be
        // present.
        result.addContent( streamTypeElement( stream.getMediaType() ) );

        // A stream without a codec is still written, only without a codec element; the fourCC is
        // logged to help identify it.
        Codec2 codecType = stream.getCodecType();
        if( codecType != null ) {
            result.addContent( codecElement( codecType ) );
        } else {
            LOGGER.debug( "codec missing from metadata, fourCC " + stream.getFourCC() );
        }
        // The track id is written under index and read back as the builder's index.
        result.addContent( createLongElement( stream.getTrackId(), INDEX ) );

        // A null fourCC is skipped, and parseFourCc also treats empty text as null.
        FourCC fourCC = stream.getFourCC();
        if( fourCC != null ) {
            result.addContent( fourCcElement( fourCC ) );
        }

        URI uri = stream.getUri();
        if( uri != null ) {
            result.addContent( uriElement( uri ) );
        }

        // Time base is always written; every stream branch in parseStream reads it.
        result.addContent( timeBaseElement( stream.getTimeBase() ) );

        if (!TimeValue.ZERO.equals(stream.getDuration())) {
            result.addContent( timeValueElement( stream.getDuration(), START_TIME ) );
        }
        result.addContent( timeValueElement( stream.getStartTime(), DURATION ) );
        result.addContent( createLongElement( stream.getBitRate(), BITRATE ) );

        // Any stream implementing VideoParameters gets sample aspect ratio, size and pixel format
        // written here, independent of the VideoStream branch below.
        if( stream instanceof VideoParameters ) {
            VideoParameters video = (VideoParameters) stream;
            AspectRatio aspectRatio = video.getSampleAspectRatio();
            if( aspectRatio != null ) {
                result.addContent( aspectRatioElement( aspectRatio, SAMPLE_ASPECT_RATIO ) );
            }
            result.addContent( sizeElement( video.getWidth(), video.getHeight(), FRAME_SAMPLE_SIZE ) );

            PixelFormat pixelFormat = video.getPixelFormat();
            if( pixelFormat != null ) {
                result.addContent( pixelFormatElement( pixelFormat ) );
            }
        }

        // Audio streams store sample rate, sample format, channel layout name and packet frame
        // count; the reader in parseStream expects sample-rate and num-frames-per-packet.
        if( stream instanceof AudioStream ) {
            AudioStream audioStream = (AudioStream)stream;
            result.addContent( createLongElement( audioStream.getSampleRate(), SAMPLE_RATE ) );

            SampleFormat bitsPerSample = audioStream.getSampleFormat();
            if( bitsPerSample != null ) {
                result.addContent( sampleFormatElement( bitsPerSample ) );
            }
            ChannelLayout channelLayout = audioStream.getChannelLayout();
            if( channelLayout != null ) {
                result.addContent( new Element( CHANNEL_LAYOUT_ELEMENT ).setText( channelLayout.getName() ) );
            }
            result.addContent( createLongElement( audioStream.getNumFramesPerPacket(), NUM_FRAMES_PER_PACKET ) );
        } else if( stream instanceof VideoStream ) {
            VideoStream video = (VideoStream)stream;
            // The profile is found through the NamedBase extension; a StreamProfile is written as
            // h264-profile and a CodedProfile as hevc-profile, which parseStream maps back to the
            // same types.
            NamedBase result1 = video.unwrap( NamedBase.class );
            if( result1 instanceof StreamProfile || result1 instanceof CodedProfile ) {
                String elementName = (result1 instanceof StreamProfile) ? H264_PROFILE : HEVC_PROFILE;
                Element elementProfile = new Element( elementName );
                result.addContent( elementProfile.setText( result1.getName() ) );
            }
            // Levels use the MediaDescriptor extension: MacroblockLevel goes to h264-level and
            // CodedLevel to hevc-level.
            MediaDescriptor mediaDescriptor = video.unwrap( MediaDescriptor.class );
            if( mediaDescriptor instanceof MacroblockLevel  || mediaDescriptor instanceof CodedLevel ) {
                String elementName = (mediaDescriptor instanceof MacroblockLevel) ? H264_LEVEL : HEVC_LEVEL;
                Element elementProfile = new Element( elementName );
                result.addContent( elementProfile.setText( mediaDescriptor.getName() ) );
            }

            // Both frame rates are optional; parseFrameRate returns null for them when absent.
            FrameRate frameRate = video.getFrameRate();
            if( frameRate != null ) {
                result.addContent( frameRateElement( frameRate ) );
            }
            // Average frame rate is written with the raw rational builder under its own name, not
            // via frameRateElement.
            FrameRate avgFrameRate = video.getAvgFrameRate();
            if( avgFrameRate != null ) {
                result.addContent( createRationalElement( avgFrameRate, AVG_FRAME_RATE ));
            }
            AspectRatio aspectRatio = video.getPixelAspectRatio();
            if( aspectRatio != null ) {
                result.addContent( aspectRatioElement( aspectRatio, SAMPLE_ASPECT_RATIO ) );
            }
            result.addContent( sizeElement( video.getWidth(), video.getHeight(), FRAME_SAMPLE_SIZE ) );

            // optional clean aperture
            if (video.getCleanAperture() != null) {
                // Clean aperture is written as attributes only when present; parseStream skips it
                // when the element is missing.
                result.addContent(cleanApertureElement(video.getCleanAperture()));
            }
            // A zero rotation is not written; the builder keeps its default when rotation-angle is
            // absent.
            if (video.getRotationAngle() != 0.0F) {
                result.addContent(createFloatElement(video.getRotationAngle(), ROTATION_ANGLE));
            }

            PixelFormat pixelFormat = video.getPixelFormat();
            if( pixelFormat != null ) {
                result.addContent( pixelFormatElement( pixelFormat ) );
            }

            // Field order is converted to a ScanType before writing; the reader passes the parsed
            // ScanType to setFieldOrder.
            if (video.getFieldOrder() != null) {
                result.addContent(scanTypeElement(ScanType.fromFieldOrder(video.getFieldOrder())));
            }

            // Key frame timestamps are written as a long array only when non-null.
            final long[] indexTable = video.getKeyFrameTimestamps();
            if( indexTable != null ) {
                result.addContent( createLongArrayElement( indexTable, KEY_FRAME_POSITIONS ) );
            }

            // Color values are stored by enum constant name so the reader can restore them with
            // valueOf.
            ColorMatrix colorMatrix = video.getColorMatrix();
            if( colorMatrix != null ) {
                result.addContent( new Element( COLOR_MATRIX ).setText( colorMatrix.name() ) );
            }
            ColorRange2 colorRange = video.getColorRange();
            if( colorRange != null ) {
                result.addContent( new Element( COLOR_RANGE ).setText( colorRange.name() ) );
            }
            ColorPrimaries colorPrimaries = video.getColorPrimaries();
            if( colorPrimaries != null ) {
                result.addContent( new Element( COLOR_PRIMARIES ).setText( colorPrimaries.name() ) );
            }
            ColorSpace colorSpace = video.getColorTransfer();
            if( colorSpace != null ) {
                result.addContent( new Element( TRANSFER_CHARACTERISTICS ).setText( colorSpace.name() ) );
            }

            // The description is written as color-gamma-extra-info and read back by setColorGamma.
            String description = video.getDescription();
            if( description != null ) {
                result.addContent( new Element( COLOR_GAMMA_EXTRA_INFO ).setText( description ) );
            }
        }

        return result;
    }

    /**
     * Stores the URI's string form; parseUri rebuilds it with the URI constructor.
     */
    private Element uriElement( final URI uri ) {

        return new Element( URI ).setText(uri.toString());
    }

    /**
     * Uses the enum constant name, which parseStreamType reads back with MediaType.valueOf.
     */
    public Element streamTypeElement( MediaType streamType ) {

        return new Element( STREAM_TYPE ).setText( streamType.name() );
    }

    /**
     * Stores PixelFormat.name, paired with PixelFormat.valueOf in parsePixelFormat.
     */
    public Element pixelFormatElement( final PixelFormat pixelFormat ) {

        return new Element( PIXEL_FORMAT ).setText( pixelFormat.name() );
    }

    public Element sampleFormatElement( final SampleFormat sampleFormat ) {

        return new Element( SAMPLE_FORMAT ).setText( sampleFormat.name() );
    }

    /**
     * Stores the codec name, which parseCodec resolves with Codec2.findByName.
     */
    public Element codecElement( final Codec2 codec ) {

        return new Element( CODEC ).setText( codec.getName() );
    }

    public Element scanTypeElement( final ScanType scanType ) {

        return new Element( SCAN_TYPE ).setText( scanType.name() );
    }

    /**
     * Writes the processed names as one comma-joined attribute and delegates each handler to its
     * format's serializer.
     */
    public Element folderMediaContainerInfoElement( final DetectionResult result ) {

        Preconditions.checkNotNull( result, "null folder media container info" );
        final Element element = new Element( FOLDER_MEDIA_CONTAINER_INFO );
        element.setAttribute( FORMAT_VERSION, CURRENT_VERSION.toTruncatedString( 3 ) );

        // store names of processed handlers
        element.setAttribute( PROCESSED, String.join( ",", result.getNames() ) );

        // Serialized handlers are appended in the iteration order of getHandlers.
        result.getHandlers().forEach( handler -> element.addContent( folderMediaContainerElement( handler ) ) );
        return element;
    }

    /**
     * The handler's own format supplies the serializer, so its element layout is defined outside
     * this class.
     */
    private Element folderMediaContainerElement( final MediaHandler handler ) {

        return handler.getFormat().getSerializer().serialize( handler );
    }

    /**
     * Handlers are rebuilt from folder-media-container children and collected into a Set, so
     * handlers that compare equal collapse into one.
     */
    public DetectionResult parseFolderMediaContainerInfo( final Element element, final Folder folder ) {

        final Set<MediaHandler> handlers = element.getChildren( FOLDER_MEDIA_CONTAINER )
                                            .stream()
                                            .map( e -> parseFolderMediaContainer( e, folder ) )
                                            .collect( Collectors.toSet() );

        // A missing or empty attribute yields an empty set; otherwise text such as "a,b" splits
        // into the set {a, b}.
        final String processed = element.getAttributeValue( PROCESSED );

        return new DetectionResult( handlers,
                                    !Strings.isNullOrEmpty( processed ) ? Arrays.stream( processed.split( "," ) ).collect( Collectors.toSet() ) :
                                    Collections.emptySet() );
    }

    /**
     * The format is looked up by the type attribute in the registry, and that format's serializer
     * rebuilds the handler against the given folder.
     */
    private MediaHandler parseFolderMediaContainer( final Element element, final Folder folder ) {

        final String formatName = element.getAttributeValue( FOLDER_TYPE );
        final MediaFormat mediaFormat = MediaFormat.REGISTRY.get( formatName );
        return mediaFormat.getSerializer().deserialize( element, folder, mediaFormat );
    }

    /**
     * Only the playable flag is read; the format-version attribute written by
     * avFoundationMetadataElement is not checked.
     */
    public PlayableMetadata parseAvFoundationMetadata( final Element element ) {

        Preconditions.checkNotNull( element, "null element not allowed" );
        final boolean playable = getBoolean( element.getChild( PLAYABLE ) );
        return new PlayableMetadata( playable );
    }

    /**
     * Stamps the format version like the other top-level writers, then writes the single playable
     * flag.
     */
    public Element avFoundationMetadataElement( final PlayableMetadata avFoundationMetadata ) {

        Preconditions.checkNotNull( avFoundationMetadata, "null av foundation metadata" );

        final Element result = new Element( AV_FOUNDATION_METADATA );
        result.setAttribute( FORMAT_VERSION, CURRENT_VERSION.toTruncatedString( 3 ) );

        result.addContent( createBooleanElement( avFoundationMetadata.getPlayable(), PLAYABLE ) );

        return result;
    }

    /**
     * Returns null for a stream element without a type so the container parser can skip it;
     * otherwise builds a video, audio, data or subtitle stream from the children.
     */
    @SneakyThrows
    public Stream2 parseStream( final Element element ) {

        Preconditions.checkNotNull( element, "null element not allowed" );

        // Argument checks throw Guava's NullPointerException or IllegalArgumentException before
        // any parsing starts.
        Preconditions.checkArgument( STREAM.equals( element.getName() ), "invalid element name: " + element.getName() );

        // ignore streams without type ( skip them )
        MediaType streamType = parseStreamType( element.getChild( STREAM_TYPE ) );
        // A missing type is the only case returning null; a present but unknown type text fails in
        // MediaType.valueOf.
        if(streamType == null) {
            return null;
        }
        // Codec, fourCC and URI are parsed once and shared by all four stream kinds.
        Codec2 codecType = parseCodec( element.getChild( CODEC ) );
        Element fourcc = element.getChild( FOURCC );
        FourCC fourCC = fourcc != null ? parseFourCc( fourcc ) : null;

        Element urielement = element.getChild( URI );
        URI uri = urielement != null ? parseUri( urielement ) : null;

        // The four branches repeat the common index, time base, bitrate, duration and start-time
        // reads because each uses a different builder class.
        if( streamType == MediaType.VIDEO ) {

            Element aspectRatio = element.getChild( SAMPLE_ASPECT_RATIO );

            // Size is required for video: parseDimension rejects a null element.
            Dimension2 dimension = parseDimension( element.getChild( FRAME_SAMPLE_SIZE ) );

            long[] indexTable = null;
            // Key frames are read only when the element exists and has non-empty trimmed text;
            // otherwise the timestamps stay null.
            if( !Strings.isNullOrEmpty( element.getChildTextTrim( KEY_FRAME_POSITIONS ) ) ) {
                indexTable = getLongArray( element.getChild( KEY_FRAME_POSITIONS ) );
            }

            Element pixelFormatElement = element.getChild( PIXEL_FORMAT );

            // Index, time base, bitrate and duration are read without null checks, so a video
            // stream element must carry them.
            final VideoStreamBuilder streamBuilder = new VideoStreamBuilder();
            streamBuilder.setCodec( codecType );
            streamBuilder.setIndex( getInt( element.getChild( INDEX ) ) );
            streamBuilder.setFourCC( fourCC );
            streamBuilder.setTimeBase( parseTimestamp( element.getChild( TIME_BASE_ELEMENT ) ) );
            streamBuilder.setBitRate( getLong( element.getChild( BITRATE ) ) );
            streamBuilder.setDuration( parseTimeValue( element.getChild( DURATION ) ) );

            // add profile and level as type extension
            Element menuProfile = element.getChild( H264_PROFILE );
            // Profiles and levels are stored as builder extensions under NamedBase and
            // MediaDescriptor, the keys streamElement later unwraps.
            if (menuProfile != null) {
                StreamProfile streamProfile = (StreamProfile) StreamProfile.forName( menuProfile.getTextTrim() );
                streamBuilder.addExtensionType( NamedBase.class, streamProfile );
            }
            Element menuLevel = element.getChild( H264_LEVEL );
            if (menuLevel != null) {
                // Level text is resolved with valueOf, so it must be an exact constant name.
                MacroblockLevel macroblockLevel = MacroblockLevel.valueOf( menuLevel.getTextTrim() );
                streamBuilder.addExtensionType( MediaDescriptor.class, macroblockLevel );
            }
            // HEVC values are checked after H.264 and are added under the same extension keys.
            menuProfile = element.getChild( HEVC_PROFILE );
            if (menuProfile != null) {
                CodedProfile codedProfile = CodedProfile.forName( menuProfile.getTextTrim() );
                streamBuilder.addExtensionType( NamedBase.class, codedProfile );
            }
            menuLevel = element.getChild( HEVC_LEVEL );
            if (menuLevel != null) {
                CodedLevel codedLevel = CodedLevel.valueOf( menuLevel.getTextTrim() );
                streamBuilder.addExtensionType( MediaDescriptor.class, codedLevel );
            }
            // Start time is optional; without it the builder keeps its own default.
            Element startTimeElement = element.getChild( START_TIME );
            if (startTimeElement != null) {
                streamBuilder.setStartTime( parseTimeValue( startTimeElement ) );
            }
            // Both frame rates accept a missing element and then pass null to the builder.
            streamBuilder.setFrameRate( parseFrameRate( element.getChild( FRAME_RATE_ELEMENT ) ) );
            streamBuilder.setAvgFrameRate( parseFrameRate( element.getChild( AVG_FRAME_RATE ) ) );
            // Every parsed video stream is marked as fixed frame rate regardless of the XML.
            streamBuilder.setFixedFrameRate( true );
            streamBuilder.setWidth( dimension.getWidth() );
            streamBuilder.setHeight( dimension.getHeight() );
            // Clean aperture and rotation are optional and only set when their elements exist.
            Element cleanApertureElement = element.getChild(CLEAN_APERTURE);
            if (cleanApertureElement != null) {
                streamBuilder.setCleanAperture( parseCleanAperture( cleanApertureElement ) );
            }
            Element rotationAngle = element.getChild(ROTATION_ANGLE);
            if (rotationAngle != null) {
                streamBuilder.setRotationAngle( getFloat(rotationAngle) );
            }

            // The sample-aspect-ratio text becomes the builder's pixel aspect ratio, or null when
            // absent.
            streamBuilder.setPixelAspectRatio( (aspectRatio != null) ? parseAspectRatio( aspectRatio ) : null );
            // parsePixelFormat tolerates a missing element, so pixel format may be null.
            streamBuilder.setPixelFormat( parsePixelFormat( pixelFormatElement ) );
            Element colorMatrix = element.getChild(COLOR_MATRIX);
            if (colorMatrix != null) {
                streamBuilder.setColorMatrix( ColorMatrix.valueOf( colorMatrix.getTextTrim() ) );
            }
            Element colorRange = element.getChild(COLOR_RANGE);
            if (colorRange != null) {
                streamBuilder.setColorRange( ColorRange2.valueOf( colorRange.getTextTrim() ) );
            }
            Element colorPrimaries = element.getChild(COLOR_PRIMARIES);
            if (colorPrimaries != null) {
                streamBuilder.setColorPrimaries( ColorPrimaries.valueOf( colorPrimaries.getTextTrim() ) );
            }
            Element transferCharacteristics = element.getChild(TRANSFER_CHARACTERISTICS);
            if (transferCharacteristics != null) {
                streamBuilder.setTransferCharacteristics( ColorSpace.valueOf( transferCharacteristics.getTextTrim() ) );
            }
            Element description = element.getChild(COLOR_GAMMA_EXTRA_INFO);
            if (description != null) {
                streamBuilder.setColorGamma( description.getTextTrim() );
            }
            // Scan type is read by enum name and given to setFieldOrder; a missing element passes
            // null.
            streamBuilder.setFieldOrder( parseScanType( element.getChild( SCAN_TYPE ) ) );
            streamBuilder.setTimestamps( indexTable );
            streamBuilder.setUri( uri );

            return streamBuilder.buildVideoStream();

        } else if( streamType == MediaType.AUDIO ) {

            // Audio streams read sample format and rate, bitrate, duration and packet frame count;
            // channel layout and start time are optional.
            Element channelLayout = element.getChild( CHANNEL_LAYOUT_ELEMENT );
            final AudioStreamBuilder streamBuilder = new AudioStreamBuilder();
            streamBuilder.setCodec( codecType );
            streamBuilder.setIndex( getInt( element.getChild( INDEX ) ) );
            streamBuilder.setFourCC( fourCC );
            streamBuilder.setTimeBase( parseTimestamp( element.getChild( TIME_BASE_ELEMENT ) ) );
            streamBuilder.setSampleFormat( parseSampleFormat( element.getChild( SAMPLE_FORMAT ) ) );
            streamBuilder.setSampleRate( getInt( element.getChild( SAMPLE_RATE ) ) );
            streamBuilder.setBitRate( getLong( element.getChild( BITRATE ) ) );
            streamBuilder.setDuration( parseTimeValue( element.getChild( DURATION ) ) );
            Element childstarttime = element.getChild( START_TIME );
            if (childstarttime != null) {
                streamBuilder.setStartTime( parseTimeValue( childstarttime ) );
            }
            // Channel layout is resolved by name with ChannelLayout.fromName, the counterpart of
            // getName in streamElement.
            if (channelLayout != null) {
                streamBuilder.setChannelLayout( ChannelLayout.fromName( channelLayout.getTextTrim() ) );
            }
            // num-frames-per-packet is read without a null check, so audio stream elements must
            // include it.
            streamBuilder.setNumFramesPerPacket( getInt( element.getChild( NUM_FRAMES_PER_PACKET ) ) );
            streamBuilder.setUri( uri );

            return streamBuilder.buildAudioStream();

        } else if( streamType == MediaType.DATA ) {

            // Data streams carry only the common fields plus an optional start time and the URI.
            final DataStreamBuilder streamBuilder = new DataStreamBuilder();
            streamBuilder.setCodec( codecType );
            streamBuilder.setIndex( getInt( element.getChild( INDEX ) ) );
            streamBuilder.setFourCC( fourCC );
            streamBuilder.setTimeBase( parseTimestamp( element.getChild( TIME_BASE_ELEMENT ) ) );
            streamBuilder.setBitRate( getLong( element.getChild( BITRATE ) ) );
            streamBuilder.setDuration( parseTimeValue( element.getChild( DURATION ) ) );
            Element childstarttime = element.getChild( START_TIME );
            if (childstarttime != null) {
                streamBuilder.setStartTime( parseTimeValue( childstarttime ) );
            }
            streamBuilder.setUri( uri );

            return streamBuilder.buildDataStream();

        } else if( streamType == MediaType.SUBTITLE ) {

            // Subtitle streams are read exactly like data streams but built with the subtitle
            // builder.
            final SubtitleStreamBuilder streamBuilder = new SubtitleStreamBuilder();
            streamBuilder.setCodec( codecType );
            streamBuilder.setIndex( getInt( element.getChild( INDEX ) ) );
            streamBuilder.setFourCC( fourCC );
            streamBuilder.setTimeBase( parseTimestamp( element.getChild( TIME_BASE_ELEMENT ) ) );
            streamBuilder.setBitRate( getLong( element.getChild( BITRATE ) ) );
            streamBuilder.setDuration( parseTimeValue( element.getChild( DURATION ) ) );
            Element childstarttime = element.getChild( START_TIME );
            if (childstarttime != null) {
                streamBuilder.setStartTime( parseTimeValue( childstarttime ) );
            }
            streamBuilder.setUri( uri );

            return streamBuilder.buildSubtitleStream();

        }

        // Reached for a type that is parsed but none of the four handled kinds.
        throw new ImportException( "unknown stream type " + codecType );
    }

    /**
     * Returns null for a missing element and turns URISyntaxException into ImportException.
     */
    @SneakyThrows
    private URI parseUri( final Element element ) {

        if( element == null ) {
            return null;
        }
        try {

            // Trimmed text is passed to the URI constructor, which rejects strings that are not
            // valid URI syntax.
            return new URI( element.getTextTrim() );
        } catch( URISyntaxException ex ) {
            throw new ImportException( "Can not parse uri", ex );
        }
    }

    /**
     * Rebuilds a picture container with a single video stream; when isStrict is true the version
     * check runs first.
     */
    @SneakyThrows
    public StreamPair parsePictureContainer( final Element element, final boolean isStrict ) {

        if (isStrict) {
            checkFormatVersion( element );
        }

        Preconditions.checkNotNull( element, "null element not allowed" );
        Preconditions.checkArgument( PICTURE_CONTAINER.equals(element.getName()), "invalid element name: " + element.getName() );

        // A missing container-format child yields a null format.
        ContainerFormat format = parseContainerFormat( element.getChild( CONTAINER_FORMAT ) );
        Element child = element.getChild( CODEC );
        Codec2 codecType = null;
        // The codec is optional, but when present it must be a VideoCodec, which also makes the
        // later cast valid.
        if( child != null ) {
            codecType = parseCodec( child );
            if( !(codecType instanceof VideoCodec) ) {
                throw new ImportException( "non-image codec type " + codecType );
            }
        }
        // Size is required; a missing frame-sample-size fails in parseDimension.
        Dimension2 dimension = parseDimension( element.getChild( FRAME_SAMPLE_SIZE ) );
        Element pixelAspectRatioElement = element.getChild( PIXEL_ASPECT_RATIO );
        AspectRatio aspectRatio = ( pixelAspectRatioElement != null ) ? parseAspectRatio( pixelAspectRatioElement ) : null;
        PixelFormat pixelFormat = parsePixelFormat( element.getChild( PIXEL_FORMAT ) );

        PictureContainerBuilder builder = new PictureContainerBuilder();
        builder.setFormat( format );
        VideoStreamBuilder videoBuilder = new VideoStreamBuilder();
        videoBuilder.setCodec( (VideoCodec) codecType );
        videoBuilder.setWidth( dimension.getWidth() );
        videoBuilder.setHeight( dimension.getHeight() );
        videoBuilder.setPixelAspectRatio( aspectRatio );
        videoBuilder.setPixelFormat( pixelFormat );
        // The XML holds no rate for pictures, so the default frame rate and its time base are set
        // to give the stream a complete timing description.
        FrameRate frameRate = FrameRate.DEFAULT;
        videoBuilder.setFrameRate( frameRate );
        videoBuilder.setTimeBase( frameRate.getTimeBase() );
        builder.setPictureStream( videoBuilder.buildVideoStream() );

        // EXIF and TIFF data are attached as extensions under their own classes, the keys
        // pictureContainerElement unwraps.
        Element exifElement = element.getChild( EXIF );
        if( exifElement != null ) {
            builder.addExtensionType( ExifData.class, parseExif( exifElement ) );
        }
        Element tiffElement = element.getChild( TIFF );
        if( tiffElement != null ) {
            builder.addExtensionType( TiffData.class, parseTiff( tiffElement ) );
        }

        return builder.build();
    }

    /**
     * Requires the format-version attribute to be present and to equal CURRENT_VERSION exactly;
     * both older and newer versions are rejected.
     */
    @SneakyThrows
    private void checkFormatVersion( final Element parent ) {

        final String version = parent.getAttributeValue( FORMAT_VERSION );
        // A missing attribute is reported with a null found version.
        if( version == null ) {
            throw new OutdatedVersionException( CURRENT_VERSION, null );
        }

        // A version text that Version.parse cannot read is reported as an ImportException with the
        // parser's message.
        try {
            final Version avdbVersion = Version.parse( version );
            // compareWith must return 0; any other result means the stored data was written with a
            // different format version.
            if( avdbVersion.compareWith( CURRENT_VERSION ) != 0 ) {
                throw new OutdatedVersionException( CURRENT_VERSION, avdbVersion );
            }
        } catch( RuntimeException ex ) {
            throw new ImportException( "error parsing format version: " + ex.getMessage(), ex );
        }

    }

    /**
     * Returns null for a missing element; present text must be an exact constant name.
     */
    public PixelFormat parsePixelFormat( final Element element ) {

        return ( element != null) ? PixelFormat.valueOf( element.getTextTrim() ) : null;
    }

    public SampleFormat parseSampleFormat( final Element element ) {

        return ( element != null) ? SampleFormat.valueOf( element.getTextTrim() ) : null;
    }

    public ScanType parseScanType( final Element element ) {

        return ( element != null) ? ScanType.valueOf( element.getTextTrim() ) : null;
    }

    /**
     * Unlike the enum parsers, the codec is resolved through Codec2.findByName.
     */
    public Codec2 parseCodec( final Element element ) {

        return ( element != null) ? Codec2.findByName( element.getTextTrim() ) : null;
    }

    /**
     * A null result here is what makes parseStream skip the stream.
     */
    public MediaType parseStreamType( final Element element ) {

        return ( element != null) ? MediaType.valueOf( element.getTextTrim() ) : null;
    }

    /**
     * getText is used without trimming, so surrounding whitespace is part of the quoted-printable
     * input; null or empty text returns null.
     */
    public FourCC parseFourCc( final Element element ) {

        String encoded = element.getText();
        if( Strings.isNullOrEmpty( encoded ) ) {
            return null;
        }
        // Decoded values shorter than four characters are padded with spaces, so "ab" becomes "ab
        // " before FourCC.fromString.
        try {
            // pad the decoded value to four characters
            return FourCC.fromString( Strings.padEnd( QUOTED_PRINTABLE_CODEC.decode( encoded ), 4, ' ' ) );
        } catch( Exception ex ) {
            // Any decoding failure is raised as an Error rather than an ImportException.
            throw new Error( ex );
        }
    }

    /**
     * Writes one out-track per channel set, in the order returned by getChannels.
     */
    public Element audioMappingElement( AudioMapping audioMapping ) {

        final Element result = new Element( AUDIO_MAPPING );
        for( final ChannelSet outTrack : audioMapping.getChannels() ) {
            result.addContent( outTrackElement( outTrack ) );
        }
        return result;
    }

    /**
     * Each channel reference of the set becomes a channel child, in order.
     */
    private Element outTrackElement( final ChannelSet mapping ) {

        final Element result = new Element( OUT_TRACK );
        // Written by layout name, which parseAudioMapping resolves with MediaFormat.fromName.
        result.setAttribute( CHANNEL_LAYOUT_ATTRIBUTE, mapping.getLayout().getName() );
        for( final ChannelRef channel: mapping.getChannels() ) {
            result.addContent( channelElement( channel ) );
        }
        return result;
    }

    /**
     * Both indices are written as decimal attribute text, read back with Integer.valueOf.
     */
    private Element channelElement( final ChannelRef channel ) {

        Element result = new Element( CHANNEL );
        result.setAttribute( IN_TRACK, String.valueOf( channel.getInTrack() ) );
        result.setAttribute( IN_CHANNEL, String.valueOf( channel.getInChannel() ) );
        return result;
    }

    /**
     * Returns null for a missing element; unknown layout names and non-numeric or missing channel
     * attributes fail with ImportException.
     */
    @SneakyThrows
    public AudioMapping parseAudioMapping( final Element element ) {

        if( element == null ) {
            return null;
        }

        List<ChannelSet> layouts = new ArrayList<>();
        for( final Element trackElement: element.getChildren( OUT_TRACK ) ) {

            List<ChannelRef> channels = new ArrayList<>();
            final String layoutName = trackElement.getAttributeValue( CHANNEL_LAYOUT_ATTRIBUTE );
            // The layout name is resolved through MediaFormat.fromName from the av package, not
            // the format class imported by this file.
            final de.lanteno.media.av.MediaFormat channelLayout = de.lanteno.media.av.MediaFormat.fromName( layoutName );
            // A name that resolves to null aborts the whole mapping instead of skipping the track.
            if( channelLayout == null ) {
                throw new ImportException( "Unknown channel layout '" + layoutName + "' used in audio mapping" );
            }
            for( final Element channelElement: trackElement.getChildren( CHANNEL ) ) {
                try {
                    // A missing attribute reaches Integer.valueOf as null, which throws
                    // NumberFormatException and is therefore reported the same way as bad digits.
                    channels.add(
                            new ChannelRef( Integer.valueOf( channelElement.getAttributeValue( IN_TRACK ) ),
                                                Integer.valueOf( channelElement.getAttributeValue( IN_CHANNEL ) ) ) );
                } catch( NumberFormatException ex ) {
                    throw new ImportException( "Cannot parse channel spec in audio mapping", ex );
                }
            }

            // Each track keeps its channels in document order, and tracks keep their document
            // order in the mapping.
            layouts.add( new ChannelSet( channelLayout, channels ) );
        }

        return new AudioMapping( layouts );
    }

    /**
     * The four values are written as their String.valueOf text on a single element.
     */
    private Element cleanApertureElement(@Nonnull final CleanAperture cleanAperture) {

        Preconditions.checkNotNull(cleanAperture);

        Element result = new Element( CLEAN_APERTURE );
        result.setAttribute( WIDTH, String.valueOf(cleanAperture.getWidth()) );
        result.setAttribute( HEIGHT, String.valueOf(cleanAperture.getHeight()) );
        result.setAttribute( VOFFSET, String.valueOf(cleanAperture.getVerticalOffset()) );
        result.setAttribute( HOFFSET, String.valueOf(cleanAperture.getHorizontalOffset()) );

        return result;
    }

    /**
     * Reads the four attributes written by cleanApertureElement and parses each as a double.
     */
    private CleanAperture parseCleanAperture(@Nonnull final Element element) {

        Preconditions.checkNotNull(element);

        String w = element.getAttributeValue( WIDTH );
        String h = element.getAttributeValue( HEIGHT );
        String voffset = element.getAttributeValue( VOFFSET );
        String hoffset = element.getAttributeValue( HOFFSET );

        // A missing attribute passes null to Double.parseDouble, which throws
        // NullPointerException; non-numeric text throws NumberFormatException, and neither is
        // converted to ImportException here.
        return  CleanAperture.of( Double.parseDouble(w), Double.parseDouble(h),
                                  Double.parseDouble(voffset), Double.parseDouble(hoffset));
    }

}
