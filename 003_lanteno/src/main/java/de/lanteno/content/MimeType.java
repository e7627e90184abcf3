/*
 * Registry of file-format types, each with a main type, a subtype, a description and ordered
 * extensions. Every public constant is built by the Category constructor, which records it in
 * three maps during class initialisation: by lowercase extension, by main type, and by Guava
 * MediaType. guessFromFileName and fromExtension look types up by extension. parse looks them up
 * by MediaType and otherwise builds an unregistered instance through create. Equality uses only
 * the full type/subtype name, so registered and created instances compare equal.
 */
package de.lanteno.content;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.net.MediaType;

import com.google.common.io.Files;

import jakarta.annotation.Nonnull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Model class representing a mime type.
 */
public class MimeType
{
    private static final Logger LOG = LoggerFactory.getLogger( MimeType.class.getName() );

    /**
     * Static fields initialise in textual order, so these maps must stay above the constants whose
     * constructors fill them. If they were moved below, the first constant would fail with a
     * NullPointerException.
     */
    private static final Map<String, MimeType> EXTENSION_MAP = new ConcurrentHashMap<>();
    /**
     * Keyed by main type text such as image, and each list keeps the declaration order of the
     * constants.
     */
    private static final Map<String, List<MimeType>> TYPES_BY_CATEGORY = new ConcurrentHashMap<>();
    /**
     * Keys carry no parameters, so only parameterless MediaType values can hit this map.
     */
    private static final Map<MediaType, MimeType> MEDIA_TYPE_MAP = new ConcurrentHashMap<> ();


    /**
     * Each constant registers itself when it is constructed. A second constant claiming an
     * extension that is already taken throws IllegalArgumentException and fails initialisation of
     * the whole class.
     */
    public static MimeType plainText = new MimeType( Category.TEXT, "plain", "Plain text", "txt" );
    public static MimeType html = new MimeType( Category.TEXT, "html", "HTML text", "htm", "html" );
    public static MimeType xml = new MimeType( Category.TEXT, "xml", "XML text", "xml" );

    public static MimeType gif = new MimeType( Category.IMAGE, "gif", "GIF image", "gif" );
    /**
     * The first extension listed becomes the primary one, so getPrimaryExtension gives jpg here.
     */
    public static MimeType jpeg = new MimeType( Category.IMAGE, "jpeg", "JPEG image", "jpg", "jpeg", "jpe" );

    public static MimeType jpeg2000 = new MimeType( Category.IMAGE, "jp2", "JPEG 2000 image", "jp2" );


    public static MimeType png = new MimeType( Category.IMAGE, "png", "PNG image", "png" );
    public static MimeType tiff = new MimeType( Category.IMAGE, "tiff", "TIFF image", "tiff", "tif" );
    public static MimeType dng = new MimeType( Category.IMAGE, "dng", "Digital Negative", "dng" );
    public static MimeType dpx = new MimeType( Category.IMAGE, "dpx", "Digital Picture Exchange", "dpx" );
    public static MimeType cineon = new MimeType( Category.IMAGE, "cin", "Cineon image", "cin" );

    public static MimeType canonCr2 = new MimeType( Category.IMAGE, "cr2", "Canon Raw", "cr2" );
    public static MimeType sonyArw = new MimeType( Category.IMAGE, "arw", "Sony Alpha Raw", "arw" );
    public static MimeType panasonicRw2 = new MimeType( Category.IMAGE, "rw2", "Panasonic Raw", "rw2" );
    public static MimeType leicaRwl = new MimeType( Category.IMAGE, "rwl", "Leica RWL Raw", "rwl" );
    public static MimeType olympusOrf = new MimeType( Category.IMAGE, "orf", "Olympus Raw", "orf" );
    public static MimeType fujifilmRaf = new MimeType( Category.IMAGE, "raf", "Fujifilm Raw", "raf" );
    public static MimeType hasselbladFff = new MimeType( Category.IMAGE, "fff", "Hasselblad RAW FFF", "fff" );
    public static MimeType hasselbladThreeFr = new MimeType( Category.IMAGE, "3fr", "Hasselblad RAW 3FR", "3fr" );
    public static MimeType tga = new MimeType( Category.IMAGE, "tga", "Targa image", "tga" );
    public static MimeType nikonNef = new MimeType( Category.IMAGE, "nef", "Nikon Raw", "nef" );

    public static MimeType webp = new MimeType( Category.IMAGE, "webp", "WebP image", "webp" );

