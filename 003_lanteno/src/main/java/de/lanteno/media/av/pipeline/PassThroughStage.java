/*
 * A FilterElement2 that lets skip messages bypass the filter but feeds every other buffer, EOS
 * included, to process(). Each call first asks process(null) for output it still holds. Then it
 * pulls buffers of its own track until process() returns something or EOS has arrived. Only then
 * does it report EOS and finish.
 */
package de.lanteno.media.av.pipeline;

import de.lanteno.media.av.MediaBuffer.Puller;
import com.google.common.base.Preconditions;

import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.pipeline.flow.FlowControl;
import de.lanteno.media.av.stream.Track;

/**
 * Passes flow control messages of type skip on, targeted at the output stream.
 */
class PassThroughStage extends FilterElement2 {

    /**
     * Set when the EOS buffer has been pulled, which ends further pulling.
     */
    private boolean eosReceived;
    /**
     * Once true, processFlow fails its precondition; reset clears it.
     */
    private boolean finished;

    @Override
    protected FilterResult processFlow(Puller in) {
        Preconditions.checkState(!finished);

        MediaBuffer frame2process;
        MediaBuffer frame2send;

        // Probes for held output without new input.
        frame2send = process((MediaBuffer) null);

        // Held output with side data is returned at once; other non-null output skips the loop and
        // is returned at the end.
        if (FlowControl.hasSideData(frame2send)) {
            return FilterResult.ofPass(frame2send);
        }

        while (frame2send == null && !eosReceived) {
            frame2process = in.pullBuffer();
            FlowControl flow = frame2process.getMetadata(FlowControl.class);

            if (flow == FlowControl.CANCEL) {
                return FilterResult.ofPass(frame2process);
            }

            // A buffer of another track is returned unforwarded so the caller can route it
            // elsewhere.
            if (!matchesInput(frame2process.getMetadata(Track.class))) {
                return FilterResult.ofStop(frame2process);
            }

            if (flow == FlowControl.SKIP) {
                return FilterResult.ofPass(FlowControl.withSkipTarget(frame2process,
                        getOutputStream()));
            }

            // Unlike FilterStage, the EOS buffer itself reaches process(), then is released like
            // any other.
            if (flow == FlowControl.EOS) {
                eosReceived = true;
            }

            try {
                frame2send = process(frame2process);
            } finally {
                frame2process.release();
            }

        }

        // EOS is only emitted when nothing remains. If process() answered the EOS buffer with a
        // frame, that frame goes out first, and the next call's empty probe leads here.
        if (frame2send == null && eosReceived) {
            finished = true;
            return FilterResult.ofPass(FlowControl.createEos(getOutputStream()));
        }

        return FilterResult.ofPass(frame2send);
    }

    @Override
    boolean hasReachedEos() {
        return finished;
    }

    @Override
    public void reset() {
        eosReceived = false;
        finished = false;
        super.reset();
    }
}
