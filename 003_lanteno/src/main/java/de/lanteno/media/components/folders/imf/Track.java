/*
 * Ordered list of clips for one track of a playlist, each clip naming a file and its in and out
 * points; ImfPlaylist fills it in playback order and reads the files back out.
 */
package de.lanteno.media.components.folders.imf;

import de.lanteno.content.RegularFile;
import de.lanteno.media.av.time.RationalTime;

import java.util.ArrayList;
import java.util.List;

public class Track {
    public static class Clip {
        private RegularFile file;
        private RationalTime inPoint;
        private RationalTime outPoint;

        public Clip(RegularFile file, RationalTime inPoint, RationalTime outPoint) {
            this.file = file;
            this.inPoint = inPoint;
            this.outPoint = outPoint;
        }

        public RegularFile getFile() {
            return file;
        }

        public RationalTime getInPoint() {
            return inPoint;
        }

        public RationalTime getOutPoint() {
            return outPoint;
        }
    }

    private List<Clip> clips = new ArrayList<>();

    /**
     * Returns the live list, so callers see clips added later.
     */
    public List<Clip> getClips() {
        return clips;
    }

    public void addClip(Clip clip) {
        clips.add(clip);
    }
}
