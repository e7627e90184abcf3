/*
 * Stands for the end of an output track. It is ready once every listed input stream has reported
 * EOS, and it then yields an EOS buffer for the output stream.
 */
package de.lanteno.media.av.filter;

import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.pipeline.flowcontrol.FlowControl;
import de.lanteno.media.av.streams.AudioStream;

import java.util.List;

public class EosSource implements PendingOutput {

    private final List<AudioStream> pendingStreams;
    private final AudioStream eosStream;

    public EosSource(AudioStream eosStream, List<AudioStream> pendingStreams) {
        this.eosStream = eosStream;
        this.pendingStreams = pendingStreams;
    }

    @Override
    public boolean isReady() {
        return pendingStreams.isEmpty();
    }

    @Override
    public MediaBuffer nextBuffer() {
        return FlowControl.eos(this.eosStream);
    }

    /**
     * Remove a stream for which eos has been received.
     */
    public void removeStream(AudioStream stream) {
        // List.remove on an absent element changes nothing, so a repeated or unknown EOS is
        // harmless.
        this.pendingStreams.remove(stream);
    }

}
