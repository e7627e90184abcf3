/*
 * Holds preview and thumbnail images, video and audio timestamps, and a mode that starts at NONE.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.media.av.common.Timestamp2;

import java.awt.image.BufferedImage;

class PreviewImages {
  BufferedImage previewImage;
  BufferedImage thumbnailImage;
  Timestamp2 videoTrack;
  Timestamp2 audioTrack;
  ThumbState mode = ThumbState.NONE;
}
