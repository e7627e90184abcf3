package de.lanteno.media.av.filter;

import de.lanteno.media.av.MethodMarker;
import de.lanteno.media.av.filter.FrameFilter.Decision;

import de.lanteno.attribute.AttributeContext;
import de.lanteno.base.Disposable;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.pipeline.Resettable;
import de.lanteno.media.av.pipeline.flow.FlowControl;
import de.lanteno.media.av.stream.Track;

import java.util.Arrays;

/**
 * Filter contract: configure is called once per input track before any frame, and process may
 * return null to emit nothing for that call.
 */
public interface FrameFilter extends Disposable, AttributeContext, Resettable {
    
    /**
     * Ignores every track, and process always returns null, so a frame passed to it produces no
     * output.
     */
    FrameFilter NO_OP = new BaseFilter() {
        @Override
        public Decision configure(Track track) {
            return Decision.of(Action.IGNORE);
        }
        
        @Override
        public MediaBuffer process(MediaBuffer frame) {
            return null;
        }
    };
    
    
    enum Action {
        APPLY,
        IGNORE
    }
    
    enum Delivery {
        STANDARD,
        DELAY,
        /**
         * |process()| will be called with all frames including the end of stream and may produce
         * multiple output frames or none.
         */
        INSERT
    }
    
    /**
     * Result of configure. The overloads without a track leave it null, and those without a
     * delivery use STANDARD.
     */
    class Decision {
        private Track stream;
        private Action action;
        private Delivery delivery;
        private FlowControl[] stages;
        
        private Decision(Track track, Action action, Delivery delivery, FlowControl... stages) {
            this.stream = track;
            this.action = action;
            this.delivery = delivery;
            this.stages = stages;
        }
        
        public static Decision of(Track track, Action action, Delivery delivery, FlowControl... stages) {
            return new Decision(track, action, delivery, stages);
        }
        
        public static Decision of(Action action, Delivery delivery, FlowControl... stages) {
            return of(null, action, delivery, stages);
        }
        
        public static Decision of(Track track, Action action) {
            return of(track, action, Delivery.STANDARD);
        }
        
        public static Decision of(Action action) {
            return of(null, action, Delivery.STANDARD);
        }
        
        public Track getStream() {
            return stream;
        }
        
        public Action getAction() {
            return action;
        }
        
        public Delivery getDelivery() {
            return delivery;
        }
        
        /**
         * Compares by identity, not equals. When no stages are given the varargs array is empty,
         * so this returns false.
         */
        public boolean hasStage(FlowControl stage) {
            return Arrays.stream(stages).anyMatch(s -> s == stage);
        }
    }
    
    /**
     * Called for each input stream before being used.
     *
     * @param track Input stream.
     * @return Decision on how to handle this stream.
     */
    Decision configure(Track track);
    
    /**
     * Processes a single frame.
     *
     * @param frame Will usually be passed through unchanged when no action is needed.
     * @return The frame, a modified frame or null.
     */
    @MethodMarker
    MediaBuffer process(MediaBuffer frame);

    /**
     * The name under which the library's pipeline and filters call process.
     */
    default MediaBuffer process2(MediaBuffer frame) {
        return process(frame);
    }
}
