/*
 * Picks which filter stage to read next so that stages advance evenly in time: a priority queue
 * keyed by each stage's summed buffer duration in milliseconds serves the stage with the smallest
 * total.
 */
package de.lanteno.ffmpeg.encoder;

import de.lanteno.base.Pair;
import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.av.info.MediaTrack;

import java.util.List;
import java.util.PriorityQueue;

class PriorityStreamSelector implements StreamSelector {
    
    PriorityQueue<Pair<FilterStage, Long>> queue = 
            new PriorityQueue<Pair<FilterStage, Long>>(1, new TimestampComparator(this));

    @Override
    public MediaBuffer selectNext(List<FilterStage<? extends MediaTrack>> elements) {

        // Fills the queue on the first call with every stage at zero; later calls ignore the list
        // passed in.
        if (queue.isEmpty()) {
            for (FilterStage element : elements) {
                queue.add(Pair.of(element, 0L));        
            }
        }

        // serve the stage with the least accumulated duration
        Pair<FilterStage, Long> head = queue.poll();
        MediaBuffer chunk = head.first.apply((MediaBuffer) null);
        // Example: stages A at 40 ms and B at 0; B is polled, returns a 20 ms buffer and goes back
        // at 20, so B is served again next call. With no buffer, B goes back unchanged.
        if (chunk == null) {
            queue.offer(head);
            return null;
        }
        queue.offer(Pair.of(head.first, 
                head.second + chunk.getDuration().getMillis()));

        return chunk;
    }
    
}
