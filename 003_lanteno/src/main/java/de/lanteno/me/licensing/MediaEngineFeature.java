package de.lanteno.me.licensing;

import de.lanteno.core.permission.Named;

/**
 * Each constant needs a case in toLicenseKey and is listed in MEDIA_ENGINE_ALL.
 */
public enum MediaEngineFeature implements Named {
  ANALYSIS,
  META_DATA,
  THUMBNAILS,
  TRANSCODING
}