    public static MimeType bmp = new MimeType( Category.IMAGE, "bmp", "Bitmap image", "bmp", "dib" );

    public static MimeType psd = new MimeType( Category.IMAGE, "psd", "Photoshop image", "psd" );

    public static MimeType heif = new MimeType( Category.IMAGE, "heif", "High Efficiency Image File Format", "heif",
            "heic" );

    public static MimeType xcf = new MimeType( Category.IMAGE, "xcf", "Gimp image", "xcf" );
    public static MimeType exr = new MimeType( Category.IMAGE, "exr", "EXR image", "exr" );

    public static MimeType m4a = new MimeType( Category.AUDIO, "m4a", "MPEG-4 audio file", "m4a" );
    public static MimeType mp2 = new MimeType( Category.AUDIO, "mp2", "MPEG audio stream, layer II", "mp2" );
    public static MimeType mp3 = new MimeType( Category.AUDIO, "mp3", "MPEG audio stream, layer III", "mp3" );
    public static MimeType wav = new MimeType( Category.AUDIO, "wav", "Waveform audio", "wav" );
    public static MimeType aiff = new MimeType( Category.AUDIO, "aiff", "Audio interchange file", "aif", "aiff" );
    public static MimeType flac = new MimeType( Category.AUDIO, "flac", "FLAC audio", "flac" );
    public static MimeType ac3 = new MimeType( Category.AUDIO, "ac3", "Dolby Digital audio", "ac3" );
    public static MimeType aac = new MimeType( Category.AUDIO, "aac", "Advanced Audio Coding", "aac" );
    public static MimeType wma = new MimeType( Category.AUDIO, "wma", "Windows media audio", "wma" );

    /**
     * opus and oga also resolve to this Ogg audio type through fromExtension.
     */
    public static MimeType ogg = new MimeType( Category.AUDIO, "ogg", "Ogg audio", "ogg", "oga", "opus" );
    public static MimeType mka = new MimeType( Category.AUDIO, "mka", "Matroska Audio", "mka" );
    public static MimeType caf = new MimeType( Category.AUDIO, "caf", "Apple Core Audio Format", "caf" );

    public static MimeType quicktime = new MimeType( Category.VIDEO, "quicktime", "Quicktime movie", "mov", "qt" );
    /**
     * ts is registered here, so a file named clip.ts resolves to this video type.
     */
    public static MimeType mts = new MimeType( Category.VIDEO, "mts", "MPEG transport stream", "mts", "m2ts", "m2t",
            "ts" );
    public static MimeType mpeg = new MimeType( Category.VIDEO, "mpeg", "MPEG video", "mpeg", "mpg" );
    public static MimeType avi = new MimeType( Category.VIDEO, "avi", "Audio video interleave file", "avi" );
    public static MimeType asf = new MimeType( Category.VIDEO, "asf", "Advanced systems format file", "asf" );
    public static MimeType wmv = new MimeType( Category.VIDEO, "wmv", "Windows Media Video", "wmv" );
    public static MimeType flv = new MimeType( Category.VIDEO, "flv", "Flash Video", "flv" );

    public static MimeType red = new MimeType( Category.VIDEO, "red", "RED Video", "r3d" );
    public static MimeType nraw = new MimeType( Category.VIDEO, "nraw", "Nikon N-RAW", "nev" );
    public static MimeType braw = new MimeType( Category.VIDEO, "braw", "Blackmagic RAW", "braw" );
    public static MimeType cine = new MimeType( Category.VIDEO, "cine", "Phantom Cine Video", "cine" );

    public static MimeType webm = new MimeType( Category.VIDEO, "webm", "Web-M Video", "webm" );
    public static MimeType mkv = new MimeType( Category.VIDEO, "mkv", "Matroska Video", "mkv" );
    public static MimeType nut = new MimeType( Category.VIDEO, "nut", "NUT Video", "nut" );

