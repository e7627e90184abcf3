package de.lanteno.content;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * Immutable. Reading MimeType fields here initialises MimeType first.
 */
public class VideoMimeTypes
{
    
    // MPEG program, transport and elementary stream types
    public static final Set<MimeType> videoTypes = ImmutableSet.of( MimeType.mpeg, MimeType.mts, MimeType.mp2VideoEs );

}
