/*
 * Upcasts each AudioTrack to MediaTrack unchanged, so a list of audio tracks can be passed where
 * media tracks are expected, as in the merge call in onStart.
 */
package de.lanteno.media.av.audiomapping;

import com.google.common.base.Function;

import de.lanteno.media.av.info.AudioTrack;
import de.lanteno.media.av.info.MediaTrack;

class StreamAsMediaFunction implements
        Function< AudioTrack , MediaTrack > {
    @SuppressWarnings ( "synthetic-access" )
    final AudioMapper owner;

    StreamAsMediaFunction(final AudioMapper owner) {
    	this.owner = owner;
    }

    @Override
    public MediaTrack apply(
            final AudioTrack input) {
        return input;
    }
}
