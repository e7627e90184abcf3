package de.lanteno.media.player;

/**
 * The channels of a ColorConverter histogram.
 */
public enum ColorChannel {

   /**
    * The color for this pixel if drawn in straight grayscale
    */
   Y,
   /**
    * The red component of this picture's color
    */
   R,
   /**
    * The green component of this picture's color
    */
   G,
   /**
    * The blue component of this picture's color
    */
   B
   
}
