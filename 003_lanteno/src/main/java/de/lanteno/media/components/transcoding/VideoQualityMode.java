/*
 * Two quality modes whose toString returns the translation for VideoQualityMode. plus the constant
 * name.
 */
package de.lanteno.media.components.transcoding;

import de.lanteno.media.components.i18n.Translator;

public enum VideoQualityMode {

  QUALITY_BASED, BITRATE_BASED;

  @Override
  public String toString() {
    return Translator.translate("VideoQualityMode." + name());
  }

}
