/*
 * Matches streams equal to the container's main video stream, which is read once at construction;
 * with no main video, it matches nothing.
 */
package de.lanteno.media.av.streams;

import com.google.common.base.Predicate;

class MainVideoFilter implements Predicate<Stream2> {
    final MediaContainer container;
    private VideoStream mainVideo;

    MainVideoFilter(MediaContainer cont) {
        container = cont;
        mainVideo = container.getMainVideoStream();
    }

    @Override
    public boolean apply(Stream2 s) {
        return mainVideo != null && mainVideo.equals(s);
    }
}
