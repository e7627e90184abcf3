package de.lanteno.media.player;

/**
 * This interface specifies a color converter. This converter is used to
 * specify offsets and stride of the color channels (Y, R, G, B) in frame data.
 * 
 *
 */
public interface ColorConverter {

   /**
    * Returns the buffer offsets for a particular channel.  The offset is the offset
    * from the start of the buffer of the first byte of that channel. 
    * @param channel the channel to find the offsets for
    */
   public int[] getOffsets(ColorChannel channel);
   
   /**
    * Returns the pixel stride for a particular channel.  The stride is the difference
    * between the start of one byte for that channel and the start of the next.
    * @param channel the channel to find the stride for
    */
   public int getStride(ColorChannel channel);
   
}
