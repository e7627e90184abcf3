/*
 * Keeps a registry of content types: each constructor call files the new type under its media type
 * and under each of its extensions. The private constructor runs only while the class initialises,
 * so the lookups by file name, extension and full name see exactly the types declared here,
 * including those in the static block that have no constant. Extension lookup lower-cases its
 * input and asks a hash map, while parse scans every registered type.
 */
package de.lanteno.content;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The type of a file's content, such as "video/quicktime", with the media type it belongs to and
 * the file extensions that identify it. Every type registers itself when created; a type created
 * without extensions is found only through its constant.
 */
public final class ContentType2 {

    /** The registered types of each media type, in registration order. */
    public static final Map<MediaType, List<ContentType2>> BY_MEDIA_TYPE = new EnumMap<>(MediaType.class);

    /**
     * Keys are extensions as registered, without the dot; lookups lower-case their input first, so
     * an extension registered with upper-case letters would never be found. Both maps sit above
     * the constants because static fields initialise in text order and the constructor writes to
     * them; moved below, the first constant would meet a null map.
     */
    private static final Map<String, ContentType2> BY_EXTENSION = new HashMap<>();

    public static final ContentType2 JPEG = new ContentType2(MediaType.IMAGE, "jpeg", "JPEG image", "jpg", "jpeg", "jpe");
    public static final ContentType2 PNG = new ContentType2(MediaType.IMAGE, "png", "PNG image", "png");
    public static final ContentType2 BMP = new ContentType2(MediaType.IMAGE, "bmp", "Bitmap image", "bmp", "dib");
    public static final ContentType2 TIFF = new ContentType2(MediaType.IMAGE, "tiff", "TIFF image", "tif", "tiff");
    public static final ContentType2 GIF = new ContentType2(MediaType.IMAGE, "gif", "GIF image", "gif");
    public static final ContentType2 WEBP = new ContentType2(MediaType.IMAGE, "webp", "WebP image", "webp");
    public static final ContentType2 JPEG2000 = new ContentType2(MediaType.IMAGE, "jp2", "JPEG 2000 image", "jp2", "j2k");
    public static final ContentType2 RAW_IMAGE = new ContentType2(MediaType.IMAGE, "x-raw-image", "Camera raw image", "dng", "cr2", "nef", "arw", "rw2", "orf", "raf");
    public static final ContentType2 RED = new ContentType2(MediaType.VIDEO, "x-red", "RED video", "r3d");
    public static final ContentType2 MXF = new ContentType2(MediaType.VIDEO, "mxf", "Material exchange format", "mxf");
    public static final ContentType2 XLS = new ContentType2(MediaType.APPLICATION, "vnd.ms-excel", "Microsoft Excel file", "xls");
    public static final ContentType2 XLSX = new ContentType2(MediaType.APPLICATION, "vnd.openxmlformats-officedocument.spreadsheetml.sheet", "OpenXML spreadsheet", "xlsx");
    /**
     * Without extensions, UNKNOWN is never returned by fromFileName or fromExtension; it is
     * reached through the constant, parse or BY_MEDIA_TYPE.
     */
    public static final ContentType2 UNKNOWN = new ContentType2(MediaType.APPLICATION, "octet-stream", "Binary file");

    // types that the code names without revealing them; they have no extensions here
    public static final ContentType2 UNSUPPORTED = new ContentType2(MediaType.VIDEO, "x-unsupported", "Unsupported video");
    public static final ContentType2 STILL_IMAGE_A = new ContentType2(MediaType.IMAGE, "x-still-a", "Still image");
    public static final ContentType2 STILL_IMAGE_B = new ContentType2(MediaType.IMAGE, "x-still-b", "Still image");
    public static final ContentType2 STILL_IMAGE_C = new ContentType2(MediaType.IMAGE, "x-still-c", "Still image");
    public static final ContentType2 ALTERNATE_LAYOUT_TYPE = new ContentType2(MediaType.VIDEO, "x-alternate-layout", "Video with alternate channel layout");

