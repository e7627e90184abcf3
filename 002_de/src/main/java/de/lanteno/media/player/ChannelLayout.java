/*
 * Maps each color channel to an int array and a stride value.
 */
package de.lanteno.media.player;

public interface ChannelLayout {

    public int[] getChannelMap(ColorChannel channel);

    public int getChannelStride(ColorChannel channel);
}
