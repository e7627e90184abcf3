/*
 * Guava predicate that accepts a preset exactly when its active flag is set; it backs
 * TranscodingPreset.IS_ENABLED.
 */
package de.lanteno.media.components.options;

import com.google.common.base.Predicate;

final class EnabledPredicate implements Predicate<TranscodingPreset> {
  public boolean isEnabled(TranscodingPreset o) {
    return TranscodingPreset.activeOf(o);
  }

  @Override
  public boolean apply(TranscodingPreset input) {
    return isEnabled(input);
  }
}
