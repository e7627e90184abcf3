package de.lanteno.apple.frameworks.audiotoolbox;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * CoreAudio's AudioChannelLayout with room for one channel description: a layout tag, or a
 * channel bitmap under the use-bitmap tag.
 */
public class AudioChannelLayout extends Structure {

    public int mChannelLayoutTag;
    public int mChannelBitmap;
    public int mNumberChannelDescriptions;
    /** The one AudioChannelDescription the struct declares: label, flags and three coordinates. */
    public int[] mChannelDescriptions = new int[5];

    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList("mChannelLayoutTag", "mChannelBitmap", "mNumberChannelDescriptions", "mChannelDescriptions");
    }
}
