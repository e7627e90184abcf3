/*
 * Mutable holder for a preview image, its thumbnail, two frame values and a preview state,
 * starting at NONE.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.media.av.frames.MediaValue;

import java.awt.image.BufferedImage;

class PreviewImages {
    BufferedImage image;
    BufferedImage thumbnail;
    MediaValue leftFrame;
    MediaValue rightFrame;
    PreviewState state = PreviewState.NONE;
}
