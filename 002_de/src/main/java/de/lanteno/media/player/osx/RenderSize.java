/*
 * Pixel width and height; its class also serves as the metadata key for render dimensions.
 */
package de.lanteno.media.player.osx;

import de.lanteno.media.codec.Dimension2;

public class RenderSize extends Dimension2 {
   public RenderSize(int widthPixels, int heightPixels) {
      super(widthPixels, heightPixels);
   }
}
