/*
 * Ways an audio track can be handled: transcoded, copied or discarded.
 */
package de.lanteno.mediatool.transcoding;

enum AudioHandlingMode {
    TRANSCODE, COPY, DISCARD;
}
