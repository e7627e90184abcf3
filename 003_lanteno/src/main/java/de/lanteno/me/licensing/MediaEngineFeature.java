/*
 * Four media engine features, each mapped to its own license key.
 */
package de.lanteno.me.licensing;

import de.lanteno.inject.permission.Named2;

public enum MediaEngineFeature implements Named2 {
  ANALYSIS,
  META_DATA,
  THUMBNAILS,
  TRANSCODING
}