    public static MimeType digitalVideo = new MimeType( Category.VIDEO, "x-dv", "Digital video file", "dv" );
    public static MimeType threeGpp = new MimeType( Category.VIDEO, "3gpp", "3GPP video file", "3gp" );
    /**
     * A file named movie.mp4 resolves to video/mp4v-es through this registration.
     */
    public static MimeType mp4VideoEs = new MimeType( Category.VIDEO, "mp4v-es", "MPEG-4 video file", "mp4", "mp4v", "m4v" );
    public static MimeType mp2VideoEs = new MimeType( Category.VIDEO, "mp2v-es", "MPEG-2 video file", "mp2v", "m2v" );
    public static MimeType mxf = new MimeType( Category.VIDEO, "mxf", "Material exchange format file", "mxf" );
    public static MimeType dvd = new MimeType( Category.VIDEO, "dvd", "DVD video file", "vob" );
    public static MimeType f4v = new MimeType( Category.VIDEO, "f4v", "Flash MP4 Video", "f4v" );

    public static MimeType arriraw = new MimeType( Category.VIDEO, "ari", "Arriraw Video", "ari", "arx" );
    public static MimeType h264 = new MimeType( Category.VIDEO, "h264", "H264 Video", "h264", "avc", "264" );

    public static MimeType excel = new MimeType( Category.APPLICATION, "vnd.ms-excel", "Microsoft Excel file", "xls" );
    public static MimeType xlsx = new MimeType( Category.APPLICATION,
            "vnd.openxmlformats-officedocument.spreadsheetml.sheet", "OpenXML spreadsheet", "xlsx" );

    public static MimeType octetStream = new MimeType( Category.APPLICATION, "octet-stream", "Binary file", "dat", "bin" );

    private final String mainType;
    private final String subType;
    private final String description;
    /**
     * Insertion-ordered set of the extensions as passed, not lowercased; its first entry is the
     * primary extension.
     */
    private final Set<String> extensions;
    /**
     * main/sub text such as image/jpeg, which is the sole basis of equals and toString.
     */
    private final String fullName;
    private int cachedHash;

    /**
     * Registering constructor called by the constants: it fills the fields through the plain
     * constructor, then adds this instance to all three lookup maps.
     */
    private MimeType( Category mainType, String subType, String description, String... extensions )
    {
        this ( mainType.typeName, subType, description, extensions );
        for ( String extension : extensions ) {
            // Extensions are keyed in lowercase with a fixed English locale, so registration and
            // lookup agree whatever the default locale is.
            String lowered = extension.toLowerCase ( Locale.ENGLISH );
            // The check comes before the put so the existing owner can be named in the error; for
            // example, registering jpg a second time reports image/jpeg.
            if ( EXTENSION_MAP.containsKey ( lowered ) ) {
                throw new IllegalArgumentException ( "extension " + lowered + " is already registered for type "
                        + EXTENSION_MAP.get ( lowered ).toString () );
            }
            EXTENSION_MAP.put ( lowered, this );
        }

        // keep track of mime types by category
        TYPES_BY_CATEGORY.computeIfAbsent ( this.mainType, k -> new ArrayList<> () ).add ( this );

        // Guava MediaType mapping for lenient parsing
        MediaType mediaType = MediaType.create ( this.mainType, this.subType );
        // A later constant with the same main type and subtype would replace the earlier entry
        // here.
        MEDIA_TYPE_MAP.put ( mediaType, this );
    }

    /**
     * The plain constructor registers nothing. create uses it for ad-hoc types, which lookups by
     * extension never return.
     */
    private MimeType( String mainType, String subType, String description, String... extensions )
    {
        this.mainType = mainType;
        this.subType = subType;
        this.description = description;
        this.extensions = new LinkedHashSet<> ( Arrays.asList ( extensions ) );
        this.fullName = mainType + "/" + subType;
    }

    public enum Category
    {
        TEXT ( "text" ),
        IMAGE ( "image" ),
        VIDEO ( "video" ),
        AUDIO ( "audio" ),
        APPLICATION ( "application" ),
        /**
         * No constant registers under this main type, so getMimeTypes on it returns null.
         */
        UNKNOWN ( "__unknown" );

        private final String typeName;

        private Category( String typeName )
        {
            this.typeName = typeName;
        }

        public String toString ()
        {
            return this.typeName;
        }

        /**
         * Linear, case-sensitive scan of the constants. Anything unmatched, including null or
         * IMAGE in upper case, yields UNKNOWN rather than an exception.
         */
        public static Category fromMainType( String mainType )
        {
            for ( Category s : Category.values () ) {
                if ( s.typeName.equals ( mainType ) ) {
                    return s;
                }
            }
            return UNKNOWN;
        }

        public List<MimeType> getMimeTypes()
        {
            // Returns the registry's own list, or null when no constant has this main type.
            return TYPES_BY_CATEGORY.get ( this.typeName );
        }

    }

