/*
 * Holds back end-of-stream for one output track until every source track feeding it has ended.
 * Each removeStream strikes one source off the list; once the list is empty, an EOS buffer for the
 * output track is ready.
 */
package de.lanteno.media.av.audiomapping;

import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.av.info.AudioTrack;
import de.lanteno.media.av.pipeline.flow.FlowControl;

import java.util.List;

public class EndOfStreamSource implements BufferSource {

    /**
     * Mutated by removeStream; MappedTrack passes in its own copy.
     */
    private final List< AudioTrack > remainingStreams;

    private final AudioTrack eosStream;

    public EndOfStreamSource(final AudioTrack eosStream,
            final List< AudioTrack > remainingStreams) {
        this.eosStream = eosStream;
        this.remainingStreams = remainingStreams;
    }

    @Override
    public boolean hasReadyBuffer() {
        // Ready once no source remains; with two sources, only after both have been removed.
        return this.remainingStreams.isEmpty();
    }

    @Override
    public MediaBuffer takeBuffer() {
        return FlowControl.createEos( this.eosStream );
    }

    /**
     * Removing a track that is absent or already removed changes nothing.
     */
    public void removeStream(final AudioTrack audioTrack) {
        this.remainingStreams.remove( audioTrack );
    }

}