    static {
        // These types have no constant and are reachable only through the extension lookups, parse
        // and BY_MEDIA_TYPE. Subtypes such as mpeg and mp4 occur under both video and audio; the
        // media type keeps their full names apart, and their extensions differ, e.g. m4v gives the
        // MPEG-4 video type and m4a the audio one.
        new ContentType2(MediaType.VIDEO, "quicktime", "QuickTime movie", "mov", "qt");
        new ContentType2(MediaType.VIDEO, "mp4", "MPEG-4 video", "mp4", "m4v");
        new ContentType2(MediaType.VIDEO, "x-msvideo", "AVI video", "avi");
        new ContentType2(MediaType.VIDEO, "x-matroska", "Matroska video", "mkv");
        new ContentType2(MediaType.VIDEO, "webm", "WebM video", "webm");
        new ContentType2(MediaType.VIDEO, "mp2t", "MPEG transport stream", "mts", "m2ts", "ts");
        new ContentType2(MediaType.VIDEO, "mpeg", "MPEG video", "mpg", "mpeg", "m2v");
        new ContentType2(MediaType.VIDEO, "x-dv", "DV video", "dv");
        new ContentType2(MediaType.VIDEO, "3gpp", "3GPP video", "3gp");
        new ContentType2(MediaType.VIDEO, "x-braw", "Blackmagic RAW video", "braw");
        new ContentType2(MediaType.VIDEO, "x-arriraw", "ARRIRAW video", "ari");
        new ContentType2(MediaType.AUDIO, "wav", "Waveform audio", "wav");
        new ContentType2(MediaType.AUDIO, "aiff", "Audio interchange file", "aif", "aiff");
        new ContentType2(MediaType.AUDIO, "mpeg", "MPEG audio", "mp3");
        new ContentType2(MediaType.AUDIO, "mp4", "MPEG-4 audio", "m4a");
        new ContentType2(MediaType.AUDIO, "aac", "AAC audio", "aac");
        new ContentType2(MediaType.AUDIO, "flac", "FLAC audio", "flac");
        new ContentType2(MediaType.AUDIO, "ogg", "Ogg audio", "ogg", "oga");
        new ContentType2(MediaType.AUDIO, "x-caf", "Core Audio file", "caf");
        new ContentType2(MediaType.AUDIO, "ac3", "Dolby Digital audio", "ac3");
        new ContentType2(MediaType.TEXT, "plain", "Plain text", "txt");
        new ContentType2(MediaType.TEXT, "xml", "XML text", "xml");
    }

    private final MediaType mediaType;
    private final String subType;
    private final String description;
    private final List<String> extensions;

    /**
     * Puts this into both static maps from within the constructor; the extension list wraps the
     * varargs array as a fixed-size list, which getExtensions hands out as it is.
     */
    private ContentType2(MediaType mediaType, String subType, String description, String... extensions) {
        this.mediaType = mediaType;
        this.subType = subType;
        this.description = description;
        this.extensions = Arrays.asList(extensions);
        for (String extension : extensions) {
            // The first type to register an extension keeps it; a later type listing the same
            // extension cannot be found through it.
            BY_EXTENSION.putIfAbsent(extension, this);
        }
        // The list for a media type is created with its first type, so a media type with no
        // registered type has no key in BY_MEDIA_TYPE.
        BY_MEDIA_TYPE.computeIfAbsent(mediaType, k -> new ArrayList<>()).add(this);
    }

    /** The type registered for the file name's extension, or null. */
    public static ContentType2 fromFileName(String fileName) {
        if (fileName == null) {
            return null;
        }
        // Only the text after the last dot counts: "clip.MOV" gives "MOV" and the QuickTime type,
        // "a.tar.gz" gives "gz" and null, "name." gives an empty extension and null.
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? null : fromExtension(fileName.substring(dot + 1));
    }

    /** The type registered for the extension (without the dot, any case), or null. */
    public static ContentType2 fromExtension(String extension) {
        return extension == null ? null : BY_EXTENSION.get(extension.toLowerCase(Locale.ENGLISH));
    }

    /** The file extensions that identify this type, lower-case and without the dot. */
    public List<String> getExtensions() {
        return extensions;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    /** The full name, such as "video/quicktime". */
    public String getName() {
        return mediaType + "/" + subType;
    }

    public String getDescription() {
        return description;
    }

    public boolean isVideo() {
        return mediaType == MediaType.VIDEO;
    }

    public boolean isAudio() {
        return mediaType == MediaType.AUDIO;
    }

    public boolean isImage() {
        return mediaType == MediaType.IMAGE;
    }

    /** The registered type of the given full name (as toString gives it), or null. */
    public static ContentType2 parse(String name) {
        // Linear scan over every registered type, in media type order and then registration order;
        // the first type whose full name equals the argument wins, and a null or unknown name
        // gives null.
        for (List<ContentType2> types : BY_MEDIA_TYPE.values()) {
            for (ContentType2 type : types) {
                if (type.getName().equals(name)) {
                    return type;
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return getName();
    }
}
