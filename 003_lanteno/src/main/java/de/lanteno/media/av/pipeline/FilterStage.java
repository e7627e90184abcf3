/*
 * Runs a filter's process() over frames of its own input track and returns one result per call.
 * Each pulled frame is released after process() sees it. After upstream EOS it keeps calling
 * process(null) to drain held frames until that yields null or an EOS. It then sends one EOS of
 * its own for the output track and stays finished until reset.
 */
package de.lanteno.media.av.pipeline;

import de.lanteno.media.av.MediaBuffer.Puller;
import com.google.common.base.Preconditions;

import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.pipeline.flow.FlowControl;
import de.lanteno.media.av.stream.Track;

class FilterStage extends FilterElement2 {

    /**
     * Once set, no more buffers are pulled and process() only receives null.
     */
    private boolean eosReceived;
    /**
     * Once true, processFlow fails its precondition and hasReachedEos reports true; only reset
     * clears it.
     */
    private boolean finished;

    @Override
    protected FilterResult processFlow(Puller in) {
        Preconditions.checkState(!finished);

        MediaBuffer frame2send = null;

        // process() may consume a frame and return null, so pulling continues until it produces
        // something or the stage finishes.
        while (!finished && frame2send == null) {
            MediaBuffer frame2process = null;
            if (!eosReceived) {
                frame2process = in.pullBuffer();
                FlowControl flow = frame2process.getAttachment(FlowControl.class);

                if (flow == FlowControl.CANCEL) {
                    return FilterResult.ofPass(frame2process);
                }

                if (!matchesInput(frame2process.getAttachment(Track.class))) {
                    // A buffer of another track is handed back unforwarded, and FilterElement
                    // queues it for that track's filter.
                    return FilterResult.ofStop(frame2process);
                }

                // pass through skip messages of upstream filters
                if (flow == FlowControl.SKIP && !descriptor.hasStage(FlowControl.SKIP)) {
                    return FilterResult.ofPass(FlowControl.withSkipTarget(frame2process,
                            getOutputStream()));
                }

                if (flow == FlowControl.EOS) {
                    // don't forward the filter's eos, instead produce a new one at the end of the
                    // stream
                    eosReceived = true;

                    // call process() once more with null at the end of the stream
                    frame2process = null;

                } else if (flow != FlowControl.DATA && !descriptor.hasStage(flow)) {
                    throw new IllegalArgumentException("Unsupported flow control message: " + flow);
                }
            }

            try {
                frame2send = process(frame2process);
            } finally {
                if (frame2process != null) {
                    frame2process.release();
                }
            }

            // The stage ends when process() returns an EOS, or when a drain call with null input
            // returns nothing.
            if (FlowControl.isEos(frame2send) || (frame2process == null && frame2send == null)) {
                finished = true;
                break;
            }
        }

        // An EOS from process() is not forwarded; a fresh EOS for the output track replaces it.
        if (finished) {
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
