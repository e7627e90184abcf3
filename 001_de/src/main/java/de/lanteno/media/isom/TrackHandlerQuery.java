/*
 * Matches trak boxes whose hdlr box carries the given handler type.
 */
package de.lanteno.media.isom;

import static de.lanteno.media.isom.BoxQuery.pathOf;

import de.lanteno.media.isom.boxes.HDLR;
import de.lanteno.media.isom.boxes.TRAK;

class TrackHandlerQuery implements Query {

    final int handlerType;

    TrackHandlerQuery(int handlerType) {
        this.handlerType = handlerType;
    }

    @Override
    public boolean apply(Box2 box) {
        if (!TRAK.TYPE.equals(box.getType())) {
            return false;
        }
        // A single-type path matches any hdlr at any depth under the trak, and the first one found
        // decides the result.
        HDLR hdlr = box.findFirst(pathOf("hdlr"));
        return hdlr != null && hdlr.getHandlerType() == handlerType;
    }
}
