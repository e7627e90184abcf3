package de.lanteno.media.components.index;

import de.lanteno.core.feature.Feature;

/**
 * Flag for special implementations of codecs
 */
public enum CodecSupport implements Feature {
  /**
   * Each constant is a Flagged marker for one special codec implementation.
   */
  P2_SUPPORT, R3D_SUPPORT, OP_ATOM_SUPPORT, VOLUME_SETTINGS
}
