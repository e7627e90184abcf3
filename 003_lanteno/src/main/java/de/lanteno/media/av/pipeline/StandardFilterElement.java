package de.lanteno.media.av.pipeline;

import com.google.common.base.Preconditions;

import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBuffer.Puller;
import de.lanteno.media.av.pipeline.flow.FlowControl;
import de.lanteno.media.av.stream.Track;

/**
 * Pipeline element delivering data change immediately to the following element.
 *
 */
class StandardFilterElement extends FilterElement2 {

    private boolean eosReached;

    @Override
    protected FilterResult processFlow(Puller puller) {
        Preconditions.checkState(!eosReached);
        MediaBuffer frame = puller.pullBuffer();
        Preconditions.checkNotNull(frame);
        FlowControl flow = frame.getMetadata(FlowControl.class);
		
		//pass flow control messages to handler
        if (flow == FlowControl.CANCEL) {
            return FilterResult.ofPass(frame);
        }
		
        Track stream = frame.getMetadata(Track.class);
        if (!matchesInput(stream)) {
			//foreign stream, forward untouched
            return FilterResult.ofStop(frame);
        }
        
        if(flow==FlowControl.SKIP) {
        	//skip is not handled by this protocol, just tag it to continue in another downstream element
        	return FilterResult.ofPass(FlowControl.withSkipTarget(frame, getOutputStream()));
        }
        
        if (flow == FlowControl.EOS) {
            eosReached = true;
            //forward EOS 
            return FilterResult.ofPass(FlowControl.createEos(getOutputStream()));
        }
		
        Preconditions.checkArgument(flow == FlowControl.DATA, "Unsupported flow control message: %s", flow);
		
		MediaBuffer result = null;
		try {
			result = process(frame);
		} finally {
			frame.release();
		}
		if(result==null) {
			//consumption of data is not allowed in this protocol
    		throw new RuntimeException("Standard protocol filter must not return null");
    	}
		
		return FilterResult.ofPass(result);
    }
    

    @Override
    boolean hasReachedEos() {
        return eosReached;
    }

    @Override
    public void reset() {
        eosReached = false;
        super.reset();
    }

}
