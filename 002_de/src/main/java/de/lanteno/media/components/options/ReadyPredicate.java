/*
 * Guava predicate that accepts a preset exactly when it is locked; it backs
 * TranscodingPreset.IS_READY.
 */
package de.lanteno.media.components.options;

import com.google.common.base.Predicate;

final class ReadyPredicate implements Predicate<TranscodingPreset> {
  public boolean isReady(TranscodingPreset o) {
    return o.isLocked();
  }

  @Override
  public boolean apply(TranscodingPreset input) {
    return isReady(input);
  }
}
