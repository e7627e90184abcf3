/*
 * Says where media comes from: the private constructor forces use of the two factories, and each
 * factory sets only one field, the file or the buffer, leaving the other null.
 */
package de.lanteno.media.isom.boxes;

import java.io.File;
import java.nio.ByteBuffer;

class MediaSource {

    File file;

    ByteBuffer buffer;

    private MediaSource() {
    }

    static MediaSource fromFile(File file) {
        MediaSource mi = new MediaSource();
        mi.file = file;
        return mi;
    }

    static MediaSource fromBuffer(ByteBuffer buffer) {
        MediaSource mi = new MediaSource();
        mi.buffer = buffer;
        return mi;
    }
}
