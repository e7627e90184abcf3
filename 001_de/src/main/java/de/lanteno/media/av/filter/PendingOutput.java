/*
 * Source of one output buffer that reports when it can be produced.
 */
package de.lanteno.media.av.filter;

import de.lanteno.media.av.MediaBuffer;

interface PendingOutput {

    boolean isReady();

    MediaBuffer nextBuffer();
}
