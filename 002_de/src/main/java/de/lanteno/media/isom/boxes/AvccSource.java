/*
 * Exposes the payload buffer of a track's AVCC box as a DataBlock, with the size taken from the
 * buffer's limit and the buffer handed out as the AVCC returns it.
 */
package de.lanteno.media.isom.boxes;

import de.lanteno.media.av.info.block.DataBlock;
import de.lanteno.media.qt.boxes.stsd.video.ext.AVCC;

import java.nio.ByteBuffer;

class AvccSource implements DataBlock {

    final TRAK track;

    final AVCC avcc;

    AvccSource(TRAK track, AVCC avcc) {
        this.track = track;
        this.avcc = avcc;
    }

    @Override
    public int getSize() {
        return avcc.getPayload().limit();
    }

    @Override
    public ByteBuffer getBuffer() {
        return avcc.getPayload();
    }
}
