package de.lanteno.media.player;

/**
 * The colour histogram of a video frame: per channel (Y, R, G, B) the counts of its bins and the
 * total count.
 */
public interface ColorConverter {

   /**
    * Returns the bin counts of a particular channel.
    * @param channel the channel to get the histogram for
    */
   public int[] getHistogram(ColorChannel channel);

   /**
    * Returns the total count of a particular channel, the sum of its bins.
    * @param channel the channel to get the total for
    */
   public int getTotal(ColorChannel channel);

}