    @Nonnull
    public Category getCategory()
    {
        // Recomputed on each call from the main type text, so a type created as font/woff reports
        // UNKNOWN.
        return Category.fromMainType ( this.mainType );
    }

    public String getMainType()
    {
        return mainType;
    }

    public String getSubType()
    {
        return subType;
    }

    public String getDescription()
    {
        return description;
    }

    public String getPrimaryExtension()
    {
        // Null for instances from create and from parse misses, which carry no extensions.
        return extensions.isEmpty () ? null : extensions.iterator ().next ();
    }

    public Set<String> getExtensions()
    {
        // Returns the instance's own set, not a copy.
        return extensions;
    }

    public boolean isText()
    {
        // Exact, case-sensitive comparison of the main type text; the other is-methods follow the
        // same rule.
        return Category.TEXT.typeName.equals ( mainType );
    }

    public boolean isImage()
    {
        return Category.IMAGE.typeName.equals ( mainType );
    }

    public boolean isVideo()
    {
        return Category.VIDEO.typeName.equals ( mainType );
    }

    public boolean isAudio()
    {
        return Category.AUDIO.typeName.equals ( mainType );
    }

    public boolean isApplication()
    {
        return Category.APPLICATION.typeName.equals ( mainType );
    }

    @Override
    public String toString()
    {
        return this.fullName;
    }

    @Override
    public boolean equals( Object obj )
    {
        if ( obj == this ) {
            return true;
        }
        else if ( obj instanceof MimeType ) {
            MimeType other = (MimeType) obj;
            // Compares full names only, so MimeType.create("image", "jpeg") equals the jpeg
            // constant even though it is another instance with no extensions.
            return this.fullName.equals ( other.fullName );
        }
        else {
            return false;
        }
    }

    @Override
    public int hashCode()
    {
        // Hashes the same main type and subtype strings that make up the full name.
        return this.cachedHash == 0 ? Objects.hashCode ( this.mainType, this.subType ) : this.cachedHash;
    }

    public static MimeType guessFromFileName( String fileName )
    {
        if ( LOG.isDebugEnabled () ) {
            LOG.debug ( "guessing mime type for name " + fileName );
        }
        if ( fileName == null ) {
            return null;
        }

        // Guava takes the text after the last dot of the name part. For example, Clip.MOV gives
        // MOV, which fromExtension lowercases to mov and maps to quicktime. archive.tar.gz yields
        // gz, which is unregistered, so the result is null.
        String extension = Files.getFileExtension ( fileName );
        return fromExtension ( extension );
    }

    public static MimeType fromExtension( String extension )
    {
        if ( extension == null ) {
            return null;
        }

        // The lookup is case-insensitive, and unknown extensions give null rather than
        // octetStream.
        MimeType mimeType = EXTENSION_MAP.get ( extension.toLowerCase ( Locale.ENGLISH ) );
        if ( mimeType != null ) {
            if ( LOG.isDebugEnabled () ) {
                LOG.debug ( "found mime type " + mimeType );
            }
            return mimeType;
        }
        else {
            return null;
        }
    }

    /**
     * Parses a mime type string. A registered mime type is returned where one matches, otherwise a new unregistered
     * one is created from the parsed type and subtype.
     * 
     * @param text the mime type string
     * @return a parsed mime type object
     */
    public static MimeType parse( String text )
    {
        Preconditions.checkNotNull ( text );

        // Guava throws IllegalArgumentException for text it cannot parse.
        MediaType mediaType = MediaType.parse ( text );
        // MediaType equality includes parameters, so text/plain;charset=utf-8 misses this map and
        // falls through to create, yet the result still equals plainText.
        MimeType mimeType = MEDIA_TYPE_MAP.get ( mediaType );
        if ( mimeType != null ) {
            return mimeType;
        }
        else {
            return create ( mediaType.type (), mediaType.subtype () );
        }
    }

    public static MimeType createFromCategory( Category category, String subType )
    {
        // UNKNOWN gives the main type __unknown.
        return create ( category.typeName, subType );
    }

    /**
     * Simply creates a mime type with the given type and subtype.
     * 
     * @param type the main type
     * @param subType the subtype
     * @return mime type for the given type and subtype values.
     */
    public static MimeType create( String type, String subType )
    {
        // Always a new unregistered instance; its description is the full name and its extension
        // set is empty.
        return new MimeType ( type, subType, type + "/" + subType );
    }

}
