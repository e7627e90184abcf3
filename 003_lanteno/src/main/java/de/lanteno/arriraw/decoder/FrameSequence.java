package de.lanteno.arriraw.decoder;

import de.lanteno.content.ChannelSource;
import de.lanteno.content.Folder;
import de.lanteno.content.InputSource2;
import de.lanteno.content.Listing;
import de.lanteno.content.RegularFile;
import de.lanteno.content.Sources;
import de.lanteno.file.FileHelper;

import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public interface FrameSequence {

    /**
     * Wraps a single input source in a FrameSequence to support single frame images.
     *
     * @param frame the input frame
     * @return A frame sequence with a single frame with index 0
     */
    static FrameSequence ofFrame(InputSource2 frame) {
        // A single-frame sequence. Only index 0 is valid, and getFrame rejects every other index.
        return new FrameSequence() {
            @Override
            public InputSource2 getFrame(long frameIndex) {
                if (frameIndex != 0) {
                    throw new IllegalArgumentException("Frame with index " + frameIndex + " does not exist");
                }
                return frame;
            }

            @Override
            public long getFirstIndex() {
                return 0;
            }

            @Override
            public long getLastIndex() {
                return 0;
            }

            @Override
            public long getTotalSize() {
                // Returns -1 when the source is not a ChannelSource.
                return frame instanceof ChannelSource ? ((ChannelSource) frame).getSize() : -1;
            }
        };
    }

    /**
     * Creates a FrameSequence from a folder that contains image sequences
     * in ARRIRAW V3 format (.ari) and ARRIRAW V4 format (.arx)
     * <p>
     * Example: B001C001_239101FN_091031_R1XN.000010.ari
     *
     * @param folder the folder that contains the image sequences
     * @return A FrameSequence that uses the provided folder to list
     * available files
     */
    static FrameSequence ofStreams(Folder folder) {

        return new FrameSequence() {

            // The map is sorted by frame index, so first and last index are the smallest and
            // largest keys. Gaps between indices are allowed.
            private SortedMap<Long, RegularFile> frames = new TreeMap<>();
            private long totalSize = -1;

            {
                // The folder is listed once, at construction, so files added later are not seen.
                // try-with-resources closes the listing.
                try (Listing<RegularFile> children = folder.filterFiles(f ->
                    !f.isDirectory() && (f.getName().endsWith(".ari") || f.getName().endsWith(".arx")))) {
                    for (RegularFile child : children) {
                        long frameIndex = parseIndex(child.getName());

                        // Names without a numeric frame part are skipped.
                        if (frameIndex != -1) {
                            // If two files share an index, the later one replaces the earlier one
                            // in the map.
                            frames.put(frameIndex, child);
                            totalSize += child.getSize();
                        }
                    }
                }
            }

            @Override
            public InputSource2 getFrame(long frameIndex) {
                // Returns null for an index that has no file, including gaps. The frame is read
                // from its local file.
                RegularFile file = frames.get(frameIndex);
                return file == null ? null : Sources.fromFile(FileHelper.resourceToFile(file));
            }

            @Override
            public long getFirstIndex() {
                // Returns -1 for an empty folder. The same applies to getLastIndex.
                return frames.isEmpty() ? -1 : frames.firstKey();
            }

            @Override
            public long getLastIndex() {
                return frames.isEmpty() ? -1 : frames.lastKey();
            }

            @Override
            public long getTotalSize() {
                return totalSize;
            }

            private long parseIndex(String name) {

                // For "B001C001_239101FN_091031_R1XN.000010.ari" the group is "000010", which
                // gives index 10. Leading zeros are dropped.
                Matcher matcher = Pattern.compile("^.*\\.(\\d+)\\.ar[ix]$").matcher(name);
                if (matcher.matches()) {
                    String group = matcher.group(1);
                    if (!group.isEmpty()) {
                        return Long.parseLong(group);
                    }
                }

                return -1;
            }
        };
    }

    /**
     * Returns the an InputSource2 for the given index.
     *
     * @param frameIndex the frame index
     * @return the InputSource2 for the requested frame
     */
    InputSource2 getFrame(long frameIndex);

    /**
     * The first frame index in this FrameSequence (may not be zero indexed!)
     *
     * @return the first frame index
     */
    long getFirstIndex();

    /**
     * The last frame index in this FrameSequence
     *
     * @return the last frame index
     */
    long getLastIndex();

    /**
     * Returns the total size in (bytes) of this FrameSequence
     */
    long getTotalSize();
}
